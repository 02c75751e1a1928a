/*
 * Tracks open SppConnections by id and the ids reserved by a connect in progress. Callers
 * synchronize on lock around both collections, and takeAll empties both at once for teardown.
 */
package app.bluetooth.spp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Open connections by id and ids reserved by a connect in progress, both guarded by lock. */
public final class ConnectionRegistry {
  public final Object lock = new Object();
  public final HashMap<String, SppConnection> connections;
  public final HashSet<String> pending;

  public ConnectionRegistry(int capacity) {
    connections = new HashMap<>(capacity);
    pending = new HashSet<>(capacity);
  }

  /** Empties the registry and returns the connections it held. */
  public List<SppConnection> takeAll() {
    synchronized (lock) {
      // A copy is returned, so the caller can close the connections after the lock is released.
      List<SppConnection> all = new ArrayList<>(connections.values());
      connections.clear();
      pending.clear();
      return all;
    }
  }

  /** Releases a reserved id. */
  public void discard(String id) {
    synchronized (lock) {
      pending.remove(id);
    }
  }
}
