/*
 * Supplies a widget's collection rows, one per plan name read from shared preferences. The
 * constructor keeps the application context in a static field, so static refreshData works only
 * after a factory exists. onCreate and onDataSetChanged both reload. Each row's fill-in intent is
 * merged by the widget into its click template.
 */
package com.miretec.longplan.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.miretec.longplan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the widget collection: the plans that the Dart side saved with updateAllExecPlans. A
 * row's fill-in intent carries Type 0 and its index for YearHeatMapWidgetProvider.
 */
public class TimeWhiteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private static Context appContext;
    /**
     * Shared by every instance and by static refreshData; each reload clears and refills it.
     */
    private static final List<String> plans = new ArrayList<>();

    public TimeWhiteViewFactory(Context context, Intent intent) {
        appContext = context.getApplicationContext();
    }

    /**
     * Reads the saved list back from its "[a, b]" text; nothing saved gives no rows.
     */
    public static void refreshData() {
        if (appContext == null) {
            return;
        }
        plans.clear();
        String saved = appContext.getSharedPreferences("allExecPlans", Context.MODE_PRIVATE)
                .getString("allExecPlans", "");
        // "[Read, Run]" becomes "Read, Run", splits into "Read" and " Run", and both are trimmed;
        // an empty saved string yields one empty piece, which is skipped.
        for (String plan : saved.replace("[", "").replace("]", "").split(",")) {
            if (!plan.trim().isEmpty()) {
                plans.add(plan.trim());
            }
        }
    }

    @Override
    public void onCreate() {
        refreshData();
    }

    @Override
    public void onDataSetChanged() {
        refreshData();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(appContext.getPackageName(), R.layout.layout_plan_item);
        row.setTextViewText(R.id.plan_item, plans.get(position));
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("Type", 0);
        fillInIntent.putExtra("com.example.COLLECTION_VIEW_EXTRA", position);
        row.setOnClickFillInIntent(R.id.plan_item, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the list changes, so they are not stable.
        return false;
    }
}
