package app.bluetooth.spp;

/** Holds the plugin's event sink while the event stream is listened to. */
public final class ReceiverBinding implements h4.h_2 {
  public final BluetoothSppPlugin owner;

  public ReceiverBinding(BluetoothSppPlugin owner) {
    this.owner = owner;
  }

  @Override
  public final void a(h4.g_2 sink) {
    owner.eventSink = sink;
  }

  @Override
  public final void b() {
    // Cleared on cancel so the plugin no longer holds the sink once the stream ends.
    owner.eventSink = null;
  }
}
