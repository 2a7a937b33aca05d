/*
 * Freezes a reader's signal state: the constructor hands address, name and device context to
 * Reader and copies the RSSI values, last scan time, movement and scan history into final fields,
 * which the overridden getters return unchanged.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A reader as it was when the snapshot was taken: its signal values no longer change.
 */
public class ReaderSnapshot extends Reader {

    private final int rssi;
    private final int rawRssi;
    private final long lastScanTimeStamp;
    private final Movement movement;
    private final Collection<Long> scanHistory;

    public ReaderSnapshot(int rssi, int rawRssi, long lastScanTimeStamp, String address, String name,
                          DeviceContext deviceInfo, Movement movement, Collection<Long> scanHistory) {
        super(address, name, deviceInfo);
        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.lastScanTimeStamp = lastScanTimeStamp;
        this.movement = movement;
        // Copies the history into a new list and wraps it read-only, so later changes to the
        // caller's collection never reach the snapshot and callers cannot modify it; a null
        // history throws NullPointerException.
        this.scanHistory = Collections.unmodifiableList(new ArrayList<>(scanHistory));
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public int rawRssi() {
        return rawRssi;
    }

    @Override
    public long lastScanTimeStamp() {
        return lastScanTimeStamp;
    }

    @Override
    public Collection<Long> scanHistory() {
        return scanHistory;
    }

    @Override
    public Movement getMovement() {
        return movement;
    }
}
