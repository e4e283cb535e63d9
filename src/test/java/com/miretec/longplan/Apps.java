/*
 * Test helpers that prepare the device under Robolectric. install adds a package with a launcher
 * activity, and usageAccess sets this app's usage stats mode. installWithWhiteList builds the
 * shared starting state of two user apps and one system app. packages and white read back what the
 * screens show and what was saved.
 */
package com.miretec.longplan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Adapter;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Other apps on the device, installed through Robolectric's package manager. */
final class Apps {
    static final String USER_A = "com.user.a";
    static final String USER_B = "com.user.b";
    static final String SYSTEM = "com.vendor.system";

    /** Installs two launchable user apps and one system app; the first two are whitelisted. */
    static void installWithWhiteList() {
        // SYSTEM is saved in white too, so tests can check that a whitelisted system app neither
        // counts nor shows among the whitelisted user apps.
        install(USER_A, false);
        install(USER_B, false);
        install(SYSTEM, true);
        PreferenceUtils.putPreference(RuntimeEnvironment.getApplication(), "white",
                new ArrayList<>(Arrays.asList(USER_A, SYSTEM)));
    }

    static void install(String packageName, boolean system) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Tests rely on this flag to find the package in the system list rather than the user
        // list.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(pm).installPackage(info);
        // A MAIN/LAUNCHER activity lets the package's launch intent resolve; one test removes it
        // and expects a tap to start nothing.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    static void usageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is stored for OPSTR_GET_USAGE_STATS under this app's uid and package:
        // MODE_ALLOWED grants access and MODE_IGNORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    static List<String> packages(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item must be an AppInfo, or the cast throws.
            names.add(((AppInfo) adapter.getItem(i)).packageName);
        }
        return names;
    }

    static String white() {
        // This is the raw saved string, so contains checks on it are substring matches.
        return PreferenceUtils.getString(RuntimeEnvironment.getApplication(), "white");
    }
}
