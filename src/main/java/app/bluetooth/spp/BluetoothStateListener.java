/*
 * Serves one Flutter event stream whose behavior depends on kind: kind 0 streams Bluetooth adapter
 * state changes, and any other kind runs a discovery scan and streams the devices it finds.
 * onListen registers a broadcast receiver and keeps it in the single receiver field. onCancel, or
 * a finished scan, unregisters it through unregisterStateReceiver or stopDiscovery, and both of
 * these clear the field. The adapter is fetched from adapterProvider on each use, so every call
 * site handles a null adapter.
 */
package app.bluetooth.spp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import datastore.DataStoreCallback;

import io.flutter.plugin.common.EventChannel;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class BluetoothStateListener implements EventChannel.StreamHandler {
  /**
   * Receiver currently registered for this stream, or null when there is none; both teardown
   * methods read and clear it.
   */
  public BroadcastReceiver receiver;
  public final int kind;
  public final Context context;
  public final Function0 adapterProvider;

  public BluetoothStateListener(
      Context context,
      Function0 adapterProvider,
      int kind
  ) {
    this.kind = kind;
    this.context = context;
    this.adapterProvider = adapterProvider;
  }

  @Override
  public final void onListen(Object arguments, EventChannel.EventSink sink) {
    // Receiver flags passed on API 33 and newer.
    Integer flags = Context.RECEIVER_EXPORTED;
    switch (kind) {
      case 0: {
        // Drops any receiver left from an earlier listen, so only one stays registered.
        unregisterStateReceiver();
        BroadcastReceiver stateReceiver = new AdapterStateReceiver(sink);
        receiver = stateReceiver;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        f4.a_2.H(context, "context");
        // The registerReceiver overload that takes export flags exists only from API 33, so older
        // releases fall back to the two-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          flags = null;
        }
        if (flags != null) {
          context.registerReceiver(stateReceiver, filter, flags);
        } else {
          context.registerReceiver(stateReceiver, filter);
        }
        BluetoothAdapter adapter = (BluetoothAdapter) adapterProvider.invoke();
        // Emits the current state at once, so the listener need not wait for a change; -1 stands
        // for no adapter.
        sink.success(adapter != null ? adapter.getState() : -1);
        return;
      }
      default: {
        // Passing true also cancels any scan still running from an earlier listen.
        stopDiscovery(true);
        BluetoothAdapter adapter = (BluetoothAdapter) adapterProvider.invoke();
        if (adapter == null) {
          sink.error("bluetooth_unavailable", "No Bluetooth adapter", null);
          return;
        }
        if (!adapter.isEnabled()) {
          sink.error("bluetooth_disabled", "Bluetooth is off", null);
          return;
        }
        // startDiscovery() needs a scan permission (location before Android 12); report
        // `permission_denied` when it is missing.
        int sdk = Build.VERSION.SDK_INT;
        List requiredPermissions = f4.a_2.x0(sdk >= Build.VERSION_CODES.S
            ? Manifest.permission.BLUETOOTH_SCAN
            : (sdk >= Build.VERSION_CODES.Q
                ? Manifest.permission.ACCESS_FINE_LOCATION
                : Manifest.permission.ACCESS_COARSE_LOCATION));
        String denialMessage;
        // The scan goes ahead only when every entry of the list passes the given predicate;
        // otherwise the whole list is named in the error text.
        if (!CollectionsKt.all(requiredPermissions, new DataStoreCallback(8, this))) {
          denialMessage = "Discovery needs " + requiredPermissions;
        } else {
          // DISCOVERY_FINISHED is only honored after this scan's DISCOVERY_STARTED.
          Ref.BooleanRef finishedSeen = new Ref.BooleanRef();
          // The receiver gets the started flag, the sink to emit to and this listener, so it can
          // end the scan itself.
          BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(finishedSeen, sink, this, 1);
          receiver = discoveryReceiver;
          IntentFilter filter = new IntentFilter();
          filter.addAction(BluetoothDevice.ACTION_FOUND);
          filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
          filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
          f4.a_2.H(context, "context");
          if (sdk < Build.VERSION_CODES.TIRAMISU) {
            flags = null;
          }
          if (flags != null) {
            context.registerReceiver(discoveryReceiver, filter, flags);
          } else {
            context.registerReceiver(discoveryReceiver, filter);
          }
          try {
            if (adapter.isDiscovering()) {
              adapter.cancelDiscovery();
            }
            // On false the receiver is unregistered without cancelling, since no scan began, and
            // the stream gets an error.
            if (!adapter.startDiscovery()) {
              stopDiscovery(false);
              sink.error("unknown", "startDiscovery() returned false (is location turned on?)", null);
            }
            return;
          } catch (SecurityException e) {
            stopDiscovery(false);
            denialMessage = e.getMessage();
            if (denialMessage == null) {
              denialMessage = e.getClass().getSimpleName();
            }
          }
        }
        sink.error("permission_denied", denialMessage, null);
        return;
      }
    }
  }

  @Override
  public final void onCancel(Object arguments) {
    switch (kind) {
      case 0:
        unregisterStateReceiver();
        return;
      default:
        stopDiscovery(true);
        return;
    }
  }

  public final void unregisterStateReceiver() {
    BroadcastReceiver recv = receiver;
    if (recv != null) {
      f4.a_2.H(context, "context");
      try {
        context.unregisterReceiver(recv);
      } catch (IllegalArgumentException ignored) {
      }
    }
    receiver = null;
  }

  /**
   * Does nothing when no receiver is held. Otherwise it clears the field, unregisters the receiver
   * and ignores the IllegalArgumentException Android throws for an unregistered one. When cancel
   * is true it also asks the adapter to stop scanning and ignores a SecurityException.
   */
  public final void stopDiscovery(boolean cancel) {
    BroadcastReceiver recv = receiver;
    if (recv == null) {
      return;
    }
    receiver = null;
    f4.a_2.H(context, "context");
    try {
      context.unregisterReceiver(recv);
    } catch (IllegalArgumentException ignored) {
    }
    if (cancel) {
      try {
        BluetoothAdapter adapter = (BluetoothAdapter) adapterProvider.invoke();
        if (adapter != null) {
          adapter.cancelDiscovery();
        }
      } catch (SecurityException ignored) {
      }
    }
  }
}
