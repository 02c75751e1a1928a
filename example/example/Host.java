/*
 * Plays the Flutter engine around BluetoothSppPlugin in a Robolectric test. The constructor
 * attaches the plugin to an engine binding and an activity. call and answer send MethodCalls
 * through the shared messenger with a Reply as the result, and listen registers an EventSink that
 * stores each event per channel. Every reply and event is also written as a line through out,
 * formatted by show, and until drives the main looper so work posted there runs while a caller
 * waits.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.bluetooth.spp.BluetoothSppPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Flutter engine's part for BluetoothSppPlugin and no more: attaches it with the
 * application context and an activity, hands method calls to its channel, listens on its event
 * channels, and writes each reply and event as a line when it arrives.
 */
public final class Host {
  /**
   * Channel names are this prefix plus a suffix: methods for calls, or a stream name such as
   * adapter_state.
   */
  public static final String CHANNELS = "dev.example/bluetooth_spp/";
  public final BinaryMessenger messenger = new BinaryMessenger();
  public final BluetoothSppPlugin plugin = new BluetoothSppPlugin();
  public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  public final ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
  /** Events by channel name: the value, "error CODE: message", or "end". */
  public final Map<String, List<Object>> events = new ConcurrentHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding binding =
      new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
  private final Consumer<String> out;

  public Host(Consumer<String> out) {
    this.out = out;
    // The engine binding comes before the activity binding, the order the Flutter engine uses;
    // detach undoes them in reverse.
    plugin.onAttachedToEngine(binding);
    plugin.onAttachedToActivity(activityBinding);
  }

  public Reply call(String method, Map<String, Object> arguments) {
    Reply reply = new Reply(method);
    messenger.invokeMethod(CHANNELS + "methods", new MethodCall(method, arguments), reply);
    return reply;
  }

  /** Calls and runs the main looper until the reply comes. */
  public Reply answer(String method, Map<String, Object> arguments) {
    Reply reply = call(method, arguments);
    // If five seconds pass first, the reply comes back with done still false.
    until(() -> reply.done);
    return reply;
  }

  public List<Object> listen(String channel) {
    List<Object> list = new CopyOnWriteArrayList<>();
    // The list is registered before listening, so an event sent during listen itself, such as a
    // stream's first state, lands in it; listening again on a channel puts a new list in events.
    events.put(channel, list);
    messenger.listen(CHANNELS + channel, null, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        record(channel, list, event);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        record(channel, list, "error " + errorCode + ": " + errorMessage);
      }

      @Override
      public void endOfStream() {
        record(channel, list, "end");
      }
    });
    return list;
  }

  public void cancel(String channel) {
    messenger.cancel(CHANNELS + channel, null);
  }

  /** The user answers the enable request that the plugin started on the activity. */
  public boolean activityResult(int resultCode) {
    // Uses the request code of the activity the plugin started for result; if none was started,
    // getNextStartedActivityForResult gives null and this throws.
    return activityBinding.onActivityResult(
        shadowOf(activity).getNextStartedActivityForResult().requestCode, resultCode, null);
  }

  public void detach() {
    plugin.onDetachedFromActivity();
    plugin.onDetachedFromEngine(binding);
  }

  /** Runs the main looper until the condition holds, for five seconds at most; true if it held. */
  public static boolean until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    do {
      // idle runs every task due on the main looper, and the short sleep lets background threads
      // post more before the next check.
      shadowOf(Looper.getMainLooper()).idle();
      // The condition is checked after each idle, so one that already holds returns after a single
      // pass.
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    } while (System.currentTimeMillis() < end);
    return false;
  }

  private void record(String channel, List<Object> list, Object event) {
    list.add(event);
    out.accept(channel + " <- " + show(event));
  }

  /** A value as a line: bytes as their UTF-8 text, maps and lists item by item. */
  public static String show(Object value) {
    if (value instanceof byte[]) {
      return "bytes\"" + new String((byte[]) value, StandardCharsets.UTF_8) + "\"";
    }
    if (value instanceof Map) {
      List<String> items = new ArrayList<>();
      ((Map<?, ?>) value).forEach((k, v) -> items.add(k + "=" + show(v)));
      // Entries are sorted as text so the line does not depend on map order, e.g.
      // {connectGranted=true, missing=[...], ...}; lists keep their order.
      items.sort(null);
      return "{" + String.join(", ", items) + "}";
    }
    if (value instanceof List) {
      List<String> items = new ArrayList<>();
      ((List<?>) value).forEach(v -> items.add(show(v)));
      return "[" + String.join(", ", items) + "]";
    }
    return String.valueOf(value);
  }

  /** One call's reply: a value, or an error code and message. */
  public final class Reply implements MethodChannel.Result {
    public final String method;
    /**
     * volatile so a thread looping in until sees it. value, error and message are written before
     * finish sets it, so they are visible once it is true.
     */
    public volatile boolean done;
    public Object value;
    public String error;
    public String message;

    Reply(String method) {
      this.method = method;
    }

    @Override
    public void success(Object result) {
      value = result;
      finish(show(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      error = errorCode;
      message = errorMessage;
      finish("error " + errorCode + ": " + errorMessage);
    }

    @Override
    public void notImplemented() {
      // Marked by error alone; message stays null.
      error = "notImplemented";
      finish("notImplemented");
    }

    private void finish(String line) {
      done = true;
      out.accept(method + " -> " + line);
    }
  }
}
