package q3;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

/** Sends the new adapter state of each ACTION_STATE_CHANGED broadcast to the sink. */
public final class a_2 extends BroadcastReceiver {
  public final int kind;
  public final EventChannel.EventSink sink;

  public a_2(int kind, EventChannel.EventSink sink) {
    this.kind = kind;
    this.sink = sink;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
      sink.success(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
    }
  }
}
