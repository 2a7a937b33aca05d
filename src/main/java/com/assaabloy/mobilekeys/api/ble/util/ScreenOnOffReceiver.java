/*
 * Registers itself for the system's screen-on and screen-off broadcasts and forwards each to its
 * listener. The registered flag, read and changed only under the instance lock in register and
 * unRegister, makes repeated calls harmless: a second register adds no second registration, and
 * unRegister without a registration does nothing instead of letting unregisterReceiver throw for
 * an unknown receiver.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen is switched on or off.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
    private final ScreenOnOffListener listener;
    private final Context context;
    private boolean registered;

    public ScreenOnOffReceiver(ScreenOnOffListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public synchronized void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public synchronized void unRegister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, so neither listener method is called for
        // them.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }

    public interface ScreenOnOffListener {
        void onScreenOff();

        void onScreenOn();
    }
}
