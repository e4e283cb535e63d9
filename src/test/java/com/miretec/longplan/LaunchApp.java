package com.miretec.longplan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity launched under Robolectric as the host does, with the Dart side played
 * through the Flutter stand-in. It sends the calls of -Dcalls, separated by ';', each
 * "method", "method:key=value,key=value" (a map) or "method:a,b" (a list), and prints every reply,
 * event and call from the Java side. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        Map<String, List<Object>> events = new HashMap<>();
        for (String channel : new String[] {MainActivity.EVENT_CHANNEL_NAME, "longplan/screen"}) {
            events.put(channel, dart.listen(channel));
        }
        for (String call : System.getProperty("calls", "isHavePermission").split(";")) {
            String[] parts = call.trim().split(":", 2);
            Object arguments = null;
            if (parts.length > 1 && parts[1].contains("=")) {
                Map<String, String> map = new HashMap<>();
                for (String pair : parts[1].split(",")) {
                    map.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
                }
                arguments = map;
            } else if (parts.length > 1) {
                arguments = Arrays.asList(parts[1].split(","));
            }
            System.out.println("[dart] " + parts[0] + " -> " + dart.send(MainActivity.METHOD_CHANNEL_NAME, parts[0], arguments));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            events.forEach((channel, received) -> {
                received.forEach(event -> System.out.println("[dart] event on " + channel + ": " + event));
                received.clear();
            });
            dart.invokedOnDart.forEach(invoked -> System.out.println("[dart] invoked " + invoked.method + "(" + invoked.arguments + ")"));
            dart.invokedOnDart.clear();
        }
    }
}
