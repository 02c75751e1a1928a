/*
 * Per-connection callback whose kind picks its role: kind 0 forwards each received byte array to
 * the owner as a data event, and any other kind handles the end of the read stream.
 */
package app.bluetooth.spp;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DataCallback extends Lambda implements Function1 {
    public final int kind;
    public final BluetoothSppPlugin owner;
    public final String id;

    public DataCallback(BluetoothSppPlugin owner, String id, int kind) {
      super(1);
      this.kind = kind;
      this.owner = owner;
      this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
      Unit unit = Unit.INSTANCE;
      switch (kind) {
        case 0:
          {
            byte[] bytes = (byte[]) obj;
            f4.a_2.H(bytes, "bytes");
            owner.sendEvent(id, "data", bytes);
            return unit;
          }
        default:
          {
            IOException e = (IOException) obj;
            ConnectionRegistry registry = owner.connectionRegistry;
            String id = this.id;
            f4.a_2.H(id, "id");
            SppConnection connection;
            // Removing under the registry lock means a connection already removed elsewhere is not
            // closed again and yields no second closed event.
            synchronized (registry.lock) {
              connection = registry.connections.remove(id);
            }
            if (connection != null) {
              connection.close();
              String str;
              // A null error means the stream ended normally, and the closed event then carries
              // null; otherwise it carries the message or the class name.
              if (e != null) {
                str = e.getMessage();
                if (str == null) {
                  str = e.getClass().getSimpleName();
                }
              } else {
                str = null;
              }
              owner.sendEvent(
                  id,
                  "closed",
                  str);
            }
            return unit;
          }
      }
    }
  }
