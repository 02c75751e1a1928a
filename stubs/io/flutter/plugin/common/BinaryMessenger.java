// Stand-in for the Flutter engine's BinaryMessenger, with no codec, Dart or threads: it keeps the
// handler each channel registered under its name, and a host hands calls and listeners to them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's BinaryMessenger, an interface that passes encoded ByteBuffer messages, this
 * class hands calls and sinks straight to handlers, without encoding.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    methodHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  /** Hands the call to the channel's handler; with none, the result is notImplemented. */
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(call, result);
    }
  }

  /** Starts listening on the channel; with no handler the sink gets an error. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      sink.error("no_handler", "No stream handler on " + channel, null);
    } else {
      handler.onListen(arguments, sink);
    }
  }

  public void cancel(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler != null) {
      handler.onCancel(arguments);
    }
  }
}
