/*
 * Thread factory for one connection's writer executor, for example naming threads
 * bluetooth_spp-write-abc for id abc; unlike ThreadFactoryNamed, it does not make them daemons.
 */
package app.bluetooth.spp;

import java.util.concurrent.ThreadFactory;

/** Names the writer thread after its connection. */
public final class WriterThreadFactory implements ThreadFactory {
  public final SppConnection connection;

  public WriterThreadFactory(SppConnection connection) {
    this.connection = connection;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    f4.a_2.H(connection, "this$0");
    return new Thread(runnable, "bluetooth_spp-write-" + connection.id);
  }
}
