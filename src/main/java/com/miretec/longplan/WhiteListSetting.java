/*
 * Activity where the user marks installed apps as whitelisted. onCreate must call
 * loadInstalledApps first, because loadWhiteList marks entries in the two lists it fills, and
 * initListView then reads both lists and whiteList. A switch swaps the rows between user and
 * system apps by refilling shownApps in place, which the adapter holds by reference. Each tap on a
 * row toggles that app's selected flag, updates whiteList and saves the whole list's text form
 * under "white", which loadWhiteList parses back on the next start.
 */
package com.miretec.longplan;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhiteListSetting extends Activity
{
	private List<AppInfo> allApps;   //用户应用(非系统应用)
	/**
	 * Package names currently whitelisted, rebuilt from storage at start and changed by row taps.
	 */
	private ArrayList<String> whiteList;
	private List<AppInfo> systemApps;  //系统应用 
	/**
	 * The very list the adapter shows; it is cleared and refilled, never replaced, so the adapter
	 * sees each change.
	 */
	private List<AppInfo> shownApps;   //列表显示应用
	private Switch appSwitch;  //切换系统与用户应用
	private ListView listView;  //显示application
	private TextView systemLabel;
	private TextView thirdPartyLabel;
	private CheckableAppAdapter adapter;
	void initListView()
	{
		listView = findViewById(R.id.list1);
		
		//show appList表示当前列表要显示的应用
	    shownApps = new ArrayList<AppInfo>();
		// The rows start with user apps.
		for (int i = 0; i < allApps.size(); i++)
		{
			shownApps.add(allApps.get(i));
		}
	    System.out.println("showAppList.size()" + shownApps.size());
	    //初始化白名单,在CheckableAppAdapter中要设置checkbox
		adapter = new CheckableAppAdapter(WhiteListSetting.this,
				shownApps);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				System.out.println("点击了item");
				//点击监听
			    //判断点击项是否在白名单，不在则添加，否则删除
				if(!shownApps.get(position).selected){
					shownApps.get(position).selected = true;
					whiteList.add(shownApps.get(position).packageName);
					System.out.println("+++++++++++++++++++" + whiteList);
				}else{
					whiteList.remove(shownApps.get(position).packageName);
					shownApps.get(position).selected = false;
					System.out.println("-------------------"+ whiteList);
				}
				//触发适配器进行刷新
				adapter.notifyDataSetChanged();
				// A list is not a handled type, so it is saved as its toString text, e.g. "[a.b,
				// c.d]", in the form loadWhiteList strips and splits.
				PreferenceUtils.putPreference(WhiteListSetting.this, "white", whiteList);
			}
		});
		systemLabel = findViewById(R.id.threeText1);
		thirdPartyLabel = findViewById(R.id.systemText1);
		// Label visibility starts to match the user-app rows loaded above.
		systemLabel.setVisibility(View.GONE);
		thirdPartyLabel.setVisibility(View.VISIBLE);
		appSwitch = findViewById(R.id.mSwitch1);
		appSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							systemLabel.setVisibility(View.VISIBLE);
							thirdPartyLabel.setVisibility(View.GONE);
							// Refilled in place because the adapter holds this exact list object.
							shownApps.clear();
							for (int i = 0; i < systemApps.size(); i++)
							{
								shownApps.add(systemApps.get(i));
							}
							System.out.println("showAppList" + shownApps.size());
						}
						else
						{
							systemLabel.setVisibility(View.GONE);
							thirdPartyLabel.setVisibility(View.VISIBLE);
							shownApps.clear();
							for (int i = 0; i < allApps.size(); i++)
							{
								shownApps.add(allApps.get(i));
							}
						}
						//触发适配器进行刷新
						adapter.notifyDataSetChanged();
					}
				});
	}
	
	//初始化白名单
	private void loadWhiteList()
	{
		whiteList = new ArrayList<String>();
		// With nothing saved, the fallback text comes back; it matches no package name, so nothing
		// is marked.
		String str = PreferenceUtils.getString(this,
				"white");
		// Splitting "[a.b, c.d]" this way gives "a.b" and " c.d". Matching below trims each entry,
		// so the leading space does not matter.
		str = str.replace("[", "").replace("]", ""); // 去掉所有的"["和"]"
        //数组转列表
		List<String> array = Arrays.asList(str.split(","));
		System.out.println("*******************"+ array);
		
		if(allApps.toString().equals("")){
			return;
		}
		// Checks each app against each saved entry; a match marks the app and adds it again to
		// whiteList, so saved names that match no installed app are dropped from the list saved
		// next.
		for (AppInfo app : allApps)
		{
			for (String s : array)
			{
				if (s.trim().equals(app.packageName))
				{
					app.selected = true;
					whiteList.add(app.packageName);
				}
			}
		}
		for (AppInfo app : systemApps)
		{
			for (String s : array)
			{
				if (s.trim().equals(app.packageName))
				{
					app.selected = true;
					whiteList.add(app.packageName);
				}
			}
		}

	}
	/*
	 * 将所有应用程序初始化到两个列表中
	 */
	void loadInstalledApps()
	{
		allApps = new ArrayList<AppInfo>();
		systemApps = new ArrayList<AppInfo>();
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++)
		{
			PackageInfo packageInfo = packages.get(i);
			AppInfo tmpInfo = new AppInfo();
			// Label and icon are loaded once here for every package, so building the screen costs
			// time in proportion to the number of installed packages.
			tmpInfo.label = packageInfo.applicationInfo.loadLabel(
					getPackageManager()).toString();
			tmpInfo.packageName = packageInfo.packageName;
			tmpInfo.icon = packageInfo.applicationInfo
					.loadIcon(getPackageManager());
			//按FLAG_SYSTEM把系统应用与用户应用分开
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
				allApps.add(tmpInfo);
			else
				systemApps.add(tmpInfo);
		}
		System.out.println("初始化白名单成功!!!!!! "+ " appList  " + allApps.size() + "  systemAppList  " + systemApps.size());
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.xml.alert_dialog_setting);

		// Order matters: the app lists must exist before the whitelist marks them, and both before
		// the list view is built.
		loadInstalledApps();
		loadWhiteList();
		initListView();
	}
	
	@Override
	//触屏事件
	public boolean onTouchEvent(MotionEvent event)
	{
		//点击屏幕的任意部分时，关闭窗口
		finish();
		// Returning true marks the event as handled; any touch that no child view consumes reaches
		// here and closes the screen.
		return true;
	}
}
