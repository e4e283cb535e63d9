/*
 * Drives MainActivity through its method channel as the Dart side would. Each test then checks
 * what Android shows: app-list dialogs and sheets, started activities and services, saved
 * preferences, window flags and events on the event channels. Every test starts with two user apps
 * and one system app installed, with USER_A and SYSTEM saved in white. Work posted to the main
 * looper, such as the delayed notifyclick call or broadcasts, appears only after the looper is
 * idled.
 */
package com.miretec.longplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Each call replaces activity and dart, so each of notifyClick's launches gets its own
     * activity.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Returns the Java side's reply, for example "true,false" for isHavePermission.
     */
    private Object call(String method, Object arguments) {
        return dart.send(MainActivity.METHOD_CHANNEL_NAME, method, arguments);
    }

    @Test
    public void startSplitsInstalledAppsIntoUserAndSystemLists() {
        dart.listen(MainActivity.EVENT_CHANNEL_NAME);
        call("totalWhitetables", null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        List<String> shown = Apps.packages(list.getAdapter());
        // The expected user list holds both installed user apps plus this app's own package;
        // SYSTEM stays out until the switch is on.
        assertTrue(shown.containsAll(Arrays.asList(Apps.USER_A, Apps.USER_B, app.getPackageName())));
        assertTrue(!shown.contains(Apps.SYSTEM));

        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.mSwitch)).setChecked(true);
        // With the switch on, the same adapter shows the system list, here just SYSTEM.
        assertEquals(Arrays.asList(Apps.SYSTEM), Apps.packages(list.getAdapter()));
    }

    @Test
    public void isHavePermissionAnswersOverlayThenUsageAccess() {
        Apps.usageAccess(AppOpsManager.MODE_IGNORED);
        // The reply is "overlay,usage" as two booleans; granting each permission in turn shows
        // which position belongs to which.
        assertEquals("false,false", call("isHavePermission", null));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true,false", call("isHavePermission", null));
        Apps.usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("true,true", call("isHavePermission", null));
    }

    @Test
    public void openPermissionCallsStartTheirSettingsScreens() {
        // Both calls reply with a single space and start the settings screen for their permission.
        assertEquals(" ", call("openPermission_xfc", null));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(" ", call("openPermission_syqx", null));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void startAndStopRunTheFocusServiceAndSaveTheRestartFlag() {
        // start saves needRestart and starts MyService with both titles as extras; stop saves
        // noNeedRestart and stops it. MyServiceTest checks what the flag does on destroy.
        call("start", Map.of("mainTitle", "Reading", "subTitle", "Phone away"));
        assertEquals("needRestart", PreferenceUtils.getString(app, "needRestart"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("Reading", started.getStringExtra("mainTitle"));
        assertEquals("Phone away", started.getStringExtra("subTitle"));

        call("stop", null);
        assertEquals("noNeedRestart", PreferenceUtils.getString(app, "needRestart"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void popupAppStartsTheAppsOwnLaunchIntent() {
        // This app's own launch intent resolves to MainActivity.
        call("popupapp", null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whiteListLengthCountsWhitelistedUserAppsAfterReload() {
        // The count is 1, not 2, because SYSTEM in white is not counted.
        assertEquals(1, call("whitetablesLength", null));
        Apps.install("com.user.late", false);
        PreferenceUtils.putPreference(app, "white", Arrays.asList(Apps.USER_A, "com.user.late"));
        // The count still reads 1 after the preference changes, so whitetablesLength uses the list
        // from the last load; initWhitetables reloads it, giving USER_A and com.user.late, 2.
        assertEquals(1, call("whitetablesLength", null));
        assertEquals("initWhiteList", call("initWhitetables", null));
        assertEquals(2, call("whitetablesLength", null));
    }

    @Test
    public void updateAllExecPlansSavesTheList() {
        call("updateAllExecPlans", Arrays.asList("Read", "Run"));
        // The list is saved as its toString text, the form that TimeWhiteViewFactory.refreshData
        // splits.
        assertEquals("[Read, Run]", PreferenceUtils.getString(app, "allExecPlans"));
    }

    /**
     * Launches with the given intent and calls notifyclick. It checks that nothing reaches Dart at
     * 699 ms and returns what was invoked by 700 ms.
     */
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
        // The JSON may come as the intent's data URI or as the JMessageExtra string; its n_extras
        // value is what Dart receives.
        List<MethodCall> fromUri = notifyClick(new Intent(Intent.ACTION_VIEW, Uri.parse("{\"n_extras\":\"plan-7\"}")));
        assertEquals("notifyclick", fromUri.get(0).method);
        assertEquals("plan-7", fromUri.get(0).arguments);

        List<MethodCall> fromExtra = notifyClick(new Intent().putExtra("JMessageExtra", "{\"n_extras\":\"plan-8\"}"));
        assertEquals("plan-8", fromExtra.get(0).arguments);

        // Malformed JSON sends nothing to Dart and does not fail the call.
        assertTrue(notifyClick(new Intent().putExtra("JMessageExtra", "{n_extras:")).isEmpty());
    }

    @Test
    public void screenKeepOnSetsAndClearsTheWindowFlag() {
        // Checked as one bit, since other window flags are set as well.
        call("openScreenKeepOn", null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("openScreenKeepOff", null);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void screenBroadcastsReachDartUntilCancel() {
        // The screen channel gets the three actions as "screenOn", "screenOff" and "userPresent"
        // in the order sent; selections shows that none reach the main event channel.
        List<Object> events = dart.listen("longplan/screen");
        List<Object> selections = dart.listen(MainActivity.EVENT_CHANNEL_NAME);
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("screenOn", "screenOff", "userPresent"), events);

        // After cancel, a further screen-on adds nothing.
        dart.cancel("longplan/screen");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());
        assertTrue(selections.isEmpty());
    }

    /**
     * The package's position in the adapter serves as both position and id of the click.
     */
    private static void tap(AdapterView<?> view, String packageName) {
        int position = Apps.packages(view.getAdapter()).indexOf(packageName);
        view.performItemClick(null, position, position);
    }

    /**
     * Builds the row fresh from the adapter, so the checkbox reflects the adapter's current state.
     */
    private static boolean checked(ListView list, String packageName) {
        int position = Apps.packages(list.getAdapter()).indexOf(packageName);
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.findViewById(R.id.item_select)).isChecked();
    }

    /** The text of whichever of the two labels is visible. */
    private static String shownLabel(View root, int first, int second) {
        TextView label = root.findViewById(first);
        // At most one of the two labels is visible.
        return (label.getVisibility() == View.VISIBLE ? label : (TextView) root.findViewById(second)).getText().toString();
    }

    private String startedPackage() {
        // Consumes the next started activity, so each call checks one start.
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void whiteTablesGridShowsWhitelistedUserAppsAndLaunchesOne() {
        // canOpenSetting is sent as the string "true"; the sheet's height must equal
        // activity.getSheetHeight().
        assertEquals("whiteTables", call("whitetables", Map.of("canOpenSetting", "true")));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(activity.getSheetHeight(), sheet.findViewById(R.id.design_bottom_sheet).getLayoutParams().height);
        GridView grid = sheet.findViewById(R.id.gview);
        // Only USER_A is shown: USER_B is not whitelisted, and SYSTEM is whitelisted but is a
        // system app.
        assertEquals(Arrays.asList(Apps.USER_A), Apps.packages(grid.getAdapter()));

        // A tap launches the app and closes the sheet.
        tap(grid, Apps.USER_A);
        assertEquals(Apps.USER_A, startedPackage());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void whiteTablesSettingButtonToastsWhileFocusingElseOpensTheFullList() {
        // With canOpenSetting "false" the setting button only shows a toast; no new dialog
        // appears, so the latest dialog is still the grid.
        call("whitetables", Map.of("canOpenSetting", "false"));
        Dialog grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.settingButton).performClick();
        assertEquals("正在专注时无法设置白名单哦!", ShadowToast.getTextOfLatestToast());
        assertSame(grid, ShadowDialog.getLatestDialog());

        call("whitetables", Map.of("canOpenSetting", "true"));
        grid = ShadowDialog.getLatestDialog();
        // With "true", the grid closes and the full app list opens in its place.
        grid.findViewById(R.id.settingButton).performClick();
        assertFalse(grid.isShowing());
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        assertNotNull(list.findViewById(R.id.list));
    }

    @Test
    public void totalWhiteTablesTapTogglesTheAppSavesWhiteAndSendsTheCount() {
        List<Object> events = dart.listen(MainActivity.EVENT_CHANNEL_NAME);
        // white starts as USER_A and SYSTEM, so adding USER_B sends 3 and removing it sends 2.
        // This count includes the system app, unlike whitetablesLength.
        assertEquals("totalWhitetables", call("totalWhitetables", null));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(activity.getSheetHeight(), sheet.findViewById(R.id.design_bottom_sheet).getLayoutParams().height);
        ListView list = sheet.findViewById(R.id.list);
        assertTrue(checked(list, Apps.USER_A));

        tap(list, Apps.USER_B);
        assertTrue(checked(list, Apps.USER_B));
        assertTrue(Apps.white().contains(Apps.USER_B));
        tap(list, Apps.USER_B);
        assertFalse(checked(list, Apps.USER_B));
        assertFalse(Apps.white().contains(Apps.USER_B));
        assertEquals(Arrays.asList(3, 2), events);
    }

    @Test
    public void appListSwitchShowsSystemAppsUnderTheLabelThatNamesThem() {
        dart.listen(MainActivity.EVENT_CHANNEL_NAME);
        call("openWhiteTablesSetting", null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.list);
        // Of threeText and systemText, the visible one names the list being shown.
        assertEquals(app.getString(R.string.user_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));

        ((Switch) sheet.findViewById(R.id.mSwitch)).setChecked(true);
        assertEquals(app.getString(R.string.system_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));
        // Tapping SYSTEM while it is saved removes it and leaves USER_A saved.
        tap(list, Apps.SYSTEM);
        assertFalse(Apps.white().contains(Apps.SYSTEM));
        assertTrue(Apps.white().contains(Apps.USER_A));

        ((Switch) sheet.findViewById(R.id.mSwitch)).setChecked(false);
        assertEquals(app.getString(R.string.user_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));
        // Switching back restores the user list.
        assertTrue(Apps.packages(list.getAdapter()).contains(Apps.USER_B));

        // Closed while showing system apps, the sheet opens again on the user apps.
        ((Switch) sheet.findViewById(R.id.mSwitch)).setChecked(true);
        sheet.dismiss();
        call("openWhiteTablesSetting", null);
        // The tap adds USER_B, which only the user list holds.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.list), Apps.USER_B);
        assertTrue(Apps.white().contains(Apps.USER_B));
    }

    @Test
    public void savedNamesSelectOnlyTheirOwnPackage() {
        // com.user is a prefix of the whitelisted com.user.a, yet it neither counts (the count
        // stays 1) nor shows checked, so saved names are matched whole.
        Apps.install("com.user", false);
        call("initWhitetables", null);
        assertEquals(1, call("whitetablesLength", null));
        call("totalWhitetables", null);
        assertFalse(checked(ShadowDialog.getLatestDialog().findViewById(R.id.list), "com.user"));
    }

    @Test
    public void tappingAWhitelistedAppWithoutLauncherStartsNothing() {
        // With the launcher activity gone, taps in both the sheet's grid and
        // SelectPicPopupWindow's grid start nothing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(Apps.USER_A, Apps.USER_A + ".Main"));
        call("whitetables", Map.of("canOpenSetting", "true"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.gview), Apps.USER_A);
        tap(Robolectric.buildActivity(SelectPicPopupWindow.class).setup().get().findViewById(R.id.gview1), Apps.USER_A);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void transverseWindowLaunchesWhitelistedAppsOpensSettingsAndClosesOnOutsideTouch() {
        // whitetables_transverse starts SelectPicPopupWindow instead of showing a dialog; building
        // it from the started intent runs it as the host would.
        assertEquals("whitetablesTransverse", call("whitetables_transverse", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectPicPopupWindow.class.getName(), started.getComponent().getClassName());
        SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, started).setup().get();
        GridView grid = popup.findViewById(R.id.gview1);
        assertEquals(Arrays.asList(Apps.USER_A), Apps.packages(grid.getAdapter()));

        tap(grid, Apps.USER_A);
        assertEquals(Apps.USER_A, startedPackage());
        popup.findViewById(R.id.settingButton1).performClick();
        assertEquals(WhiteListSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A down event at (-1, -1) lies outside the content, which finishes the popup.
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void whiteListSettingTogglesAppsAndSavesWhiteForTheOtherScreens() {
        // WhiteListSetting uses ids ending in 1 but saves the same white preference; tapping
        // USER_B there gives a count of 2 with no initWhitetables call.
        WhiteListSetting screen = Robolectric.buildActivity(WhiteListSetting.class).setup().get();
        ListView list = screen.findViewById(R.id.list1);
        assertTrue(checked(list, Apps.USER_A));
        assertEquals(app.getString(R.string.user_apps), shownLabel(screen.getWindow().getDecorView(), R.id.threeText1, R.id.systemText1));

        tap(list, Apps.USER_B);
        assertEquals(2, call("whitetablesLength", null));
        ((Switch) screen.findViewById(R.id.mSwitch1)).setChecked(true);
        assertEquals(Arrays.asList(Apps.SYSTEM), Apps.packages(list.getAdapter()));
        assertEquals(app.getString(R.string.system_apps), shownLabel(screen.getWindow().getDecorView(), R.id.threeText1, R.id.systemText1));
        tap(list, Apps.SYSTEM);
        assertFalse(Apps.white().contains(Apps.SYSTEM));

        // An outside touch finishes this screen too.
        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void main2ActivityShowsTheWhitelistCheckedAndTogglesIt() {
        // Main2Activity lists only user apps, with saved ones checked; unticking USER_A leaves no
        // whitelisted user app, so the count is 0 even though SYSTEM stays saved.
        Main2Activity screen = Robolectric.buildActivity(Main2Activity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertTrue(checked(list, Apps.USER_A));
        assertFalse(checked(list, Apps.USER_B));
        assertFalse(Apps.packages(list.getAdapter()).contains(Apps.SYSTEM));

        tap(list, Apps.USER_A);
        assertFalse(checked(list, Apps.USER_A));
        assertEquals(0, call("whitetablesLength", null));
    }
}
