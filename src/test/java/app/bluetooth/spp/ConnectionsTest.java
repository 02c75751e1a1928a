/*
 * Robolectric tests of connections: connect, write and disconnect through the method channel, data
 * and closed events on the connections stream, and WriteLoop on its own. Each test listens on
 * connections from construction. Calls go through answer, which runs the main looper until the
 * reply arrives.
 */
package app.bluetooth.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import example.Host;
import example.Radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
  static final String ADDRESS = "AA:BB:CC:DD:EE:01";
  final Radio radio = new Radio();
  final Host host = new Host(line -> {});
  final List<Object> events = host.listen("connections");

  /**
   * Builds a map from key, value pairs; a later duplicate key wins, which connect uses to override
   * its defaults.
   */
  static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * Connects id a to ADDRESS unless the extra pairs override either.
   */
  Host.Reply connect(Object... more) {
    Map<String, Object> arguments = args("id", "a", "address", ADDRESS);
    arguments.putAll(args(more));
    return host.answer("connect", arguments);
  }

  Host.Reply write(String text) {
    return host.answer("write", args("id", "a", "bytes", text.getBytes(StandardCharsets.UTF_8)));
  }

  Map<?, ?> event(int index) {
    // Waits up to five seconds for the event at index and fails the test if it never comes.
    assertTrue(Host.until(() -> events.size() > index));
    return (Map<?, ?>) events.get(index);
  }

  @Test
  public void connectThenTheRemoteSendsAndHangsUp() throws IOException {
    radio.power(true);
    // The address is accepted with spaces and in lower case, and the uuid in short form.
    Host.Reply reply = connect("address", " aa:bb:cc:dd:ee:01 ", "uuid", "1101");
    assertNull(reply.error);
    radio.send(host.plugin, "a", "hello");
    assertEquals("{bytes=bytes\"hello\", event=data, id=a}", Host.show(event(0)));
    radio.hangUp(host.plugin, "a");
    // A remote hang-up gives a closed event with a null error, and reconnecting adds no event.
    assertEquals("{error=null, event=closed, id=a}", Host.show(event(1)));
    // The id is free again.
    assertNull(connect("secure", false).error);
    assertEquals(2, events.size());
  }

  @Test
  public void writeReachesTheRemoteAndAFailedWriteRepliesIoError() throws IOException {
    radio.power(true);
    connect();
    // radio.socket gives the socket the connection uses, so the test can read from that socket and
    // break it.
    BluetoothSocket socket = radio.socket(ADDRESS);
    assertNull(write("ping").error);
    assertEquals("ping", Radio.received(socket));
    assertEquals("not_connected", host.answer("write", args("id", "b", "bytes", new byte[1])).error);
    // Closing the sink makes the next write fail, which replies io_error.
    shadowOf(socket).getOutputStreamSink().close();
    assertEquals("io_error", write("lost").error);
  }

  @Test
  public void writeLoopWritesInPiecesOfAtMost512ThenFlushes() {
    List<String> calls = new ArrayList<>();
    OutputStream output = new ByteArrayOutputStream() {
      @Override
      public void write(byte[] bytes, int offset, int length) {
        calls.add(offset + "+" + length);
      }

      @Override
      public void flush() {
        calls.add("flush");
      }
    };
    WriteLoop loop = new WriteLoop(new OutputHolder(output), Executors.newSingleThreadExecutor());
    List<Object> outcomes = new ArrayList<>();
    loop.write(new byte[1100], error -> outcomes.add(error));
    // 1100 bytes go out as 512, 512 and 1100 - 1024 = 76, then one flush.
    assertEquals(List.of("0+512", "512+512", "1024+76", "flush"), calls);
    // Once closed is set, a write reports ConnectionClosedException to its callback and writes
    // nothing; the first outcome is null for success.
    loop.closed = true;
    loop.write(new byte[1], error -> outcomes.add(error));
    assertNull(outcomes.get(0));
    assertTrue(outcomes.get(1) instanceof ConnectionClosedException);
    assertEquals(4, calls.size());
  }

  @Test
  public void disconnectClosesWithoutAClosedEvent() {
    radio.power(true);
    connect();
    // A disconnect the caller asks for emits no closed event, and the connection is gone, so a
    // later write and a second disconnect both reply not_connected.
    assertNull(host.answer("disconnect", args("id", "a")).error);
    assertEquals("not_connected", write("late").error);
    assertEquals("not_connected", host.answer("disconnect", args("id", "a")).error);
    // Runs the looper the full five seconds, so a late event would be caught.
    Host.until(() -> false);
    assertTrue(events.isEmpty());
  }

  @Test
  public void connectRejectsBadArgumentsAndAnOffAdapter() {
    assertEquals("bluetooth_disabled", connect().error);
    radio.power(true);
    // Five address groups, a non-hex uuid and a zero timeout each reply invalid_argument.
    assertEquals("invalid_argument", connect("address", "AA:BB:CC:DD:EE").error);
    assertEquals("invalid_argument", connect("uuid", "11x1").error);
    assertEquals("invalid_argument", connect("timeoutMs", 0).error);
    connect();
    // A second connect with an id already open is refused with this message.
    Host.Reply inUse = connect();
    assertEquals("Connection id 'a' is in use", inUse.message);
  }

  @Test
  public void connectFallsBackInPlanOrderAndReportsTheLastFailure() throws IOException {
    radio.power(true);
    BluetoothSocket secure = radio.socket(ADDRESS);
    // The secure socket refuses and is closed, so without a fallback the connect fails with that
    // failure's message; insecureFallback lets a later kind in the plan connect.
    shadowOf(secure).setConnectException(new IOException("refused"));
    secure.close();
    Host.Reply failed = connect();
    assertEquals("connect_failed", failed.error);
    assertEquals("refused", failed.message);
    assertNull(connect("insecureFallback", true).error);
  }

  @Test
  public void connectTimesOutWhenTheWatchdogFires() throws IOException {
    radio.power(true);
    // blockConnect holds the connect, so the 200 ms timeout replies timeout.
    shadowOf(radio.socket(ADDRESS)).blockConnect();
    Host.Reply reply = connect("timeoutMs", 200);
    assertEquals("timeout", reply.error);
    assertTrue(reply.message, reply.message.startsWith("No connection within 200ms ("));
  }

  @Test
  public void connectReportsASecurityExceptionAsPermissionDenied() {
    radio.power(true);
    // Security exceptions from the device reply permission_denied.
    shadowOf(radio.device(ADDRESS)).setShouldThrowSecurityExceptions(true);
    assertEquals("permission_denied", connect().error);
  }

  @Test
  public void detachClosesConnectionsAndDropsLateReplies() throws IOException {
    radio.power(true);
    connect();
    // The device's one socket holds a second connect until teardown closes it.
    BluetoothSocket socket = radio.socket(ADDRESS);
    shadowOf(socket).blockConnect();
    Host.Reply late = host.call("connect", args("id", "b", "address", ADDRESS));
    // Detach closes the open connection and the blocked one, and empties both registry
    // collections.
    host.detach();
    assertTrue(Host.until(() -> !socket.isConnected()));
    assertTrue(host.plugin.connectionRegistry.connections.isEmpty());
    assertTrue(host.plugin.connectionRegistry.pending.isEmpty());
    // The reply to the connect cut off by detach never arrives.
    assertFalse(Host.until(() -> late.done));
  }
}
