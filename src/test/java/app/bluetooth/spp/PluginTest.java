/*
 * Checks under Robolectric that the plugin, reached through a Host, reports the Bluetooth
 * adapter's state over its method channel and answers an unknown method as not implemented.
 */
package app.bluetooth.spp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  @Test
  public void adapterStateComesThroughTheMethodChannel() {
    BluetoothAdapter adapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    // The line callback handed to Host discards every line it gets.
    Host host = new Host(line -> {});
    // 12 is BluetoothAdapter.STATE_ON, the state set just above, so the raw int comes back as the
    // value.
    assertEquals(12, host.call("adapterState", null).value);
    assertEquals("notImplemented", host.call("noSuchMethod", null).error);
  }
}
