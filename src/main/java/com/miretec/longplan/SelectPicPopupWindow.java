/*
 * Activity that lists the user's whitelisted apps in a grid and launches the one tapped. onCreate
 * must call loadInstalledApps before loadWhiteListApps, because the latter walks allApps;
 * initViews then binds whiteListApps to the grid, and onItemClick looks up the same list by
 * position. The setting button opens WhiteListSetting, and an unhandled touch closes the activity.
 */
package com.miretec.longplan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectPicPopupWindow extends Activity implements AdapterView.OnItemClickListener {
    private GridView appGrid;
    private List<AppInfo> allApps;
    private List<AppInfo> whiteListApps;
    private List<AppInfo> systemApps;
    private TextView settingButton;


    private void loadWhiteListApps() {
        whiteListApps = new ArrayList<>();
        String whiteListStr = PreferenceUtils.getString(this, "white");
        // Parses the stored "white" preference the same way the monitoring service does: brackets
        // stripped, then split on commas.
        List<String> whiteList = Arrays.asList(whiteListStr
                .replace("[", "")
                .replace("]", "")
                .split(","));
        System.out.println("*******************" + whiteList);
        if (!allApps.toString().equals("")) {
            for (AppInfo appInfo : allApps) {
                // 白名单中包含该应用包名时标记为选中并添加
                for (String whiteApp : whiteList) {
                    // Trimmed, so stored entries with leading spaces still match.
                    if (whiteApp.trim().equals(appInfo.packageName)) {
                        appInfo.selected = true;
                        // An app is added once for each whitelist entry that matches it, so a
                        // duplicated entry shows the app twice.
                        whiteListApps.add(appInfo);
                    }
                }
            }
        }
    }


    /**
     * get all installed apps.
     * <p>
     * 获取已安装Apps列表
     */
    void loadInstalledApps() {
        // 初始化列表
        allApps = new ArrayList<>();
        systemApps = new ArrayList<>();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            AppInfo tmpInfo = new AppInfo();
            tmpInfo.label = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
            tmpInfo.packageName = packageInfo.packageName;
            tmpInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());

            // 判断是否是非系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Only apps without FLAG_SYSTEM go into allApps, so whitelisted system apps never
                // appear in the grid.
                allApps.add(tmpInfo);
            } else {
                systemApps.add(tmpInfo);
            }

        }
        System.out.println("初始化白名单成功!!!!!! appList  " + allApps.size() + "  systemAppList  " + systemApps.size());
    }

    void initViews() {
        appGrid = findViewById(R.id.gview1);

        // The adapter shows whiteListApps, so grid positions line up with the indices used in
        // onItemClick.
        AppListAdapter adapter = new AppListAdapter(this, whiteListApps);
        appGrid.setAdapter(adapter);
        appGrid.setOnItemClickListener(this);

        // 设置白名单

        settingButton = findViewById(R.id.settingButton1);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectPicPopupWindow.this, WhiteListSetting.class));
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.xml.alert_dialog);
        loadInstalledApps();
        loadWhiteListApps();
        initViews();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //获取被选中的应用包名
        System.out.println("点击那个  跳到那个地方" + whiteListApps.get(position).packageName);
        PackageManager packageManager = getPackageManager();
        // getLaunchIntentForPackage gives null for a package with no launchable activity; a tap on
        // it then does nothing.
        Intent launch = packageManager.getLaunchIntentForPackage(whiteListApps.get(position).packageName);
        if (launch != null) startActivity(launch);
    }

    // 触摸弹窗外部自动销毁
    public boolean onTouchEvent(MotionEvent event) {

        finish();
        return true;
    }
}
