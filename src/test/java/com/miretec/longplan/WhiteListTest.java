package com.miretec.longplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void startApp() {
        Apps.installWithWhiteList();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Object call(String method, Object arguments) {
        return dart.send(MainActivity.METHOD_CHANNEL_NAME, method, arguments);
    }

    private static void tap(AdapterView<?> view, String packageName) {
        int position = Apps.packages(view.getAdapter()).indexOf(packageName);
        view.performItemClick(null, position, position);
    }

    private static boolean checked(ListView list, String packageName) {
        int position = Apps.packages(list.getAdapter()).indexOf(packageName);
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.findViewById(R.id.item_select)).isChecked();
    }

    /** The text of whichever of the two labels is visible. */
    private static String shownLabel(View root, int first, int second) {
        TextView label = root.findViewById(first);
        return (label.getVisibility() == View.VISIBLE ? label : (TextView) root.findViewById(second)).getText().toString();
    }

    private String startedPackage() {
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void whiteTablesGridShowsWhitelistedUserAppsAndLaunchesOne() {
        assertEquals("whiteTables", call("whitetables", Map.of("canOpenSetting", "true")));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(activity.getSheetHeight(), sheet.findViewById(R.id.design_bottom_sheet).getLayoutParams().height);
        GridView grid = sheet.findViewById(R.id.gview);
        assertEquals(Arrays.asList(Apps.USER_A), Apps.packages(grid.getAdapter()));

        tap(grid, Apps.USER_A);
        assertEquals(Apps.USER_A, startedPackage());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void whiteTablesSettingButtonToastsWhileFocusingElseOpensTheFullList() {
        call("whitetables", Map.of("canOpenSetting", "false"));
        Dialog grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.settingButton).performClick();
        assertEquals("正在专注时无法设置白名单哦!", ShadowToast.getTextOfLatestToast());
        assertSame(grid, ShadowDialog.getLatestDialog());

        call("whitetables", Map.of("canOpenSetting", "true"));
        grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.settingButton).performClick();
        assertFalse(grid.isShowing());
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        assertNotNull(list.findViewById(R.id.list));
    }

    @Test
    public void totalWhiteTablesTapTogglesTheAppSavesWhiteAndSendsTheCount() {
        List<Object> events = dart.listen(MainActivity.EVENT_CHANNEL_NAME);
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
        assertEquals(app.getString(R.string.user_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));

        ((Switch) sheet.findViewById(R.id.mSwitch)).setChecked(true);
        assertEquals(app.getString(R.string.system_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));
        tap(list, Apps.SYSTEM);
        assertFalse(Apps.white().contains(Apps.SYSTEM));
        assertTrue(Apps.white().contains(Apps.USER_A));

        ((Switch) sheet.findViewById(R.id.mSwitch)).setChecked(false);
        assertEquals(app.getString(R.string.user_apps), shownLabel(sheet.getWindow().getDecorView(), R.id.threeText, R.id.systemText));
        assertTrue(Apps.packages(list.getAdapter()).contains(Apps.USER_B));
    }

    @Test
    public void transverseWindowLaunchesWhitelistedAppsOpensSettingsAndClosesOnOutsideTouch() {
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
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void whiteListSettingTogglesAppsAndSavesWhiteForTheOtherScreens() {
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

        screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void main2ActivityShowsTheWhitelistCheckedAndTogglesIt() {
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
