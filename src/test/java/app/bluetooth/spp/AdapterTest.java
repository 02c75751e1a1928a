/*
 * Robolectric tests of the adapter-level calls and streams, each with a fresh Radio and a silent
 * Host. They cover permissions, adapter state, the enable request, bonding and discovery. Calls
 * the plugin answers before returning are read through value at once, while pending ones are
 * settled by Radio broadcasts or activity results.
 */
package app.bluetooth.spp;

import static app.bluetooth.spp.ConnectionsTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import example.Host;
import example.Radio;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
  static final String ADDRESS = "AA:BB:CC:DD:EE:01";
  final Radio radio = new Radio();
  final Host host = new Host(line -> {});

  @Test
  public void permissionsStatusListsWhatIsMissing() {
    radio.grant(Manifest.permission.BLUETOOTH_CONNECT);
    // Only BLUETOOTH_CONNECT is granted, so the scan permission is listed as missing; keys appear
    // sorted by Host.show.
    assertEquals("{connectGranted=true, missing=[android.permission.BLUETOOTH_SCAN], "
        + "scanGranted=false, sdkInt=35}", Host.show(host.call("permissionsStatus", null).value));
  }

  @Test
  public void adapterStateAndIsEnabledFollowTheAdapter() {
    // The Robolectric adapter stays off until power(true).
    assertEquals(false, host.call("isEnabled", null).value);
    radio.power(true);
    assertEquals(true, host.call("isEnabled", null).value);
    assertEquals(BluetoothAdapter.STATE_ON, host.call("adapterState", null).value);
  }

  @Test
  public void withNoAdapterTheMethodsAndStreamsSaySo() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    // A second Host is built after support is switched off, so its plugin attaches with no
    // adapter.
    Host bare = new Host(line -> {});
    assertEquals(-1, bare.call("adapterState", null).value);
    assertEquals(false, bare.call("isEnabled", null).value);
    assertEquals("bluetooth_unavailable", bare.call("bondedDevices", null).error);
    // Both streams answer during listen: adapter_state with -1, discovery with an error.
    assertEquals(List.of(-1), bare.listen("adapter_state"));
    assertEquals(List.of("error bluetooth_unavailable: No Bluetooth adapter"),
        bare.listen("discovery"));
  }

  @Test
  public void requestEnableAsksTheActivityAndRepliesFromItsResult() {
    Host.Reply reply = host.call("requestEnable", null);
    ShadowActivity.IntentForResult started =
        shadowOf(host.activity).getNextStartedActivityForResult();
    // The request goes out as ACTION_REQUEST_ENABLE with request code 21328, and a second request
    // while one waits is refused as busy.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
    assertEquals(21328, started.requestCode);
    assertEquals("busy", host.call("requestEnable", null).error);
    // A result with that code is handled and answers the waiting reply; a result with another code
    // is not handled.
    assertTrue(host.activityBinding.onActivityResult(21328, Activity.RESULT_OK, null));
    assertEquals(true, reply.value);
    assertFalse(host.activityBinding.onActivityResult(1, Activity.RESULT_OK, null));
    radio.power(true);
    // With the adapter already on, requestEnable replies true at once.
    assertEquals(true, host.call("requestEnable", null).value);
  }

  @Test
  public void requestEnableFailsWithoutAnActivityAndWhenItGoes() {
    Host.Reply cancelled = host.call("requestEnable", null);
    host.activityBinding.onActivityResult(21328, Activity.RESULT_CANCELED, null);
    assertEquals(false, cancelled.value);
    Host.Reply waiting = host.call("requestEnable", null);
    // A detach for a configuration change leaves the request waiting. Only a full detach fails it
    // with activity_unavailable, and later requests fail the same way.
    host.plugin.onDetachedFromActivityForConfigChanges();
    assertFalse(waiting.done);
    host.plugin.onReattachedToActivityForConfigChanges(host.activityBinding);
    host.plugin.onDetachedFromActivity();
    assertEquals("activity_unavailable", waiting.error);
    assertEquals("activity_unavailable", host.call("requestEnable", null).error);
  }

  @Test
  public void bondedDevicesAreDeviceMaps() {
    radio.pair(ADDRESS);
    // bondState 12 is BOND_BONDED; name is null because pair never sets one.
    assertEquals("[{address=AA:BB:CC:DD:EE:01, bondState=12, name=null, type=0}]",
        Host.show(host.call("bondedDevices", null).value));
  }

  @Test
  public void bondWaitsForTheBondStateOfItsAddress() {
    radio.power(true);
    radio.bondable(ADDRESS);
    // A lower-case address is accepted, and the reply waits for a bond broadcast for this address.
    Host.Reply reply = host.call("bond", args("address", "aa:bb:cc:dd:ee:01"));
    // The shadow's createBond() bonds at once; a real pairing is bonding meanwhile.
    shadowOf(radio.device(ADDRESS)).setBondState(BluetoothDevice.BOND_BONDING);
    assertEquals("busy", host.call("bond", args("address", ADDRESS)).error);
    // A bond broadcast for another address leaves the reply waiting.
    radio.settleBond("AA:BB:CC:DD:EE:02", true);
    assertFalse(reply.done);
    radio.settleBond(ADDRESS, true);
    assertEquals(true, reply.value);
    // A device that is already bonded gets true at once.
    assertEquals(true, host.call("bond", args("address", ADDRESS)).value);
    // A bonded device gets the hidden removeBond()'s answer, here the shadow's refusal.
    shadowOf(radio.device(ADDRESS)).setCreatedBond(false);
    assertEquals(false, host.call("removeBond", args("address", ADDRESS)).value);
  }

  @Test
  public void bondThatCannotStartOrEndsAsNoneRepliesFalse() {
    radio.power(true);
    // Without bondable, createBond on the shadow fails, so the reply is false at once.
    assertEquals(false, host.call("bond", args("address", ADDRESS)).value);
    radio.bondable(ADDRESS);
    Host.Reply reply = host.call("bond", args("address", ADDRESS));
    radio.settleBond(ADDRESS, false);
    assertEquals(false, reply.value);
    // removeBond's answer follows the created-bond flag that bondable set, so it is true here and
    // false in the test above.
    assertEquals(true, host.call("removeBond", args("address", ADDRESS)).value);
  }

  @Test
  public void adapterStateStreamsTheStateThenEachChange() {
    // The first event is the state the adapter has when listening starts.
    List<Object> states = host.listen("adapter_state");
    // Listening again puts a new list in events. The first list keeps only its first event, while
    // the new one gets its own first state and then the change.
    host.listen("adapter_state");
    radio.power(true);
    assertEquals(List.of(0), states);
    states = host.events.get("adapter_state");
    assertEquals(List.of(0, BluetoothAdapter.STATE_ON), states);
    host.cancel("adapter_state");
    radio.power(false);
    assertEquals(2, states.size());
  }

  @Test
  public void discoveryStreamsFoundDevicesUntilItsScanFinishes() {
    radio.power(true);
    radio.grant(Manifest.permission.BLUETOOTH_SCAN);
    List<Object> found = host.listen("discovery");
    assertTrue(radio.adapter.isDiscovering());
    // A finished broadcast before any started one does not end the stream. The one after the scan
    // starts does, adding end after the found device, whose bondState 10 is BOND_NONE.
    radio.scan(false);
    radio.scan(true);
    radio.found(ADDRESS, "Printer", (short) -40);
    radio.scan(false);
    assertEquals("[{address=AA:BB:CC:DD:EE:01, bondState=10, name=Printer, rssi=-40, type=0}, end]",
        Host.show(found));
    // Cancelling the stream stops discovery, and so does cancelDiscovery, which replies null.
    host.listen("discovery");
    host.cancel("discovery");
    assertFalse(radio.adapter.isDiscovering());
    host.listen("discovery");
    assertNull(host.call("cancelDiscovery", null).value);
    assertFalse(radio.adapter.isDiscovering());
  }

  @Test
  public void discoveryNeedsTheScanPermissionAndAnAdapterThatIsOn() {
    // An adapter that is off is reported before the missing permission.
    assertEquals(List.of("error bluetooth_disabled: Bluetooth is off"), host.listen("discovery"));
    radio.power(true);
    assertEquals(List.of("error permission_denied: Discovery needs [android.permission.BLUETOOTH_SCAN]"),
        host.listen("discovery"));
  }

}
