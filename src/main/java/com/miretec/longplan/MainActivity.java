/*
 * Bridges a Flutter screen to Android features: one method channel routes named calls from Dart to
 * permission checks, settings screens, starting or stopping MyService, keep-screen-on flags and
 * two bottom-sheet pickers for an app allow-list. Two event channels push data back to Dart: the
 * current selection count, and screen on, off and unlock events from ScreenReceiver. onCreate sets
 * up the channels and fills thirdPartyApps and systemApps from the package manager, and the
 * allow-list views read those lists. The allow-list is kept in preferences under "white": the full
 * picker writes selectedPackages there on each tap, and restoreSelectedApps and restoreWhiteList
 * read it back by matching package names against the loaded lists.
 */
package com.miretec.longplan;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own stream handler for the screen channel, as the click listener for the allow-list
 * grid, and as the ScreenReceiver listener that turns screen broadcasts into events for Dart.
 */
public class MainActivity extends FlutterActivity implements EventChannel.StreamHandler, AdapterView.OnItemClickListener, ScreenReceiver.ScreenListener {
    //监听屏幕开关
    static EventChannel eventChannel;
    /**
     * Carries the strings "screenOn", "screenOff" and "userPresent"; this activity is its stream
     * handler.
     */
    static EventChannel screenChannel;
    private ScreenReceiver screenReceiver;
    /**
     * Bound to shownApps, so any change to that list needs notifyDataSetChanged to show up.
     */
    private CheckableAppAdapter appListAdapter;
    /**
     * The list the picker adapter holds; the switch refills it in place with clear and add rather
     * than replacing it, so the adapter keeps seeing the same list object.
     */
    private List<AppInfo> shownApps;
    private List<AppInfo> systemApps;
    private List<AppInfo> thirdPartyApps;
    /**
     * Built by restoreWhiteList from thirdPartyApps only, so stored system packages never appear
     * in the grid or in getWhiteListLength.
     */
    private List<AppInfo> whiteListApps;

    /**
     * Package names chosen in the full picker; saved under "white" after every tap, and that
     * stored form is what the restore methods parse.
     */
    private ArrayList<String> selectedPackages;
    /**
     * 0 while the picker shows third-party apps and 1 while it shows system apps; the item click
     * handler uses it to pick the source list to edit.
     */
    private int listMode = 0;//只显示  第三方或系统层

    /**
     * Kept as a field so the settings button listener and the grid click handler can dismiss the
     * sheet.
     */
    private BottomSheetDialog whiteListDialog;
    private MethodChannel methodChannel;
    private BottomSheetDialog appListDialog;
    private TextView settingButton;
    private ListView appListView;
    private Switch systemSwitch;
    private TextView systemLabel;
    private TextView thirdPartyLabel;
    private GridView whiteListGrid;


    /**
     * Set only when Dart starts listening on EVENT_CHANNEL_NAME; the picker's tap handler calls
     * success on it to send the new selection count.
     */
    EventChannel.EventSink selectionSink;
    /**
     * Set in onListen for the screen channel and used by the three ScreenReceiver callbacks.
     */
    EventChannel.EventSink screenSink;
    /**
     * Looks for JSON text first in the intent's data URI string, then in the "JMessageExtra"
     * string extra, reads its "n_extras" field and sends that to Dart as a "notifyclick" call.
     */
    private void handleNotificationIntent(MethodChannel channel, Intent notificationIntent) {
        //获取极光消息
        String notificationJsText=null ;
        if (notificationIntent.getData()!=null){
            notificationJsText=notificationIntent.getData().toString();
        }
        // The extra is only consulted when the data URI gave no text, so a non-empty URI wins even
        // if both are present.
        if (TextUtils.isEmpty(notificationJsText)){
            if (notificationIntent.getExtras()!=null){
                notificationJsText=notificationIntent.getExtras().getString("JMessageExtra");
            }
        }
        //解析极光消息
        if (!TextUtils.isEmpty(notificationJsText)){
            System.out.println("哈哈哈哈哈哈哈哈哈"+notificationJsText);
            try {
                JSONObject jsonObject = new JSONObject(notificationJsText);
                // optString gives an empty string when "n_extras" is missing, so Dart still gets a
                // call, with "" as its argument.
                String notifyId=jsonObject.optString("n_extras");
                System.out.println(notifyId);
                // The Handler is tied to the calling thread's looper, and the call is deferred by
                // 700 ms after parsing.
                new Handler().postDelayed(() -> {
                    channel.invokeMethod("notifyclick",notifyId);
                },700);
            } catch (JSONException e) {
                System.out.println("parse notification error");
            }
        }
    }


    /**
     * Routes each Dart method name to one action, and most cases answer through result with the
     * string the helper returns; a name with no case gets no answer from this switch.
     */
    private void dispatchMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String mainTitle = null;
        String subTitle = null;
	switch (methodCall.method) {
            case "openPermission_xfc":
                result.success(openOverlaySettings());
                System.out.println("安卓 权限xfc查询 服务执行了");
                break;
            case "openPermission_syqx":
                result.success(openUsageAccessSettings());
                System.out.println("安卓 权限syqx查询 服务执行了");
                break;
            case "isHavePermission":
                result.success(checkPermissions());
                System.out.println("安卓 isHavePermission");
                break;
            case "start":
                // The "needRestart" preference is written before the service starts, and "stop"
                // overwrites it with "noNeedRestart" before stopping.
                PreferenceUtils.putPreference(MainActivity.this,"needRestart","needRestart");
                mainTitle = methodCall.argument("mainTitle");
                subTitle = methodCall.argument("subTitle");
                result.success(startScreenService(mainTitle,subTitle));
                System.out.println("安卓 学霸模式 start 服务执行了");
                break;
            case "stop":
                PreferenceUtils.putPreference(MainActivity.this,"needRestart","noNeedRestart");
                result.success(stopScreenService(""));
                System.out.println("安卓 学霸模式 stop 服务执行了");
                break;
            case "popupapp":
                result.success(popupApp(methodCall.method));
                System.out.println("安卓 popupapp  执行了");
                break;
            case "whitetables":
                // The argument is passed on as the String that showWhiteListSheet compares with
                // "false" when the settings button is tapped.
                result.success(showWhiteTables(methodCall.argument("canOpenSetting")));
                System.out.println("安卓 whitetables 白名单列表执行了");
                break;
            case "notifyclick":
                Intent intent = getIntent();
                // Uses the intent that launched this activity, and the notification id goes back
                // through methodChannel as a new call rather than through result.
                handleNotificationIntent(methodChannel,intent);
                System.out.println("安卓 极光推送 notifyclick  执行了");
                break;
            case "whitetables_transverse":
                result.success(openTransverseWindow(""));
                System.out.println("安卓 whitetables_transverse 执行了");
                break;
            case "openScreenKeepOn":
                // The flag keeps the display on only while this activity's window is visible; the
                // next case clears it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                System.out.println("保持屏幕常量");
                break;
            case "openScreenKeepOff":
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                System.out.println("关闭屏幕常量");
                break;
            case "openWhiteTablesSetting":
                // Both this name and "totalWhitetables" open the same full picker.
                result.success(showTotalWhiteTables(""));
                System.out.println("安卓 openWhiteTablesSetting 执行了");
                break;
            case "totalWhitetables":
                result.success(showTotalWhiteTables(""));
                System.out.println("安卓 totalWhitetables 执行了");
                break;
            case "initWhitetables":
                //方法被调用时执行
                result.success(initWhiteList());
                System.out.println("安卓 initWhitetables 初始化白名单执行了");
                break;
            case "whitetablesLength":
                result.success(getWhiteListLength());
                System.out.println("安卓 whitetablesLength 白名单长度 执行了");
                break;
            case "updateAllExecPlans":
                // Takes the whole argument object as a List and stores it under "allExecPlans".
                List allExecPlans  = methodCall.arguments();
		PreferenceUtils.putPreference(MainActivity.this,"allExecPlans",allExecPlans);
        }
    }

    /**
     * Re-reads the stored list each time, so the count reflects the last save even if the grid was
     * never opened; it counts only third-party matches.
     */
    public Integer getWhiteListLength(){
        restoreWhiteList();
        return whiteListApps.size();
    }

    /**
     * True only when the usage-stats app-op is MODE_ALLOWED for this app's uid and package.
     */
    private boolean hasUsageStatsPermission() {
        Context context = getApplication().getBaseContext();
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = -1;
        // On API 21 and below the check is skipped and mode stays -1, so the method returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            mode = appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }


    /**
     * Marks every loaded app whose package name is in the stored "white" list as selected and
     * rebuilds selectedPackages from those matches; apps not in the list keep whatever selected
     * flag they already had.
     */
    private void restoreSelectedApps() {
        selectedPackages = new ArrayList<>();
        String selectValues =  PreferenceUtils.getString(MainActivity.this,"white");
        // The value is the string form of a stored list, like "[com.a, com.b]". Stripping brackets
        // and splitting on commas gives "com.a" and " com.b", with a leading space, which is why
        // the match below trims each entry.
        String[] split = selectValues.replace("[", "").replace("]","").split(",");
        List<String> values = Arrays.asList(split);
        System.out.println("*******************"+values);
        if (thirdPartyApps.toString().equals("")){}
        else {
            // Third-party matches are added before system ones, so selectedPackages is ordered by
            // list, not by the stored order; a name repeated in the stored list is added once per
            // repeat.
            for (AppInfo appInfo : thirdPartyApps) {
                for (String value : values) {
                    if (value.trim().equals(appInfo.packageName)) {
                        appInfo.selected = true;
                        selectedPackages.add(appInfo.packageName);
                    }
                }
            }
            for (AppInfo appInfo : systemApps) {
                for (String value : values) {
                    if (value.trim().equals(appInfo.packageName)) {
                        appInfo.selected = true;
                        selectedPackages.add(appInfo.packageName);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds whiteListApps from the stored "white" list, keeping the AppInfo objects themselves
     * so icons and labels come from the loaded list.
     */
    private void restoreWhiteList() {
        whiteListApps = new ArrayList<>();
        String selectValues =  PreferenceUtils.getString(MainActivity.this,"white");
        // Same parsing as restoreSelectedApps: entries keep the space after each comma, so each
        // is trimmed before it is matched.
        String[] split = selectValues.replace("[", "").replace("]","").split(",");
        List<String> values = Arrays.asList(split);
        System.out.println("*******************"+values);
        if (thirdPartyApps.toString().equals("")){}
        else {
            // Needs thirdPartyApps to be filled by loadInstalledApps first; an app installed after
            // that load is not matched until the list is rebuilt.
            for (AppInfo appInfo : thirdPartyApps) {
                for (String value : values) {
                    if (value.trim().equals(appInfo.packageName)) {
                        appInfo.selected = true;
                        whiteListApps.add(appInfo);
                    }
                }
            }
        }
    }

    /**
     * The argument is not read; the empty string goes back to Dart as the call's result.
     */
    public String stopScreenService(String res){
        stopService(new Intent(MainActivity.this, MyService.class));
        System.out.println("服务停止了");
        return "";
    }

    /**
     * Titles from Dart travel to MyService as "mainTitle" and "subTitle" extras; either may be
     * null when Dart did not send it.
     */
    public String startScreenService(String mainTitle,String subTitle) {
        System.out.println("服务执行了");
        Intent intent = new Intent(MainActivity.this, MyService.class);
        intent.putExtra("mainTitle", mainTitle);
        intent.putExtra("subTitle", subTitle);
        startService(intent);
        return "";
    }

    /**
     * Five sixths of the screen height using integer division, e.g. 1920 px gives 1920 - 320 =
     * 1600 and 2000 px gives 2000 - 333 = 1667.
     */
    protected int getSheetHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        return screenHeight - (screenHeight / 6);
    }

    /**
     * Builds the full picker: a list that starts on third-party apps, a switch that flips to
     * system apps, and a tap handler that toggles selection and saves it at once.
     */
    void showAppListSheet() {
        View sheetView = View.inflate(this, R.xml.total_white_list_bottom_sheet, null);
        appListView = sheetView.findViewById(R.id.list);
        shownApps = new ArrayList<>();
        // A copy of the references, not of the AppInfo objects, so toggling selected on a shown
        // item also changes the entry in thirdPartyApps.
        for (int i = 0; i <thirdPartyApps.size() ; i++) {
            shownApps.add(thirdPartyApps.get(i));
        }
        // Reset on every open because the new sheet's switch starts unchecked and shows
        // third-party apps.
        listMode = 0;

        appListAdapter = new CheckableAppAdapter(MainActivity.this, shownApps);
        appListView.setAdapter(appListAdapter);
        // shownApps holds the chosen source list in the same order, so position indexes straight
        // into thirdPartyApps or systemApps as listMode says.
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("点击了item");
                if (listMode == 0){
                    if (thirdPartyApps.get(position).selected) {
                        // remove drops only the first matching name, and the selected flag is
                        // cleared next so the row redraws unchecked.
                        selectedPackages.remove(thirdPartyApps.get(position).packageName);
                        thirdPartyApps.get(position).selected = false;
                        System.out.println("-------------------"+selectedPackages);
                    } else {
                        AppInfo appInfo = thirdPartyApps.get(position);
                        appInfo.selected = true;
                        selectedPackages.add(thirdPartyApps.get(position).packageName);
                        System.out.println("+++++++++++++++++++"+selectedPackages);
                    }
                }else {
                    if (systemApps.get(position).selected) {
                        selectedPackages.remove(systemApps.get(position).packageName);
                        systemApps.get(position).selected = false;
                        System.out.println("-------------------"+selectedPackages);
                    } else {
                        AppInfo appInfo = systemApps.get(position);
                        appInfo.selected = true;
                        selectedPackages.add(systemApps.get(position).packageName);
                        System.out.println("+++++++++++++++++++"+selectedPackages);
                    }
                }

                // Sends the count, not the names, e.g. 3 after a third app is ticked.
                selectionSink.success(selectedPackages.size());
                appListAdapter.notifyDataSetChanged();
                //保存数据
                PreferenceUtils.putPreference(MainActivity.this,"white",selectedPackages);
            }
        });

        systemLabel = sheetView.findViewById(R.id.threeText);
        thirdPartyLabel = sheetView.findViewById(R.id.systemText);
        systemLabel.setVisibility(View.GONE);
        thirdPartyLabel.setVisibility(View.VISIBLE);
        systemSwitch = sheetView.findViewById(R.id.mSwitch);
        // Swaps the contents of shownApps and sets listMode so later taps edit the matching source
        // list.
        systemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    shownApps.clear();
                    for (int i = 0; i < systemApps.size(); i++) {
                        shownApps.add(systemApps.get(i));
                    }
                    systemLabel.setVisibility(View.VISIBLE);
                    thirdPartyLabel.setVisibility(View.GONE);
                    listMode = 1;
                    System.out.println("系统"+"showAppList"+shownApps.size());
                } else {
                    systemLabel.setVisibility(View.GONE);
                    thirdPartyLabel.setVisibility(View.VISIBLE);
                    shownApps.clear();
                    for (int i = 0; i < thirdPartyApps.size(); i++) {
                        shownApps.add(thirdPartyApps.get(i));
                    }
                    listMode = 0;
                    System.out.println("第三方"+"showAppList"+shownApps.size());
                }
                // Needed because shownApps was changed in place and the adapter is not told
                // otherwise.
                appListAdapter.notifyDataSetChanged();
            }
        });
        appListDialog = new BottomSheetDialog(this);
        appListDialog.setContentView(sheetView);
        // Clears the default sheet background so the inflated layout's own background shows.
        appListDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        FrameLayout dialogSheet = appListDialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // When the sheet container is found, its height and peek height are both set to
        // getSheetHeight, e.g. 1600 px on a 1920 px screen, and it is asked to expand.
        if (dialogSheet != null) {
            CoordinatorLayout.LayoutParams coordLayoutParams = (CoordinatorLayout.LayoutParams) dialogSheet.getLayoutParams();
            coordLayoutParams.height = getSheetHeight();
            dialogSheet.setLayoutParams(coordLayoutParams);
            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(dialogSheet);
            sheetBehavior.setPeekHeight(getSheetHeight());
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // This state request on the behavior found from the content's parent comes after the
        // expanded request above and before show.
        BottomSheetBehavior.from((View) sheetView.getParent()).setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        appListDialog.show();

    }


    /**
     * Sorts every installed package into thirdPartyApps or systemApps by its FLAG_SYSTEM bit, then
     * adds packages from activities matching ACTION_MAIN with CATEGORY_DEFAULT that the first pass
     * did not list.
     */
    void loadInstalledApps() {
        thirdPartyApps = new ArrayList<>();
        systemApps = new ArrayList<>();
        // Both lists are replaced, so AppInfo objects and selected flags from an earlier load are
        // dropped.
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            AppInfo appInfo = new AppInfo();
            appInfo.label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            appInfo.packageName = packageInfo.packageName;
            appInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
            // A package whose flags include FLAG_SYSTEM goes to systemApps, and any other goes to
            // thirdPartyApps.
            boolean isThirdPartyApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            if (isThirdPartyApp) {
                thirdPartyApps.add(appInfo);
            } else {
                systemApps.add(appInfo);
            }
        }
        PackageManager pm = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT.
        List list = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // 排序
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
            AppInfo appInfo;
            String packageName = resolveInfo.activityInfo.packageName;
            ActivityInfo triggerActivity = resolveInfo.activityInfo;
            boolean isThirdPartyApp = (triggerActivity.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            boolean isFind = false;
            // Each candidate is checked by a linear scan of its own list, so a package is added at
            // most once per list, and the sorted order only applies to the entries appended here.
            if (isThirdPartyApp) {
                for (int i = 0; i < thirdPartyApps.size(); i++) {
                    if (thirdPartyApps.get(i).packageName.equals(packageName)) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    continue;
                }
                appInfo = new AppInfo();
                appInfo.label = resolveInfo.loadLabel(pm).toString();
                appInfo.packageName = packageName;
                appInfo.icon = (resolveInfo.activityInfo.applicationInfo.loadIcon(getPackageManager()));
                thirdPartyApps.add(appInfo);
            } else {
                for (int i = 0; i < systemApps.size(); i++) {
                    if (systemApps.get(i).packageName.equals(packageName)) {
                        isFind = true;
                        break;
                    }
                }
                if (isFind) {
                    continue;
                }
                appInfo = new AppInfo();
                appInfo.label = resolveInfo.loadLabel(pm).toString();
                appInfo.packageName = packageName;
                appInfo.icon = (resolveInfo.activityInfo.applicationInfo.loadIcon(getPackageManager()));
                systemApps.add(appInfo);
            }

        }

        for (AppInfo appInfo : thirdPartyApps){
            System.out.println("==============="+appInfo.label);
        }
        System.out.println("~~~~~~~~~~~~初始化白名单成功~~~~~~~~~~~~~" + " appList  " + thirdPartyApps.size() + "  systemAppList  " + systemApps.size());
    }



    /**
     * Shows the allow-list as a grid of apps; tapping one opens that app, and the settings button
     * either refuses with a toast or swaps to the full picker.
     */
    void showWhiteListSheet(String res) {
        final String canOpenSetting = res;
        View sheetView = View.inflate(this, R.xml.white_list_bottom_sheet, null);
        whiteListGrid = sheetView.findViewById(R.id.gview);
        AppListAdapter adapter = new AppListAdapter(MainActivity.this, whiteListApps);
        whiteListGrid.setAdapter(adapter);
        whiteListGrid.setOnItemClickListener(MainActivity.this);

        settingButton = sheetView.findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "false" blocks the settings; any other value opens the
                // full picker.
                if (canOpenSetting.equals("false")){
                    Toast.makeText(MainActivity.this.getBaseContext(),"正在专注时无法设置白名单哦!",Toast.LENGTH_LONG).show();
                } else {
                    System.out.println("//关掉上一个 打开下一个");
                    // The grid sheet is dismissed before the full picker is built, so only one
                    // sheet is open at a time.
                    whiteListDialog.dismiss();
                    showTotalWhiteTables("");
                }
            }
        });
        // The sheet setup matches showAppListSheet: transparent background, height and peek at
        // getSheetHeight, expanded and then a half-expanded request before show.
        whiteListDialog = new BottomSheetDialog(this);
        whiteListDialog.setContentView(sheetView);
        whiteListDialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        FrameLayout dialogSheet = whiteListDialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (dialogSheet != null) {
            CoordinatorLayout.LayoutParams coordLayoutParams = (CoordinatorLayout.LayoutParams) dialogSheet.getLayoutParams();
            coordLayoutParams.height = getSheetHeight();
            dialogSheet.setLayoutParams(coordLayoutParams);
            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(dialogSheet);
            sheetBehavior.setPeekHeight(getSheetHeight());
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        }

        BottomSheetBehavior.from((View) sheetView.getParent()).setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        whiteListDialog.show();
    }

    /**
     * Reloads both app lists, then returns a fixed name string to Dart.
     */
    public String initWhiteList() {
        loadInstalledApps();
        return "initWhiteList";
    }


    /**
     * Returns overlay permission first, then usage access, e.g. "true,false" when overlays are
     * allowed but usage access is not.
     */
    public String checkPermissions() {
        String canXFC = Settings.canDrawOverlays(this) ? "true" : "false";
        String canSYQX = hasUsageStatsPermission() ? "true" : "false";
        return canXFC + "," + canSYQX;
    }

    /**
     * Calls screenSink, which is only set once Dart listens on the screen channel.
     */
    @Override
    public void onScreenOn() {
        System.out.println("屏幕开着呢!");
        screenSink.success("screenOn");
    }

    /**
     * Opens the system usage-access settings screen and returns a one-space string.
     */
    public String openUsageAccessSettings(){
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return " ";
    }

    /**
     * Opens the system overlay-permission screen and returns a one-space string.
     */
    public String openOverlaySettings(){
        System.out.println("//开启悬浮窗");
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return " ";
    }

    /**
     * The argument is not read; it brings this app's launch activity to the front.
     */
    public String popupApp(String res) {
        System.out.println("自动弹出软件");
        // The launch intent returned by PackageManager carries FLAG_ACTIVITY_NEW_TASK, which a
        // start from the application context needs.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        getApplicationContext().startActivity(intent);
        return "";
    }

    /**
     * Reloads saved selections into the app lists before building the picker so its checkboxes
     * match the stored list.
     */
    public String showTotalWhiteTables(String res) {

        restoreSelectedApps();
        showAppListSheet();
        return "totalWhitetables";
    }

    /**
     * Order matters: the channels must exist before Dart calls them, and the app lists are filled
     * last so later allow-list calls have data to match.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Replaces the main thread's StrictMode policy with one that permits everything, so
            // disk and network work on this thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Its inline stream handler only stores the sink for selection counts; cancel leaves the
        // old sink in place.
        eventChannel = new EventChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_NAME);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                selectionSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
            }
        });
        screenChannel = new EventChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "longplan/screen");
        screenChannel.setStreamHandler(this);
        //创建MethodChannel对象
        methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),METHOD_CHANNEL_NAME);
        //监听事件
        methodChannel.setMethodCallHandler((methodCall, result) -> {
            dispatchMethodCall(methodCall,result);
        });
        // Fills thirdPartyApps and systemApps, which restoreSelectedApps, restoreWhiteList and
        // both sheets iterate.
        loadInstalledApps();
    }


    /**
     * Grid clicks from the allow-list sheet: the sheet closes, then the tapped app's launch intent
     * is started.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        whiteListDialog.dismiss();
        System.out.println("点击那个  跳到那个地方"+whiteListApps.get(position).packageName);
        Intent navigation = getPackageManager().getLaunchIntentForPackage(whiteListApps.get(position).packageName);
        // Packages with no launchable activity give a null intent, so nothing starts.
        if (navigation != null) startActivity(navigation);
    }


    /**
     * Listening on the screen channel stores the sink and registers a new ScreenReceiver each
     * time.
     */
    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        this.screenSink = eventSink;
        //注册监听屏幕开关状态广播
        screenReceiver = new ScreenReceiver(this);
        screenReceiver.startListening(this);
    }

    /**
     * Rebuilds whiteListApps from preferences before the grid adapter is made from it.
     */
    public String showWhiteTables(String res) {
        restoreWhiteList();
        showWhiteListSheet(res);
        return "whiteTables";
    }

    @Override
    public void onScreenOff() {
        System.out.println("屏幕关闭啦!");
        screenSink.success("screenOff");
    }

    /**
     * Starts SelectPicPopupWindow and returns a fixed name string to Dart.
     */
    public String openTransverseWindow(String res) {
        Intent intent = new Intent(this, SelectPicPopupWindow.class);
        startActivity(intent);
        return "whitetablesTransverse";
    }

    /**
     * Stops the receiver created by the latest onListen.
     */
    @Override
    public void onCancel(Object o) {
        screenReceiver.stopListening();
    }

    /**
     * Sends "userPresent" through the screen sink.
     */
    @Override
    public void onUserPresent() {
        System.out.println("onUserPresent!");
        screenSink.success("userPresent");
    }

    /**
     * Dart must use these same channel names; the screen channel name is written inline in
     * onCreate.
     */
    final static String EVENT_CHANNEL_NAME = "longplan/event";
    final static String METHOD_CHANNEL_NAME = "com.xiaowoniu.plan.MethodChannel";
}
