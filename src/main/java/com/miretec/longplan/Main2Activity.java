/*
 * Shows the installed non-system apps in a list, checks the ones named in the "white" preference,
 * and lets taps toggle them. onCreate gathers the apps, then both collect methods read the stored
 * string and set the selected flag on each matching item. Each tap flips one item, updates
 * selectedPackages and writes the whole list back under "white".
 */
package com.miretec.longplan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main2Activity extends FlutterActivity {

  private ListView appList;
  private List<AppInfo> apps;
  private List<AppInfo> selectedApps;
  /**
   * Package names of the currently checked rows; this is the value saved under "white" after every
   * tap.
   */
  private ArrayList<String> selectedPackages;

  /**
   * 为白名单进行选中
   */
  private void collectWhitePackages() {
    // The stored text is read as a bracketed comma list: "[com.a, com.b]" becomes "com.a" and "
    // com.b", which trim then turns into exact package names.
    String whiteValue = PreferenceUtils.getString(this, "white").replace("[", "").replace("]", "");
    List<String> whiteList = Arrays.asList(whiteValue.split(","));
    System.out.println("*******************"+whiteList);
    if (apps.toString().equals("")) {
      return;
    } else {
      for (AppInfo info : apps) {
        for (String t : whiteList) {
          // The entry is trimmed, so one with a leading space still matches.
          if ( t.trim().equals(info.packageName) ) {
            info.selected = true;
            selectedPackages.add(info.packageName);
            System.out.println("1111111111111111");
          }
        }
      }
    }
  }

  private void collectWhiteApps() {

    String whiteValue = PreferenceUtils.getString(this, "white").replace("[", "").replace("]", "");
    List<String> whiteList = Arrays.asList(whiteValue.split(","));
    System.out.println("*******************"+whiteList);
    if (apps.toString().equals("")) {
      return;
    } else {
      for (AppInfo info : apps) {
        for (String t : whiteList) {
          if ( t.trim().equals(info.packageName) ) {
            info.selected = true;
            // Collects the AppInfo objects instead of names; the selected flag was already set by
            // the previous call.
            selectedApps.add(info);
          }
        }
      }
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.xml.alert_dialog);

    appList = findViewById(R.id.list);
    apps = new ArrayList<>();
    selectedApps = new ArrayList<>();
    // Flag 0 asks for basic package info only; label and icon come from applicationInfo.
    List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
    for (int i = 0; i < packages.size(); i++) {
      PackageInfo packageInfo = packages.get(i);
      AppInfo tmpInfo = new AppInfo();
      tmpInfo.label = packageInfo.applicationInfo.loadLabel(getPackageManager()
        ).toString();
      tmpInfo.packageName = packageInfo.packageName;
      tmpInfo.icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
      //Only display the non-system app info
      if ((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM) == 0) {
        apps.add(tmpInfo);
      }
    }

    // Created after apps is filled and before collectWhitePackages appends to it.
    selectedPackages = new ArrayList<>();
    collectWhitePackages();
    collectWhiteApps();

    // The adapter gets the same apps list object that the click handler changes in place.
    final CheckableAppAdapter adapter = new CheckableAppAdapter(this, apps);

    appList.setAdapter(adapter);
    appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("点击了item");
        // An unchecked row becomes checked and its package is appended; a checked row becomes
        // unchecked and the first occurrence of its package is removed.
        if (!apps.get(position).selected) {
          apps.get(position).selected = true;
          selectedPackages.add(apps.get(position).packageName);
          System.out.println("+++++++++++++++++++" + selectedPackages);
        } else {
          selectedPackages.remove(apps.get(position).packageName);
          apps.get(position).selected = false;
          System.out.println("-------------------" + selectedPackages);
        }
        adapter.notifyDataSetChanged();
        PreferenceUtils.putPreference(Main2Activity.this, "white", selectedPackages);
      }
    });
  }


}
