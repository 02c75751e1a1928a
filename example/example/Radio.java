/*
 * Acts out the Bluetooth side for the tests and ExampleHost. It sets Robolectric shadow state,
 * then sends the broadcast the system would and runs the main looper, so the plugin's receivers
 * have handled it before the method returns. Devices are looked up by upper-cased address.
 * Connection bytes are fed into or read from the shadow socket of the plugin's open connection
 * with that id.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.bluetooth.spp.BluetoothSppPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the radio and the remote devices through Robolectric's shadows, because no device exists
 * here: the adapter's power, permissions, paired and found devices, bond outcomes, and the bytes a
 * remote device sends and receives on a connection.
 */
public final class Radio {
  public final Application app = RuntimeEnvironment.getApplication();
  public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
  /**
   * Every device paired so far; the adapter's bonded set is replaced by a copy of it on each pair.
   */
  private final Set<BluetoothDevice> paired = new HashSet<>();

  /** Sets the adapter's state and announces it as the adapter does. */
  public void power(boolean on) {
    int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
    shadowOf(adapter).setState(state);
    broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, state));
  }

  public void grant(String... permissions) {
    shadowOf(app).grantPermissions(permissions);
  }

  public BluetoothDevice device(String address) {
    // Upper-casing lets a lower-case address name the same device as its upper-case form.
    return adapter.getRemoteDevice(address.toUpperCase());
  }

  public void pair(String address) {
    BluetoothDevice device = device(address);
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    paired.add(device);
    shadowOf(adapter).setBondedDevices(new HashSet<>(paired));
  }

  /** Lets the next bond() with this device start pairing. */
  public void bondable(String address) {
    shadowOf(device(address)).setCreatedBond(true);
  }

  /** The pairing with this device ends as bonded, or as none. */
  public void settleBond(String address, boolean bonded) {
    BluetoothDevice device = device(address);
    int state = bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
    // Bonded goes through pair, so the device also joins the bonded set, while none only changes
    // the bond state. Either way the state is set before the broadcast, so a receiver reading the
    // device sees it.
    if (bonded) {
      pair(address);
    } else {
      shadowOf(device).setBondState(state);
    }
    broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
  }

  /** The running scan has started (true) or finished (false). */
  public void scan(boolean started) {
    // Only broadcasts; the adapter's isDiscovering is left as it was.
    broadcast(new Intent(started
        ? BluetoothAdapter.ACTION_DISCOVERY_STARTED
        : BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
  }

  public void found(String address, String name, short rssi) {
    BluetoothDevice device = device(address);
    // The name is set first, so a receiver reading the device from the broadcast sees it.
    shadowOf(device).setName(name);
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
  }

  /** The socket that a connect to this device (secure, SPP) gets. */
  public BluetoothSocket socket(String address) throws IOException {
    return device(address).createRfcommSocketToServiceRecord(
        java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
  }

  /** The remote device of an open connection sends text. */
  public void send(BluetoothSppPlugin plugin, String id, String text) throws IOException {
    // The id must name an open connection, or get returns null; the fed bytes are what the plugin
    // reads from the socket's input stream.
    OutputStream feeder = shadowOf(plugin.connectionRegistry.connections.get(id).socket)
        .getInputStreamFeeder();
    feeder.write(text.getBytes(StandardCharsets.UTF_8));
    feeder.flush();
  }

  /** The remote device of an open connection ends its stream. */
  public void hangUp(BluetoothSppPlugin plugin, String id) throws IOException {
    // Closing the feeder ends the plugin's input stream, which ConnectionsTest sees as a closed
    // event.
    shadowOf(plugin.connectionRegistry.connections.get(id).socket).getInputStreamFeeder().close();
  }

  /** What the remote device has received on this socket so far, as text. */
  public static String received(BluetoothSocket socket) throws IOException {
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    byte[] bytes = new byte[sink.available()];
    // Reading consumes the bytes, so the next call returns only later ones; Math.max keeps a
    // negative count from reaching the String constructor.
    int n = sink.read(bytes, 0, bytes.length);
    return new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8);
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
