/*
 * IOException handed to a write callback when the connection is already closed.
 */
package app.bluetooth.spp;

import java.io.IOException;

public final class ConnectionClosedException extends IOException {
  public ConnectionClosedException() {
    super("Connection closed");
  }
}
