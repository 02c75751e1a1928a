/*
 * Tries each socket strategy in plan in order, all against one shared deadline, and passes the
 * first socket that connects to the owner's registerConnection. While connect() blocks, the id
 * sits in the owner's pendingIds and a watchdog on the owner's scheduled executor waits out the
 * remaining budget. When it fires, it closes the socket. If no strategy succeeds, the id is
 * discarded from the connection registry and the last error is mapped to an error code posted
 * through the owner to result.
 */
package app.bluetooth.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.internal.Ref;

public final class ConnectTask implements Runnable {
    public final BluetoothSppPlugin owner;
    public final String id;
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final UUID uuid;
    public final List plan;
    public final long timeoutMillis;
    public final MethodChannel.Result result;

    public ConnectTask(
        BluetoothSppPlugin owner,
        String id,
        BluetoothAdapter adapter,
        BluetoothDevice device,
        UUID uuid,
        ArrayList plan,
        long timeoutMillis,
        MethodChannel.Result result
    ) {
      this.owner = owner;
      this.id = id;
      this.adapter = adapter;
      this.device = device;
      this.uuid = uuid;
      this.plan = plan;
      this.timeoutMillis = timeoutMillis;
      this.result = result;
    }

    @Override
    public final void run() {
      BluetoothSppPlugin owner = this.owner;
      String id = this.id;
      BluetoothAdapter adapter = this.adapter;
      BluetoothDevice device = this.device;
      UUID uuid = this.uuid;
      List plan = this.plan;
      long timeoutMillis = this.timeoutMillis;
      MethodChannel.Result result = this.result;
      f4.a_2.H(owner, "this$0");
      f4.a_2.H(id, "$id");
      f4.a_2.H(adapter, "$a");
      f4.a_2.H(uuid, "$uuid");
      f4.a_2.H(plan, "$plan");
      f4.a_2.H(result, "$result");
      f4.a_2.C(device);
      try {
        // A SecurityException here is ignored, so the connection attempts still go ahead.
        adapter.cancelDiscovery();
      } catch (SecurityException ignored) {
      }
      // One time budget shared by all strategies in the plan.
      long deadline = System.currentTimeMillis() + timeoutMillis;
      Ref.ObjectRef last = new Ref.ObjectRef();
      // The placeholder error makes an empty plan report connect_failed, or timeout when the
      // budget is already spent.
      last.element = new IOException("No connect attempt was made");
      boolean wasTimeout = false;
      for (Object strategy : plan) {
        // Remaining time for this strategy: for example, a 10000 ms timeout with 7000 ms spent
        // leaves 3000 ms, and at 0 the loop stops as a timeout.
        long budget = Math.max(0L, deadline - System.currentTimeMillis());
        if (budget == 0L) {
          wasTimeout = true;
          break;
        }
        BluetoothSocket socket;
        try {
          socket = BluetoothSppPlugin.createSocket(device, uuid, (SocketKind) strategy);
        } catch (Throwable t) {
          // An InvocationTargetException is unwrapped to its cause so the error code reflects the
          // real failure; a SecurityException ends the whole plan, and other failures move on to
          // the next strategy.
          Throwable cause =
              (t instanceof InvocationTargetException && t.getCause() != null)
                  ? t.getCause()
                  : t;
          last.element = cause;
          if (cause instanceof SecurityException) {
            break;
          }
          continue;
        }
        owner.pendingIds.add(id);
        AtomicBoolean timedOut = new AtomicBoolean(false);
        ScheduledExecutorService exec = owner.scheduledExecutor;
        Future<?> watchdog =
            exec != null
                ? exec.schedule(
                () -> {
                  // The watchdog marks the attempt timed out and closes the socket, so a blocked
                  // connect() fails.
                  timedOut.set(true);
                  try {
                    socket.close();
                  } catch (IOException ignored) {
                  }
                }, budget, TimeUnit.MILLISECONDS)
                : null;
        try {
          socket.connect();
          // The watchdog may fire just as connect() returns, so timedOut is checked after
          // cancelling it, and such a socket is not registered.
          if (watchdog != null) watchdog.cancel(false);
          owner.pendingIds.remove(id);
          if (timedOut.get()) throw new IOException("Connect timed out");
          owner.registerConnection(id, socket, result);
          return;
        } catch (Throwable t) {
          if (watchdog != null) watchdog.cancel(false);
          owner.pendingIds.remove(id);
          try {
            socket.close();
          } catch (IOException ignored) {
          }
          last.element = t;
          if (timedOut.get()) wasTimeout = true;
          // A SecurityException, or an owner that has been detached, stops further strategies;
          // otherwise the next one runs with what is left of the budget.
          if (t instanceof SecurityException) break;
          if (owner.detached) break;
        }
      }
      owner.connectionRegistry.discard(id);
      Throwable t = (Throwable) last.element;
      f4.a_2.H(t, "t");
      // For example, an IOException after the watchdog closed the socket maps to timeout, and a
      // plain refusal maps to connect_failed.
      String str =
          t instanceof SecurityException
              ? "permission_denied"
              : (t instanceof IllegalArgumentException
              ? "invalid_argument"
              : (t instanceof IOException
                  ? (wasTimeout ? "timeout" : "connect_failed")
                  : (!(t instanceof ReflectiveOperationException)
              ? "unknown"
              : (wasTimeout ? "timeout" : "connect_failed"))));
      String message;
      // Timeout text names the configured budget, for example "No connection within 10000ms
      // (Connect timed out)".
      if (f4.a_2.m(str, "timeout")) {
        f4.a_2.H(t, "t");
        String detail = t.getMessage();
        message =
            "No connection within "
                + timeoutMillis
                + "ms ("
                + (detail == null ? t.getClass().getSimpleName() : detail)
                + ")";
      } else {
        f4.a_2.H(t, "t");
        String detail = t.getMessage();
        message = detail == null ? t.getClass().getSimpleName() : detail;
      }
      // The result is completed through the owner's postEvent rather than directly from this
      // worker thread.
      owner.postEvent(() -> {
        result.error(str, message, null);
        return Unit.INSTANCE;
      });
    }
  }
