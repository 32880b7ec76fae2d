/*
 * Passes screen broadcasts to the listener given at construction: screen-off calls onScreenOff,
 * screen-on calls onScreenOn, and any other action does nothing.
 */
package com.selvalin.usastudio.mosshotassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 画面のON/OFFイベントを受信してリスナーに通知する
 * Receives screen on/off events and notifies the listener
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    /**
     * 画面ON/OFFの通知先
     * Listener for screen on/off
     */
    public interface ScreenOffListener {
        void onScreenOn();

        void onScreenOff();
    }

    private final ScreenOffListener listener;

    public ScreenOffReceiver(ScreenOffListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is the receiver of equals, so an intent with a null action falls through
        // both branches without an exception.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        }
    }
}
