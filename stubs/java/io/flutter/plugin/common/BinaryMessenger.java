// Stand-in for Flutter's BinaryMessenger. Channels register here by name, and the Dart side's
// part (the launcher and the tests) talks to them through it. Objects pass as they are, with no
// codec.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** The calls that the Java side invoked on the Dart side, in order. */
    public final List<MethodCall> invokedOnDart = new ArrayList<>();

    /**
     * Sends a call from the Dart side to the handler registered under the channel name and returns
     * what its Result received, or null when it replied nothing.
     */
    public Object send(String channel, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), replies::add);
        return replies.isEmpty() ? null : replies.get(0);
    }

    /** Listens on an event channel as the Dart side does; the returned list keeps the events. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        streamHandlers.get(channel).onListen(null, events::add);
        return events;
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
