/*
 * Wraps the socket's output stream so WriteLoop reaches it through one field.
 */
package app.bluetooth.spp;

import java.io.OutputStream;

public final class OutputHolder {
  public final OutputStream output;

  public OutputHolder(OutputStream output) {
    this.output = output;
  }
}
