/*
 * Checks connectivity and waits for a default network through ConnectivityManager. At most one
 * wait is registered at a time, held in callback and guarded by this object's monitor.
 */
package app.reflect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Watches the network: {@link #isNetworkAvailable()} tells whether it is available, {@link #runWhenNetworkAvailable}
 * runs an action once it becomes available, and {@link #stopWaitingForNetwork()} stops waiting.
 */
public class NetworkStateChecker implements TransactionObserver {

    private final ConnectivityManager connectivityManager;
    /**
     * Non-null only while a wait is registered. Both synchronized methods read and write it under
     * the same lock.
     */
    private ConnectivityManager.NetworkCallback callback;

    public NetworkStateChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public synchronized void runWhenNetworkAvailable(final CompletionAction action) {
        // Ends any earlier wait first, so a second call replaces the first instead of leaving two
        // callbacks registered.
        stopWaitingForNetwork();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The callback stays registered after the action runs. It is removed only by
                // stopWaitingForNetwork or by a later runWhenNetworkAvailable.
                action.execute();
            }
        };
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    @Override
    public synchronized void stopWaitingForNetwork() {
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }
}
