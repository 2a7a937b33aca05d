package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.internal.DoNotOpenNetworkAction;
import com.assaabloy.mobilekeys.api.ble.internal.DoOpenNetworkAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.reflect.OpeningPolicy;

/**
 * Decides how readers in range are opened: over BLE, over the network, or both. The scanning side adds the readers
 * it sees and sets the opener that starts a BLE session; {@link #openReader} chooses the channel through
 * {@link OpeningPolicy}.
 */
public class OpeningTrigger {

    public enum ConnectionMode {
        BLE_ONLY,
        NETWORK_ONLY,
        BLE_AND_NETWORK
    }

    public interface NetworkCondition {
        /**
         * Decides for each reader whether the network is used.
         */
        boolean shoudlUseNetwork(Reader reader);
    }

    /**
     * Starts a BLE opening session with a reader.
     */
    public interface ReaderOpener {
        void open(Reader reader, OpeningType openingType);
    }

    private final ConnectionMode connectionMode;
    private final NetworkCondition networkCondition;
    private final boolean failedNetworkShouldFallbackToBle;
    /**
     * Copy-on-write, so the scanning side can change the list while others iterate it without a
     * ConcurrentModificationException.
     */
    private final List<Reader> readers = new CopyOnWriteArrayList<>();
    private Context context;
    private ReaderOpener readerOpener;
    private DoOpenNetworkAction doOpenNetworkAction;
    private DoNotOpenNetworkAction doNotOpenNetworkAction;

    public OpeningTrigger() {
        // BLE only, with no network condition and no fallback to BLE.
        this(ConnectionMode.BLE_ONLY, null, false);
    }

    public OpeningTrigger(ConnectionMode connectionMode, NetworkCondition networkCondition,
                          boolean failedNetworkShouldFallbackToBle) {
        this.connectionMode = connectionMode;
        this.networkCondition = networkCondition;
        this.failedNetworkShouldFallbackToBle = failedNetworkShouldFallbackToBle;
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    public NetworkCondition getNetworkCondition() {
        return networkCondition;
    }

    public boolean failedNetworkShouldFallbackToBle() {
        return failedNetworkShouldFallbackToBle;
    }

    /**
     * Joins the trigger to the scanning side that opens readers over BLE and over the network.
     */
    public void attach(Context context, ReaderOpener readerOpener, DoOpenNetworkAction doOpenNetworkAction,
                       DoNotOpenNetworkAction doNotOpenNetworkAction) {
        this.context = context;
        this.readerOpener = readerOpener;
        this.doOpenNetworkAction = doOpenNetworkAction;
        this.doNotOpenNetworkAction = doNotOpenNetworkAction;
    }

    /**
     * The readers in range, kept by the scanning side.
     */
    public List<Reader> listReaders() {
        // Returns the live list, not a copy, so a caller's changes reach the trigger.
        return readers;
    }

    public void openReader(Reader reader, OpeningType openingType) {
        // Before attach(), the context and both actions are null and go to the policy as null. The
        // BLE opener runs only when the policy returns true and an opener has been set.
        if (OpeningPolicy.shouldOpen(context, this, openingType, reader, doOpenNetworkAction, doNotOpenNetworkAction)
                && readerOpener != null) {
            readerOpener.open(reader, openingType);
        }
    }
}
