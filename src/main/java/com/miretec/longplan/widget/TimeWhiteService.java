/*
 * Mirrors TimeService for the white clock widget. While it runs, a Timer thread calls refreshTime
 * once per second from the moment onCreate runs, pushing the current hour and minute into
 * layout_time_white for every TimeWhiteWidgetProvider instance. TimeWhiteWidgetProvider starts it
 * with the first instance and stops it after the last.
 */
package com.miretec.longplan.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.miretec.longplan.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TimeWhiteService extends Service {
    private Timer timer;
    String logTag = "WidgetService ";

    public TimeWhiteService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "onBind");
        return null;
    }

    private Calendar curDate = Calendar.getInstance();

    private void refreshTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        // 更新时钟
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_time_white);

        // Only hour and minute are set here, so seconds, weekday and date keep whatever the
        // provider's onUpdate last drew.
        views.setTextViewText(R.id.hour, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        views.setTextViewText(R.id.minute, String.valueOf(calendar.get(Calendar.MINUTE)));

        ComponentName componentName = new ComponentName(this, TimeWhiteWidgetProvider.class);
        // Every instance of the white provider gets a partial update, keeping what the provider drew.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(componentName), views);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("WidgetService WidgetService!!!!!!!!!!!");
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                refreshTime(TimeWhiteService.this);

            }
        }, 0, 1000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart recreates the service and its timer after the process is killed.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        // Stops the schedule, so no further refreshTime calls start after this.
        timer.cancel();
        timer = null;
        Log.i(logTag, "onDestory");
        super.onDestroy();
    }

}
