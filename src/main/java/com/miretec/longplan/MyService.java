/*
 * Runs as a service that checks every 3 seconds which app is in front. If that app is not on the
 * stored whitelist and is not one of the exempted system, settings, launcher or permission
 * packages, it shows a full-screen overlay with a 3-second countdown, then brings this app back to
 * the front. onStartCommand loads the overlay texts and the whitelist, then starts the timer. The
 * timer task runs off the main thread and only posts message 1 to the handler, which calls
 * showOverlay on the main thread. overlayShowing, overlayView and windowManager are shared by the
 * handler, the overlay button, the countdown and onDestroy, and each removal checks them first.
 * lastPackage carries one tick's recent-foreground package into the next tick's whitelist
 * decision.
 */
package com.miretec.longplan;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MyService extends Service {

    //private 关键字： 如果一个成员变量前面被加上了 private 关键字，
    //此变量便只能在当前类型（.class）中访问，在当前类型外部无法访问。
    private Timer timer;
    /**
     * Holds the countdown that startCountDown creates; stopCountDown cancels it and sets it to
     * null, so later calls do nothing.
     */
    private CountDownTimer countDownTimer;
    /**
     * Package names parsed from the stored "white" preference by stripping the brackets and
     * splitting on commas; entries may keep leading spaces, so every comparison trims them.
     */
    private List<String> whiteList;
    private Button returnButton;
    private View overlayView;
    private WindowManager windowManager;
    /**
     * Set true right after addView and false after each removeView; the handler reads it so a
     * second overlay is not stacked while one is up, and every removal path checks it first.
     */
    private boolean overlayShowing = false;
    /**
     * When true, showOverlay(false) adds the view back right after removing it; nothing in this
     * class sets it to false.
     */
    private boolean autoRestoreOverlay = true;

    // 悬浮窗文字内容
    private String overlayTitle = "当前正在进行专注";
    private String overlayMessage = "学霸模式下，请不要打开白名单以外的应用。";
    /**
     * Starts as this app's own package, so on the first tick a whitelisted top app whose
     * recent-foreground package matches it is allowed to stay (isLive becomes false).
     */
    private String lastPackage = "com.miretec.longplan";

    //创建接受后台结果消息的handleer
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        //执行结果
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                System.out.println("当前悬浮窗是否打开？？？" + overlayShowing);

                // The timer posts a message every 3 seconds while a blocked app is in front, so
                // this check keeps later messages from adding another view while the first is
                // still shown.
                if (!overlayShowing) {
                    showOverlay(false);
                }
            }
        }
    };

    /**
     * 将本应用切回前台
     */
    private void bringAppToFront() {
        ForegroundUtils.bringAppToFront(getApplicationContext());
    }

    /**
     * Runs on every start request, including repeated ones. It re-reads the whitelist each time,
     * while startMonitor ignores the call if a timer already exists, so timers are never stacked.
     * The intent is null-checked because the default return value lets the system restart the
     * service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        System.out.println("服务执行了");
        // Titles that the intent carries replace the shown ones; a restart without them keeps them.
        if (intent != null && intent.getStringExtra("mainTitle") != null) overlayTitle = intent.getStringExtra("mainTitle");
        if (intent != null && intent.getStringExtra("subTitle") != null) overlayMessage = intent.getStringExtra("subTitle");
        // 得到白名单
        whiteList = Arrays.asList(PreferenceUtils.getString(getBaseContext(), "white")
                .replace("[", "")
                .replace("]", "")
                .split(","));

        startMonitor();//启动监控
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        // Cancelling stops future runs of the task; setting the field to null lets a later
        // startMonitor create a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 停止倒计时
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * @Description: API >= 21 时通过系统统计的 UsageStats 获取最近使用的应用包名，
     * 否则通过 getRunningTasks 获取栈顶应用包名
     */
    private String getUsageForegroundPackage() {

        // Returns the package whose UsageStats have the greatest last-used time in the window, or
        // an empty string when the query gives nothing, for instance before usage access is
        // granted.
        String currentApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // 1000 * 1000 ms is 1,000,000 ms, about 16 minutes 40 seconds before now.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // Keyed by last-used time, so two entries with the same timestamp keep only
                    // the one put later.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    // lastKey is the largest timestamp, which is the most recently used app.
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            // getRunningTasks(1) returns at most one task, the one on top.
            currentApp = tasks.get(0).topActivity.getPackageName();
        }

        return currentApp;
    }

    /**
     * @Description: 兼容Android 5.0 以下版本
     */
    private String getTopActivityPackage() {

        // Used by the timer's branch for API 21 and below to read the top activity's package.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);

        return runningTaskInfos.get(0).topActivity.getPackageName();
    }

    /**
     * 按系统版本获取最近一次切到前台的应用包名，获取失败时返回空字符串
     */
    public static String getRecentForegroundPackage(Context context) {
        String recentPkg = "";

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // Below API 21, the top running task's package is used.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                recentPkg = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
            }
            else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 exactly, it takes the process name of the first process with
                // foreground importance; it stays empty if none has it.
                List<ActivityManager.RunningAppProcessInfo> appProcess = activityManager.getRunningAppProcesses();
                if (appProcess.size() == 0) {
                    return recentPkg;
                }
                for (ActivityManager.RunningAppProcessInfo processInfo : appProcess) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        recentPkg = processInfo.processName;
                        break;
                    }
                }
            }
            else if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On API 22 and above, it scans usage events from the last 5 * 60 * 1000 = 300,000
                // ms.
                long endTime = System.currentTimeMillis();
                long beginTime = endTime - 5 * 60 * 1000;

                UsageStatsManager usageManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageManager == null){
                    return recentPkg;
                }
                UsageEvents usageEvents = usageManager.queryEvents(beginTime, endTime);
                if (usageEvents == null){
                    return recentPkg;
                }
                // getNextEvent fills the given object in place. So after an event is kept as
                // lastEvent, a fresh object is made; otherwise later non-foreground events would
                // overwrite the kept one.
                UsageEvents.Event event = new UsageEvents.Event();
                UsageEvents.Event lastEvent = null;

                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastEvent = event;
                        event = new UsageEvents.Event();
                    }
                }
                // lastEvent stays null when no MOVE_TO_FOREGROUND event fell in the window, and
                // the result is then an empty string.
                if (lastEvent != null) {
                    recentPkg = lastEvent.getPackageName();
                }
            }
        } catch (Exception ex) {
            // Any exception from the system services gives an empty result instead of stopping the
            // caller's timer task.
            recentPkg = "";
        }

        return recentPkg;
    }

    private void startMonitor() {
        // The null check means repeated onStartCommand calls reuse the running timer.
        if (timer == null) {
            timer = new Timer();
            // The first run comes at once (delay 0), then one every 3000 ms at a fixed rate, on
            // the Timer's own background thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    /*
                     * 任务内容
                     * */

                    int version = Build.VERSION.SDK_INT;


                    //如果安卓版本是5.1以上  得到活动程序
                    String topPackage = "", previousPackage;
                    Message msg;
                    // 5.1以上
                    boolean isLive = true;//标识 标识是不是因为处于白名单内，置顶应用还保持开启着？
                    // Above API 21 it uses usage statistics; API 21 and below fall to the
                    // getRunningTasks branch.
                    if (version > Build.VERSION_CODES.LOLLIPOP) {

                        // 检查是否有查看权限
                        if (!hasUsageStatsPermission()) {
                            // 没有权限时打开“有权查看使用情况的应用”设置页面
                            try {
                                // Without usage access, every tick opens the usage-access settings
                                // page again. The return skips the rest of the tick, including the
                                // lastPackage update; that update also needs the return, because
                                // this path never assigns previousPackage.
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                            return;
                        } else {
                            // topPackage comes from the latest last-used time, and previousPackage
                            // from the latest MOVE_TO_FOREGROUND event in the last 5 minutes. The
                            // two can differ.
                            topPackage = getUsageForegroundPackage();
                            previousPackage = getRecentForegroundPackage(getApplicationContext());
                            System.out.println("上一次的包名 " + previousPackage);
                            System.out.println("顶层app= " + topPackage);

                            // isLive stays true unless topPackage is on the whitelist and one of
                            // the conditions below clears it.
                            for (int i = 0; i < whiteList.size(); i++) {
                                if (topPackage.equals(whiteList.get(i).trim())) {
                                    System.out.println("白名单里包含当前栈顶包应用 ");
                                    //如果上一次窗口包名是一个包含健康的类型  判断上一次包名与当前包名是否不同
                                    if (previousPackage.equals(topPackage) || previousPackage.contains("health")) {
                                        System.out.println("上上次的包名 是!:::::::::::" + lastPackage);
                                        // 置顶应用是否发生过变化？ 一种 是白名単-》非白名单（启动） 一种是白名単 -》 白名単（启动） 一种 是白名単 -》 白名単（不启动）
                                        if (lastPackage.equals(topPackage) || lastPackage.equals("com.miretec.longplan")
                                                || lastPackage.equals("com.android.permissioncontroller")
                                                || lastPackage.equals("android")
                                                || topPackage.contains("health")
                                                || topPackage.toLowerCase().contains("android.launcher")
                                                || topPackage.toLowerCase().contains("securitycenter")) {
                                            isLive = false;//处于白名单的应用以不启动可以保持开启
                                        }
                                    }
                                    else {
                                        System.out.println("没毛病 他没有切出去!!! " + topPackage);
                                        isLive = false;//处于白名单的应用以不启动可以保持开启
                                    }
                                    // Stops at the first whitelist entry that matches.
                                    break;
                                }
                            }
                            //应用在黑名单（非白名单）
                            if (
                                    !(topPackage.toLowerCase().equals("android")
                                            || topPackage.contains("health")
                                            || topPackage.toLowerCase().equals("com.android.permissioncontroller")
                                            || topPackage.toLowerCase().startsWith("com.android.")
                                            || topPackage.toLowerCase().startsWith("com.google.android.")
                                            || topPackage.toLowerCase().contains("permission")
                                            || topPackage.toLowerCase().startsWith("com.android.settings")
                                            || topPackage.toLowerCase().contains("android.launcher")
                                            || topPackage.toLowerCase().contains("securitycenter")
                                            || topPackage.toLowerCase().startsWith("com.android.settings.settings")
                                    ) && isLive
                            ) {
                                //当前处于非白名单应用内，但是不是飞鱼计划
                                if (!topPackage.equals("com.miretec.longplan")) {
                                    // Reached only when topPackage matches none of the exempted
                                    // names or prefixes and isLive is still true. Any package
                                    // other than this app posts message 1 directly.
                                    msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                } else {
                                    // When this app is on top itself, above API 28 it posts only
                                    // if isAppInBackground finds its process without foreground
                                    // importance.
                                    if (version > Build.VERSION_CODES.P){
                                        if(isAppInBackground(getApplicationContext(), "com.miretec.longplan")){
                                            System.out.println("飞鱼长计划 在后台!!!");
                                            msg = new Message();
                                            msg.what = 1;
                                            handler.sendMessage(msg);
                                        }
                                    }else{
                                        System.out.println("顶层检测有问题  看看上一次的包名和顶层app的包名是不是都是"+previousPackage.equals("com.miretec.longplan"));
                                        // On API 22 to 28 it also requires that the
                                        // recent-foreground package is not this app before
                                        // checking its process importance.
                                        if (!previousPackage.equals("com.miretec.longplan")){
                                            if(isAppInBackground(getApplicationContext(), "com.miretec.longplan")){
                                                System.out.println("飞鱼长计划 在后台!!!");
                                                msg = new Message();
                                                msg.what = 1;
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    } else {
                        // For API 21 and below, the top task gives topPackage. The rules follow
                        // the branch above, except that a "health" previous package does not take
                        // the lastPackage path.
                        topPackage = getTopActivityPackage();
                        Log.e("TopAppService", "顶层app=" + topPackage);
                        previousPackage = getRecentForegroundPackage(getApplicationContext());
                        System.out.println("上一次的包名 " + previousPackage);
                        System.out.println("顶层app= " + topPackage);
                        // Same role as isLive: true means the top app may be blocked.
                        boolean isLive5 = true;
                        for (int i = 0; i < whiteList.size(); i++) {
                            if (topPackage.equals(whiteList.get(i).trim())) {
                                System.out.println("白名单里包含当前栈顶包应用 ");
                                // Matching previous and top packages go on to the lastPackage
                                // test; a differing previous package clears isLive5 directly.
                                if (previousPackage.equals(topPackage)){
                                    System.out.println("上上次的包名 是!:::::::::::" + lastPackage);
                                    // 置顶应用是否发生过变化？ 一种 是白名単-》非白名单（启动） 一种是白名単 -》 白名単（启动） 一种 是白名単 -》 白名単（不启动）
                                    if (lastPackage.equals(topPackage) || lastPackage.equals("com.miretec.longplan")
                                            || lastPackage.equals("com.android.permissioncontroller")
                                            || lastPackage.equals("android")
                                            || topPackage.contains("health")
                                            || topPackage.toLowerCase().contains("android.launcher")
                                            || topPackage.toLowerCase().contains("securitycenter")
                                    ){
                                        isLive5 = false;
                                    }
                                }else{

                                    System.out.println("没毛病 他没有切出去!!! " + topPackage);
                                    isLive5 = false;
                                }
                                break;
                            }
                        }
                        // 这个应用不在用户白名单
                        if (
                                !(topPackage.toLowerCase().equals("android")
                                        || topPackage.contains("health")
                                        || topPackage.toLowerCase().equals("com.android.permissioncontroller")
                                        || topPackage.toLowerCase().startsWith("com.android.")
                                        || topPackage.toLowerCase().startsWith("com.google.android.")
                                        || topPackage.toLowerCase().contains("permission")
                                        || topPackage.toLowerCase().startsWith("com.android.settings")
                                        || topPackage.toLowerCase().startsWith("com.android.settings.settings")
                                        || topPackage.toLowerCase().contains("android.launcher")
                                        || topPackage.toLowerCase().contains("securitycenter")
                                ) && isLive5
                        ) {
                            // Non-exempt apps other than this one always post; for this app it
                            // posts only when its own process is not foreground.
                            if (!topPackage.equals("com.miretec.longplan")) {
                                msg = new Message();
                                msg.what = 1;
                                handler.sendMessage(msg);
                            } else {
                                if(isAppInBackground(getApplicationContext(), "com.miretec.longplan")){
                                    System.out.println("飞鱼长计划 在后台!!!");
                                    msg = new Message();
                                    msg.what = 1;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                    //lastPackage 总是=上一次的包名=要对比的包名
                    lastPackage = previousPackage;
                }

            }, 0, 3000); // 1s = 1000ms
        }
    }

    /**
     * 判断应用是否处于后台
     * @param context 一个context
     * @param packageName 要判断应用的包名
     * @return boolean
     */
    public static   boolean isAppInBackground(Context context, String packageName) {
        // Returns true only when a process whose name equals packageName is found with an
        // importance other than IMPORTANCE_FOREGROUND. A null list or no matching process returns
        // false, so an app that is not running does not count as background.
        System.out.println("我来执行 此方法啦isBackground");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) return false;

        for (ActivityManager.RunningAppProcessInfo process : processInfos) {
            System.out.println(process.processName);
            // The first process with a matching name decides the result; later ones are not
            // checked.
            if (process.processName.equals(packageName)) {
                Log.i(packageName, "此appimportace =" + process.importance);
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.e("TAG", "处于前台" + process.processName);
                    return false;
                } else {
                    Log.e("TAG", "处于后台" + process.processName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有查看UsageStats 的权限
     */
    private boolean hasUsageStatsPermission() {
        // mode stays -1 on API 21 and below, so the result there is false; the timer calls this
        // only above API 21.
        Context context = getApplication().getBaseContext();
        AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = -1;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
            // return false.
            mode = aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        }
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * 显示悬浮窗的方法
     *
     * @param dismiss 为 true 时显示后立即移除悬浮窗
     */
    private void showOverlay(boolean dismiss) {
        // Below API 23 nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final WindowManager.LayoutParams layoutParams;
            // Without overlay permission it opens the settings page and leaves overlayShowing
            // false, so each later message opens that page again until the permission is granted.
            if (!Settings.canDrawOverlays(this)) {
                Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } else {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Each call inflates a new view and stores it in overlayView, which the button,
                // the countdown and onDestroy later remove.
                overlayView = LayoutInflater.from(MyService.this).inflate(R.xml.window_layout, null);
                final TextView textView = overlayView.findViewById(R.id.window_text);
                // 更新标题和消息
                TextView mainTitle = overlayView.findViewById(R.id.main_title);
                mainTitle.setText(overlayTitle);
                TextView subTitle = overlayView.findViewById(R.id.sub_title);
                subTitle.setText(overlayMessage);
                layoutParams = new WindowManager.LayoutParams();
                // Only FLAG_LAYOUT_IN_SCREEN is set, without FLAG_NOT_FOCUSABLE, so the overlay
                // window can take input focus.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

                // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY for such windows;
                // TYPE_PHONE is used on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                windowManager.addView(overlayView, layoutParams);
                overlayShowing = true;

                returnButton = overlayView.findViewById(R.id.return_button);
                returnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("！！！关闭计时器  返回引用！！！！");
                        // The check keeps removeView from running on a view that the countdown or
                        // onDestroy has already removed.
                        if (overlayShowing && windowManager != null && overlayView != null) {
                            windowManager.removeView(overlayView);
                            overlayShowing = false;
                            bringAppToFront();
                        }
                        stopCountDown();
                    }
                });

                // overlayShowing was just set true, so the countdown always starts here.
                if (overlayShowing) {
                    startCountDown(windowManager, overlayView, textView);
                }
                if (dismiss) {
                    System.out.println("-----------------" + dismiss);
                    windowManager.removeView(overlayView);
                    overlayShowing = false;
                } else {
                    System.out.println("--12131313-" + dismiss);
                    // With dismiss false the view is removed and, while autoRestoreOverlay is true,
                    // added back at once. It ends up showing. With dismiss true it is gone
                    // immediately.
                    windowManager.removeView(overlayView);
                    overlayShowing = false;
                    if (autoRestoreOverlay) {
                        windowManager.addView(overlayView, layoutParams);
                        overlayShowing = true;
                    }
                }


            }
        }
    }

    /**
     * 启动倒计时
     *
     * @param windowManager
     * @param overlayView
     * @param textView
     */
    private void startCountDown(final WindowManager windowManager, final View overlayView, final TextView textView) {

        // Runs for 3000 ms with 1000 ms ticks. i starts at 4 and each tick decrements before
        // displaying, so the first tick shows 3, then 2 and 1.
        countDownTimer = new CountDownTimer(3000, 1000) {
            // 每秒更新一次
            int i = 3 + 1;

            // 3000毫秒后执行一下代码，可以在handler发送msg而后在handlerMessage中执行代码，也可以在这里执行
            @Override
            public void onFinish() {
                System.out.println("！！！倒计时执行完啦！！！！");
                // If the button has not already removed the overlay, this removes it and brings
                // this app forward; otherwise it only clears the timer.
                if (overlayShowing && windowManager != null && overlayView != null) {
                    windowManager.removeView(overlayView);
                    overlayShowing = false;
                    System.out.println("我要回去的包名！"+getApplicationContext().getPackageName());
                    bringAppToFront();
                }
                stopCountDown();
            }

            // 每个1秒执行一次  countDownInterval  毫秒后执行一次
            // 循环3次
            @Override
            public void onTick(long millisUntilFinished) {
                i--;
                textView.setText(i + " ");
                // Once the overlay is gone, for example after the button is tapped, the countdown
                // cancels itself.
                if (!overlayShowing){
                    stopCountDown();
                }
            }
        }.start(); // .start() 立即执行倒计时
    }

    /**
     * Returning null means the service cannot be bound; it runs only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * 服务创建时启动前台服务并显示通知
     */
    @Override
    public void onCreate() {
        // On API 26 and above it creates a low-importance channel "InitService" and calls
        // startForeground with id 1, which a service launched through startForegroundService must
        // do soon after it starts. Below API 26 it posts no foreground notification.
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 创建通知渠道并启动前台服务
            String CHANNEL_ID = "InitService";
            String CHANNEL_NAME = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            Notification notification = builder.build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and countdown first stops further ticks from posting overlay
        // messages during teardown.
        stopTimer();
        stopCountDown();
        /**
         *  重启标志为 needRestart 时移除悬浮窗并重新启动服务，
         *  否则如果现在处于悬浮窗状态的话 取消悬浮窗显示重置悬浮窗状态
         *
         * */
        if (PreferenceUtils.getString(getBaseContext(), "needRestart").equals("needRestart")) {
            // When the stored "needRestart" flag equals "needRestart", this removes the overlay
            // and asks for the service to start again. On API 26 and above the restart uses
            // startForegroundService, relying on onCreate to call startForeground.
            if (overlayShowing && windowManager != null && overlayView != null) windowManager.removeView(overlayView);
            Intent intent = new Intent(this, MyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            // Otherwise, a showing overlay is removed, the flag is reset and this app is brought
            // to the front.
            if (overlayShowing && windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayShowing = false;
                bringAppToFront();
            }

            stopCountDown();
        }

        Log.d("ContentValues", "onDestroy() executed");
        super.onDestroy();
    }
}
