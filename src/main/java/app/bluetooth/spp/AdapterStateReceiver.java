/*
 * A broadcast receiver bound to one event sink. Each ACTION_STATE_CHANGED intent sends its
 * EXTRA_STATE integer as an event, and any other action is ignored.
 */
package app.bluetooth.spp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

/** Sends the new adapter state of each ACTION_STATE_CHANGED broadcast to the sink. */
public final class AdapterStateReceiver extends BroadcastReceiver {
  public final EventChannel.EventSink sink;

  public AdapterStateReceiver(EventChannel.EventSink sink) {
    this.sink = sink;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
      // An intent without the extra sends BluetoothAdapter.ERROR instead.
      sink.success(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }
  }
}
