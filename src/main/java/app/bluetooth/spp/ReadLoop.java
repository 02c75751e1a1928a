package app.bluetooth.spp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/** Reads from the socket and delivers bytes; stops at EOF, error or a deliberate close. */
public final class ReadLoop implements Runnable {
  public volatile boolean closed;
  public final InputStream stream;
  public final int bufferSize;
  public final Function1 onData;
  public final Function1 onClosed;

  public ReadLoop(InputStream stream, DataCallback onData, DataCallback onClosed) {
    this.stream = stream;
    // Each read returns at most 1024 bytes.
    bufferSize = 1024;
    this.onData = onData;
    this.onClosed = onClosed;
  }

  @Override
  public final void run() {
    byte[] buffer = new byte[bufferSize];
    IOException error;
    try {
      while (!closed) {
        int n = stream.read(buffer);
        if (n < 0) {
          break;
        }
        // Zero-length reads are skipped, and bytes read after a close are not delivered.
        if (n > 0 && !closed) {
          // The data is copied because the buffer is reused by the next read.
          byte[] chunk = Arrays.copyOf(buffer, n);
          f4.a_2.G(chunk, "copyOf(this, newSize)");
          onData.invoke(chunk);
        }
      }
      // End of stream reports closed with a null error.
      error = null;
    } catch (IOException e) {
      error = e;
    }
    // A deliberate close is the normal end and is not reported.
    if (!closed) {
      onClosed.invoke(error);
    }
  }
}
