/*
 * Hands widget hosts a TimeWhiteViewFactory, built from this service and its intent, for
 * collection item views.
 */
package com.miretec.longplan.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TimeWhiteWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TimeWhiteViewFactory(this, intent);
    }
}
