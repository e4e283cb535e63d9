package com.miretec.longplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Switch;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void startApp() {
        Apps.installWithWhiteList();
        start(new Intent(Intent.ACTION_MAIN));
    }

    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Object call(String method, Object arguments) {
        return dart.send(MainActivity.METHOD_CHANNEL_NAME, method, arguments);
    }

    @Test
    public void startSplitsInstalledAppsIntoUserAndSystemLists() {
        dart.listen(MainActivity.EVENT_CHANNEL_NAME);
        call("totalWhitetables", null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> shown = Apps.packages(list.getAdapter());
        assertTrue(shown.containsAll(Arrays.asList(Apps.USER_A, Apps.USER_B, app.getPackageName())));
        assertTrue(!shown.contains(Apps.SYSTEM));

        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.mSwitch)).setChecked(true);
        assertEquals(Arrays.asList(Apps.SYSTEM), Apps.packages(list.getAdapter()));
    }

    @Test
    public void isHavePermissionAnswersOverlayThenUsageAccess() {
        Apps.usageAccess(AppOpsManager.MODE_IGNORED);
        assertEquals("false,false", call("isHavePermission", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true,false", call("isHavePermission", null));
        Apps.usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("true,true", call("isHavePermission", null));
    }

    @Test
    public void openPermissionCallsStartTheirSettingsScreens() {
        assertEquals(" ", call("openPermission_xfc", null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(" ", call("openPermission_syqx", null));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void startAndStopRunTheFocusServiceAndSaveTheRestartFlag() {
        call("start", Map.of("mainTitle", "Reading", "subTitle", "Phone away"));
        assertEquals("needRestart", PreferenceUtils.getString2(app, "needRestart"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("Reading", started.getStringExtra("mainTitle"));
        assertEquals("Phone away", started.getStringExtra("subTitle"));

        call("stop", null);
        assertEquals("noNeedRestart", PreferenceUtils.getString2(app, "needRestart"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void popupAppStartsTheAppsOwnLaunchIntent() {
        call("popupapp", null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whiteListLengthCountsWhitelistedUserAppsAfterReload() {
        assertEquals(1, call("whitetablesLength", null));
        Apps.install("com.user.late", false);
        PreferenceUtils.putPreference(app, "white", Arrays.asList(Apps.USER_A, "com.user.late"));
        assertEquals(1, call("whitetablesLength", null));
        assertEquals("initWhiteList", call("initWhitetables", null));
        assertEquals(2, call("whitetablesLength", null));
    }

    @Test
    public void updateAllExecPlansSavesTheList() {
        call("updateAllExecPlans", Arrays.asList("Read", "Run"));
        assertEquals("[Read, Run]", PreferenceUtils.getString2(app, "allExecPlans"));
    }

    private List<MethodCall> notifyClick(Intent launch) {
        start(launch);
        call("notifyclick", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertTrue(dart.invokedOnDart.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return dart.invokedOnDart;
    }

    @Test
    public void notifyClickSendsTheExtrasToDartAfter700Ms() {
        List<MethodCall> fromUri = notifyClick(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"n_extras\":\"plan-7\"}")));
        assertEquals("notifyclick", fromUri.get(0).method);
        assertEquals("plan-7", fromUri.get(0).arguments);

        List<MethodCall> fromExtra = notifyClick(new Intent().putExtra("JMessageExtra", "{\"n_extras\":\"plan-8\"}"));
        assertEquals("plan-8", fromExtra.get(0).arguments);

        assertTrue(notifyClick(new Intent().putExtra("JMessageExtra", "{n_extras:")).isEmpty());
    }

    @Test
    public void screenKeepOnSetsAndClearsTheWindowFlag() {
        call("openScreenKeepOn", null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("openScreenKeepOff", null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void screenBroadcastsReachDartUntilCancel() {
        List<Object> events = dart.listen("longplan/screen");
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("screenOn", "screenOff", "userPresent"), events);

        dart.cancel("longplan/screen");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
    }
}
