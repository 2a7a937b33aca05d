/*
 * Registers itself with the given context for Bluetooth adapter state broadcasts and turns the ON
 * and OFF states into calls on the listener. register and unRegister are synchronized and track a
 * registered flag, so a repeated call of either does nothing.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the Bluetooth adapter is switched on or off.
 */
public class BluetoothStateChangeReceiver extends BroadcastReceiver {
    private final BluetoothStateChangedListener listener;
    private final Context context;
    /**
     * Keeps the receiver from being registered twice, and from being unregistered when it was
     * never registered, which the platform rejects with an exception.
     */
    private boolean registered;

    public BluetoothStateChangeReceiver(BluetoothStateChangedListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public synchronized void register() {
        if (!registered) {
            context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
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
        // A missing extra defaults to ERROR. That value, like the turning-on and turning-off
        // states, matches neither branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            listener.onBluetoothEnabled();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            listener.onBluetoothDisabled();
        }
    }

    public interface BluetoothStateChangedListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();
    }
}
