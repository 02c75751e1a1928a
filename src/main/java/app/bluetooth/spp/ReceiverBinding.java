package app.bluetooth.spp;

import io.flutter.plugin.common.EventChannel;

/** Holds the plugin's event sink while the event stream is listened to. */
public final class ReceiverBinding implements EventChannel.StreamHandler {
  public final BluetoothSppPlugin owner;

  public ReceiverBinding(BluetoothSppPlugin owner) {
    this.owner = owner;
  }

  @Override
  public final void onListen(Object arguments, EventChannel.EventSink sink) {
    owner.eventSink = sink;
  }

  @Override
  public final void onCancel(Object arguments) {
    // Cleared on cancel so the plugin no longer holds the sink once the stream ends.
    owner.eventSink = null;
  }
}
