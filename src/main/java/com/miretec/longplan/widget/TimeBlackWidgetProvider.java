/*
 * Draws a black clock widget with weekday, hour, minute, two-digit seconds and date, and keeps it
 * ticking in two ways. Each onUpdate fully redraws every instance it is given. It then arms a
 * one-second repeating alarm whose broadcast comes back through onReceive and the base class into
 * onUpdate. Creating the first instance starts TimeService, which separately pushes hour and
 * minute every second, and removing the last instance stops it.
 */
package com.miretec.longplan.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.miretec.longplan.R;
import com.miretec.longplan.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

public class TimeBlackWidgetProvider extends AppWidgetProvider {
    private static Handler handler = new Handler();
    Timer mTimer = new Timer();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            System.out.print("我收到广播事件啦");
        }
        // The base class turns update broadcasts, including the alarm's, into onUpdate calls using
        // the ids in the intent extra, so this call must stay.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WIDGET","TimeWhiteWidgetProvider onUpdate");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_time_black);
        Calendar calendar;
        String secondTens, secondUnits;
        calendar = Calendar.getInstance();
        secondUnits = String.valueOf(calendar.get(Calendar.SECOND));
        // 秒数拆成十位和个位两位显示
        if (calendar.get(Calendar.SECOND) < 10) {
            // Below 10 the tens digit is "0" and secondUnits already holds the single units
            // digit, e.g. 7 shows as "0" and "7".
            secondTens = "0";
        } else {
            // For 10 to 59 the string has two characters, so 42 gives tens "4" and units "2".
            secondTens = secondUnits.substring(0, 1);
            secondUnits = secondUnits.substring(1);
        }

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the index passed is 0 to 6.
        remoteViews.setTextViewText(R.id.weekday, CalendarUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK) - 1));
        // Hour and minute are not padded, so 9:05 shows as "9" and "5".
        remoteViews.setTextViewText(R.id.hour, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        remoteViews.setTextViewText(R.id.minute, String.valueOf(calendar.get(Calendar.MINUTE)));
        remoteViews.setTextViewText(R.id.second_one, secondTens);
        remoteViews.setTextViewText(R.id.second_two, secondUnits);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String sysTimeStr = format.format(new Date());
        remoteViews.setTextViewText(R.id.date_format,  sysTimeStr);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        // Rearming on every update does not stack alarms, because setRepeating with an equal
        // PendingIntent replaces the earlier one; the next tick comes one second after this
        // update.
        scheduleAlarm(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeBlackWidgetProvider.class);
        // intent.getComponent() is this provider, so the extra lists every instance of it, which
        // the base class needs before it calls onUpdate.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(intent.getComponent()));
        // Request code 0 plus this provider and action identify the PendingIntent.
        // FLAG_UPDATE_CURRENT reuses an existing match with the current widget ids.
        PendingIntent alarmSender = PendingIntent.getBroadcast(context, 0, intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
        long firstTime = SystemClock.elapsedRealtime(); //开机之后到现在经过的毫秒数
        firstTime += 1000 * 1;  //触发时间加1s
        int time = 1000 * 1; // repeat every second

        // ELAPSED_REALTIME counts from boot, including sleep, but does not wake the device; alarms
        // that fall due during sleep are delivered on wake.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, time, alarmSender);
        System.out.println("哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈或或或或或或或或或或或或或");
    }


    @Override
    public void onEnabled(Context context) {
        //当第一个AppWidget实例被创建的时候调用
        System.out.println("AppWidget的实例第一次被创建时调用 onEnabled onEnabled");
        context.startService(new Intent(context, TimeService.class));
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Called after the last instance is gone, and stops the per-second hour and minute pushes.
        context.stopService(new Intent(context, TimeService.class));
        super.onDisabled(context);
    }
}
