/*
 * Draws the white clock widget with weekday, hour, minute, two-digit seconds and date, in the same
 * way as the black provider, but sets no alarm of its own. Full redraws happen only when an update
 * broadcast reaches onReceive and the base class calls onUpdate. Between redraws, TimeWhiteService
 * refreshes hour and minute each second; it is started with the first instance and stopped after
 * the last.
 */
package com.miretec.longplan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import com.miretec.longplan.R;
import com.miretec.longplan.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeWhiteWidgetProvider extends AppWidgetProvider {
    private static Handler handler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            System.out.println("ACTION_APPWIDGET_UPDATE  "
                    + "ACTION_APPWIDGET_UPDATE  "
                    + "ACTION_APPWIDGET_UPDATE  "
                    + "ACTION_APPWIDGET_UPDATE");
        }
        // Needed so that update, enable and disable broadcasts reach the overridden callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WIDGET","TimeWhiteWidgetProvider onUpdate");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_time_white);
        Calendar calendar;
        String secondTens, secondUnits;
        calendar = Calendar.getInstance();
        secondUnits = String.valueOf(calendar.get(Calendar.SECOND));
        // 秒数拆成十位和个位两位显示
        if (calendar.get(Calendar.SECOND) < 10) {
            // A seconds value of 3 leaves secondUnits as "3" and gives "03" across the two fields.
            secondTens = "0";
        } else {
            // Two-digit values split by character, so 58 becomes "5" and "8".
            secondTens = secondUnits.substring(0, 1);
            secondUnits = secondUnits.substring(1);
        }

        // Subtracting 1 maps Sunday to Saturday (1 to 7) onto 0 to 6 for CalendarUtils.
        remoteViews.setTextViewText(R.id.weekday, CalendarUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK) - 1));
        remoteViews.setTextViewText(R.id.hour, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        remoteViews.setTextViewText(R.id.minute, String.valueOf(calendar.get(Calendar.MINUTE)));
        remoteViews.setTextViewText(R.id.second_one, secondTens);
        remoteViews.setTextViewText(R.id.second_two, secondUnits);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String sysTimeStr = format.format(new Date());
        remoteViews.setTextViewText(R.id.date_format,  sysTimeStr);
        // Replaces the whole layout of each id passed in with the values above.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);


        // Only writes a line to standard output and does not touch the widget.
        printBanner(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void printBanner(Context context) {
        System.out.println("哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈哈或或或或或或或或或或或或或");
    }


    @Override
    public void onEnabled(Context context) {
        //当第一个AppWidget实例被创建的时候调用
        System.out.println("AppWidget的实例第一次被创建时调用 onEnabled onEnabled");
        // Runs once, when the first instance is placed.
        context.startService(new Intent(context, TimeWhiteService.class));
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, TimeWhiteService.class));
        super.onDisabled(context);
    }
}
