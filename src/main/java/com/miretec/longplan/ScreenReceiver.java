/*
 * A caller hands a listener to startListening, which stores it before registering this receiver on
 * the context given to the constructor. Each delivered broadcast then calls one listener method in
 * onReceive. stopListening unregisters from that same context.
 */
package com.miretec.longplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the screen on, screen off and user present broadcasts on to a ScreenListener while it
 * is registered.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    private final Context context;
    private ScreenListener listener;

    public ScreenReceiver(Context context) {
        this.context = context;
    }

    public void startListening(ScreenListener listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
    }

    /**
     * Call only after startListening: Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    public void stopListening() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored; listener is never null here because startListening sets it
        // before registering.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            listener.onScreenOff();
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            listener.onUserPresent();
        }
    }
}
