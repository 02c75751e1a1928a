package app.bluetooth.spp;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import kotlin.jvm.functions.Function1;

public final class WriteLoop {
  /**
   * Volatile, so a close on another thread is seen here.
   */
  public volatile boolean closed;
  public final OutputHolder output;
  public final int chunkSize;
  /** Drains only this connection's writes. */
  public final ExecutorService executor;

  public WriteLoop(OutputHolder output, ExecutorService executor) {
    this.output = output;
    chunkSize = 512;
    this.executor = executor;
  }

  /**
   * Writes bytes in pieces of at most chunkSize and flushes, then calls back with null, or with the
   * error. A closed loop calls back with ConnectionClosedException and writes nothing.
   */
  public final void write(byte[] bytes, Function1 callback) {
    if (closed) {
      callback.invoke(new ConnectionClosedException());
      return;
    }
    try {
      for (int offset = 0; offset < bytes.length; offset += chunkSize) {
        Chunk chunk = new Chunk(offset, Math.min(chunkSize, bytes.length - offset));
        output.output.write(bytes, chunk.offset, chunk.length);
      }
      output.output.flush();
    } catch (IOException e) {
      callback.invoke(e);
      return;
    }
    callback.invoke(null);
  }
}
