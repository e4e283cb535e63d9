/*
 * Runs MyService as MainActivity's start call launches it and checks its monitor. Each tick, the
 * monitor reads the latest used package from usage stats and covers a non-whitelisted app with a
 * countdown overlay. When the overlay goes, this app's task is moved to the front. Setup grants
 * both permissions and saves WHITE as the only whitelisted app. Output is captured so that ticks
 * can be counted by the marker each tick prints. The monitor runs on a timer thread, so await
 * polls while idling the main looper.
 */
package com.miretec.longplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyServiceTest.TaskMovingActivityManager.class)
public class MyServiceTest {
    /** Keeps the task that ActivityManager was asked to bring to the front. */
    @Implements(ActivityManager.class)
    public static class TaskMovingActivityManager extends ShadowActivityManager {
        /**
         * Static so the shadow and the tests share it; reset to -1 before each test, so 7 shows
         * that a move was requested.
         */
        static int movedTask = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Records the id only; no task is moved.
            movedTask = taskId;
        }
    }

    private static final String OTHER = "com.other.app";
    private static final String WHITE = "com.white.app";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects everything printed during a test; stdout is restored in stop.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ServiceController<MyService> service;
    private BinaryMessenger dart;
    /**
     * Grows with each onTop, so the latest call has the highest last-used time and counts as the
     * top app.
     */
    private long lastUsed;

    /** Permissions granted; this app's process in the background with its task listed. */
    @Before
    public void grantAndWhitelist() {
        // Autoflush so ticks sees each printed line while the timer thread keeps running.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        Apps.usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceUtils.putPreference(app, "white", Collections.singletonList(WHITE));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        // This id is what moveTaskToFront is expected to receive.
        task.id = 7;
        TaskMovingActivityManager.movedTask = -1;
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @After
    public void stop() {
        if (service != null) {
            // Skipped when a test destroyed the service itself and set it to null.
            service.destroy();
        }
        System.setOut(stdout);
    }

    /** Puts the package on top in the usage stats that the monitor reads. */
    private void onTop(String packageName) {
        // The stats span 0 to Long.MAX_VALUE / 2, so any query range ending now falls inside them.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(++lastUsed).build());
    }

    /** The Dart side's "start", then the host runs the service that it started. */
    private void startService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.send(MainActivity.METHOD_CHANNEL_NAME, "start", Map.of("mainTitle", "Reading", "subTitle", "Phone away"));
        // create runs before startCommand, with flags 0 and start id 1, as the host would run
        // them.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Runs the main looper, which the monitor's timer thread posts to, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is read before idling, so work posted at that moment still runs before
        // returning; 3000 tries of 10 ms sleeps allow about 30 s.
        for (int tries = 0; ; tries++) {
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return;
            }
            assertTrue("timed out", tries < 3000);
            Thread.sleep(10);
        }
    }

    /** The number of monitor ticks that have read the top app. */
    private int ticks() {
        // split with limit -1 keeps trailing empty parts, so n markers give n + 1 pieces; text
        // ending in two markers splits into 3.
        return printed.toString(StandardCharsets.UTF_8).split("顶层app= ", -1).length - 1;
    }

    /** The focus overlays in the window manager, beside the activities' windows. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only the overlay layout has window_text, so activity windows are skipped.
            if (view.findViewById(R.id.window_text) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private boolean started(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent != null && action.equals(intent.getAction());
    }

    @Test
    public void nonWhitelistedAppOnTopGetsTheOverlayWithTitlesAndCountdown() throws InterruptedException {
        onTop(OTHER);
        startService();
        await(() -> !overlays().isEmpty());
        View overlay = overlays().get(0);
        assertEquals("Reading", text(overlay, R.id.main_title));
        assertEquals("Phone away", text(overlay, R.id.sub_title));
        // With WHITE now on top, the checks below show that exactly one overlay stays.
        onTop(WHITE);

        // The text steps through "3 ", "2 " and "1 " a second apart; after the third second the
        // overlay is gone and task 7 has been moved.
        for (String count : new String[] {"3 ", "2 ", "1 "}) {
            assertEquals(count, text(overlay, R.id.window_text));
            assertEquals(1, overlays().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(overlays().isEmpty());
        assertEquals(7, TaskMovingActivityManager.movedTask);
    }

    @Test
    public void returnButtonRemovesTheOverlayAtOnce() throws InterruptedException {
        onTop(OTHER);
        startService();
        await(() -> !overlays().isEmpty());
        onTop(WHITE);
        // The return button removes the overlay without waiting for the countdown.
        overlays().get(0).findViewById(R.id.return_button).performClick();
        assertTrue(overlays().isEmpty());
        assertEquals(7, TaskMovingActivityManager.movedTask);
    }

    @Test
    public void whitelistedOrExemptAppOnTopGetsNoOverlay() throws InterruptedException {
        onTop(WHITE);
        startService();
        await(() -> ticks() >= 1);
        // Two further packages outside white also get no overlay; each is checked after one more
        // tick.
        onTop("com.android.chrome");
        await(() -> ticks() >= 2);
        onTop("com.vendor.android.launcher");
        await(() -> ticks() >= 3);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void missingPermissionsOpenTheirSettingsScreens() throws InterruptedException {
        onTop(OTHER);
        // Without overlay permission the service opens that settings screen instead of an overlay.
        // Without usage access it opens the usage access screen, and ticks resume once access
        // returns.
        ShadowSettings.setCanDrawOverlays(false);
        startService();
        await(() -> started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        assertTrue(overlays().isEmpty());
        service.destroy();

        Apps.usageAccess(AppOpsManager.MODE_IGNORED);
        startService();
        await(() -> started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        int ticked = ticks();
        Apps.usageAccess(AppOpsManager.MODE_ALLOWED);
        await(() -> ticks() > ticked);
    }

    @Test
    public void previousPackageIsTheLastOneMovedToTheForeground() {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // The later background event of OTHER is not taken; the last MOVE_TO_FOREGROUND, WHITE two
        // seconds ago, is.
        shadowOf(usage).addEvent(WHITE, now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(OTHER, now - 1000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        assertEquals(WHITE, MyService.getRecentForegroundPackage(app));
    }

    @Test
    public void stoppedServiceRemovesTheOverlayAndRestartsItselfOnlyWithNeedRestart() throws InterruptedException {
        onTop(OTHER);
        startService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service runs in the foreground with a notification on channel InitService, named
        // LongPlan.
        assertEquals("LongPlan", notifications.getNotificationChannel("InitService").getName());
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        await(() -> !overlays().isEmpty());
        // With noNeedRestart saved by stop, destroy removes the overlay and starts no new service.
        dart.send(MainActivity.METHOD_CHANNEL_NAME, "stop", null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        // start saves needRestart, so destroy starts MyService again; service is set to null so
        // that stop does not destroy it twice.
        startService();
        service.destroy();
        service = null;
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceDestroyBroadcastStartsTheService() {
        // The app answers a "service.destroy" broadcast by starting MyService.
        app.sendBroadcast(new Intent("service.destroy"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
