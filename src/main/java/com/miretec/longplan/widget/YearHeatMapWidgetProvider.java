/*
 * Draws a year-progress widget: a grid of twelve rows with one cell per day of the month, plus the
 * weekday, the date and the share of the year elapsed. Days already past use the green layout, and
 * today onward uses the opacgreen layout. onUpdate rebuilds all of it from the current date for
 * every id it is given. onReceive also handles two actions: a collection click action that toasts
 * the item type and index, and a refresh action that toasts, refreshes TimeWhiteViewFactory's data
 * and redraws every instance through refreshWidget.
 */
package com.miretec.longplan.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.miretec.longplan.R;
import com.miretec.longplan.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class YearHeatMapWidgetProvider extends AppWidgetProvider {

    private static Handler handler = new Handler();

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * 刷新widget
     *
     * @param context
     */
    private void refreshWidget(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // Follows the same path the system takes on an update: all ids of this provider are looked
        // up and redrawn at once.
        onUpdate(context, awm, awm.getAppWidgetIds(new ComponentName(context, YearHeatMapWidgetProvider.class)));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.example.COLLECTION_VIEW_ACTION")) {
            // Type picks the toast prefix: 0 is item, 1 is lock, 2 is unlock, and any other value
            // shows nothing; a missing extra counts as 0.
            final int type = intent.getIntExtra("Type", 0);
            // The view index defaults to 0 when absent.
            int viewIndex = intent.getIntExtra("com.example.COLLECTION_VIEW_EXTRA", 0);
            switch (type) {
                case 0:
                    Toast.makeText(context, "item" + viewIndex, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1:
                    Toast.makeText(context, "lock" + viewIndex, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(context, "unlock" + viewIndex, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        } else if (action.equals("com.example.REFRESH_WIDGET")) {
            // 发出Toast提示
            Toast.makeText(context, "刷新...", Toast.LENGTH_SHORT).show();

            TimeWhiteViewFactory.refreshData();

            // 两秒后执行刷新任务
            handler.postDelayed(refreshTask, 2000);

            // Redraws now and does not wait for the delayed task posted just above.
            refreshWidget(context);
        }
        // Runs for every action, so standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        System.out.println("YearHeatMapWidgetProvider onupdate");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_year_day);
        // A host reapplies a later update onto the shown views, so rows and cells start empty.
        remoteViews.removeAllViews(R.id.heat_map);

        Calendar currentDate = Calendar.getInstance();

        int year = currentDate.get(Calendar.YEAR);
        // Calendar.MONTH 从0开始，这里换成1到12
        int curMonth = currentDate.get(Calendar.MONTH) + 1;
        int curDate = currentDate.get(Calendar.DATE);

        int daysInMonth;

        for (int i = 1; i <= 12; i++) {
            RemoteViews linerRemoteView = new RemoteViews(context.getPackageName(),
                    R.layout.layout_year_day_liner);
            // Clears the row container so it holds only the day cells added below.
            linerRemoteView.removeAllViews(R.id.heat_map_line);

            // 当月天数
            daysInMonth = CalendarUtils.getDaysInMonth(year, i);
            for (int j = 1; j <= daysInMonth; j++) {
                RemoteViews itemRemoteView = null;
                // A day is green when its month is earlier than the current one, or when it is in
                // the current month before today. On 15 March, all of January and February and 1
                // to 14 March are green, and the rest use opacgreen.
                if (curMonth > i) {
                    itemRemoteView = new RemoteViews(context.getPackageName(),
                            R.layout.layout_year_day_liner_item_green);
                } else {
                    if (curMonth == i) {
                        if (curDate > j) {
                            itemRemoteView = new RemoteViews(context.getPackageName(),
                                    R.layout.layout_year_day_liner_item_green);
                        } else {
                            itemRemoteView = new RemoteViews(context.getPackageName(),
                                    R.layout.layout_year_day_liner_item_opacgreen);
                        }
                    } else {
                        itemRemoteView = new RemoteViews(context.getPackageName(),
                                R.layout.layout_year_day_liner_item_opacgreen);
                    }
                }
                //单个item
                itemRemoteView.setInt(R.id.liner_item, "setWidth", 130);
                // Cells are appended in day order, so each row's length matches its month, for
                // example 28 or 29 for February.
                linerRemoteView.addView(R.id.heat_map_line, itemRemoteView);
            }
            // Rows are appended starting with January.
            remoteViews.addView(R.id.heat_map, linerRemoteView);
        }

        remoteViews.setTextViewText(R.id.weekday, CalendarUtils.getWeekdayName(currentDate.get(Calendar.DAY_OF_WEEK) - 1));
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        String sysTimeStr = format.format(new Date());
        remoteViews.setTextViewText(R.id.datetime, sysTimeStr);


        // count is the number of whole days before today, which also equals the number of green
        // cells. In a non-leap year, 15 March gives 31 + 28 + 14 = 73, and 1 January gives 0.
        int count = 0;
        for (int i = 1; i <= curMonth; i++) {
            if (i < curMonth) {
                count = count + CalendarUtils.getDaysInMonth(year, i);
            } else {
                count = count + (curDate - 1);
            }
        }
        // Integer division truncates: 73 * 100 / 365 = 20, shown as "20%". Leap years have 366 days.
        int daysInYear = currentDate.getActualMaximum(Calendar.DAY_OF_YEAR);
        String proportion = count * 100 / daysInYear + "%";
        remoteViews.setTextViewText(R.id.proportion, proportion);
        // Shown as, for example, "73/365".
        remoteViews.setTextViewText(R.id.display_proportion, count + "/" + daysInYear);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
