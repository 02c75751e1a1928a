package app.bluetooth.spp;

import java.util.concurrent.ExecutorService;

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
}
