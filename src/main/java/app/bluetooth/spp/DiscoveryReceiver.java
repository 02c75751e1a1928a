/*
 * Broadcast receiver with two roles chosen by kind, which also fixes what the three untyped fields
 * hold. With kind 0 it waits for one device's bonding to finish: state is the expected address,
 * owner the plugin and result the pending method result. Other kinds follow a discovery scan:
 * state is the shared started flag, owner the event sink and result the BluetoothStateListener
 * that owns the scan.
 */
package app.bluetooth.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.HashMap;

import kotlin.jvm.internal.Ref;

public final class DiscoveryReceiver extends BroadcastReceiver {
  public final int kind;
  public final Serializable state;
  public final Object owner;
  public final Object result;

  public DiscoveryReceiver(Serializable state, Object owner, Object result, int kind) {
    this.kind = kind;
    this.state = state;
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    switch (this.kind) {
      case 0: {
        f4.a_2.H(context, "c");
        f4.a_2.H(intent, "intent");
        // The typed getParcelableExtra overload exists from API 33; older releases use the untyped
        // one and cast.
        BluetoothDevice device =
            (BluetoothDevice) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        String address = device != null ? device.getAddress() : null;
        String expected = (String) state;
        if (f4.a_2.m(address, expected)) {
          int bond =
              intent.getIntExtra(
                  BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
          // Intermediate states such as bonding are skipped; only a final none or bonded state
          // answers the result, with true only for bonded.
          if (bond == BluetoothDevice.BOND_NONE || bond == BluetoothDevice.BOND_BONDED) {
            BluetoothSppPlugin plugin = (BluetoothSppPlugin) owner;
            // The receiver is taken out of the plugin's map and unregistered so it stops after
            // this answer; if the plugin context is null, an exception is thrown instead.
            BroadcastReceiver bondReceiver = plugin.bondReceivers.remove(expected);
            if (bondReceiver != null) {
              Context pluginContext = plugin.context;
              if (pluginContext == null) {
                f4.a_2.d1("context");
                throw null;
              }
              try {
                pluginContext.unregisterReceiver(bondReceiver);
              } catch (IllegalArgumentException ignored) {
              }
            }
            ((MethodChannel.Result) result).success(bond == BluetoothDevice.BOND_BONDED);
          }
        }
        return;
      }
      default: {
        f4.a_2.H(context, "c");
        f4.a_2.H(intent, "intent");
        String action = intent.getAction();
        if (action != null) {
          switch (action) {
            case BluetoothDevice.ACTION_FOUND: {
              BluetoothDevice device =
                  (BluetoothDevice) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                      ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                      : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
              if (device != null) {
                HashMap mapOf = BluetoothSppPlugin.deviceToMap(device);
                // Short.MIN_VALUE is the fallback when the RSSI extra is absent, and it is sent as
                // null.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                mapOf.put("rssi", rssi != Short.MIN_VALUE ? Integer.valueOf(rssi) : null);
                ((EventChannel.EventSink) owner).success(mapOf);
              }
              break;
            }
            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
              ((Ref.BooleanRef) state).element = true;
              break;
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
              // The listener unregisters this receiver without cancelling, because the scan has
              // already ended, and then the event stream is closed.
              if (((Ref.BooleanRef) state).element) {
                ((BluetoothStateListener) result).stopDiscovery(false);
                ((EventChannel.EventSink) owner).endOfStream();
              }
              break;
            default:
              break;
          }
        }
        return;
      }
    }
  }
}
