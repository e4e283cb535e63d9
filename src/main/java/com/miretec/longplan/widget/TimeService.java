/*
 * Keeps the black clock widget's hour and minute current while it runs; TimeBlackWidgetProvider
 * starts and stops it. A Timer created in onCreate calls refreshTime every 1000 ms on its own
 * background thread, starting at once, until onDestroy cancels it.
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

public class TimeService extends Service {
    private Timer timer;
    String logTag = "WidgetService ";

    public TimeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through startService.
        Log.i(logTag, "onBind");
        return null;
    }

    private Calendar curDate = Calendar.getInstance();

    private void refreshTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        // 更新时钟
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_time_black);

        views.setTextViewText(R.id.hour, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        views.setTextViewText(R.id.minute, String.valueOf(calendar.get(Calendar.MINUTE)));

        ComponentName componentName = new ComponentName(this, TimeBlackWidgetProvider.class);
        // A partial update of every instance of that provider keeps what the provider drew.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // getAppWidgetIds returns every instance of the black provider; with none placed the array
        // is empty.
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
                Log.i(logTag, "更新 widget");
                refreshTime(TimeService.this);

            }
        }, 0, 1000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the timer.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks, but a tick that is already running finishes.
        timer.cancel();
        timer = null;
        Log.i(logTag, "onDestory");
        super.onDestroy();
    }

}
