/*
 * Adapts the library Reader: each signal override reads the reader's scan info, movement comes
 * from resolveMovement(), and the profile version comes from the device info's communication
 * profile. toSnapshot() gathers the same values, along with the address, name and device info,
 * into a ReaderSnapshot.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.Collection;

public class ScannedReader extends Reader {

    public ScannedReader(String address, String name, DeviceContext context) {
        super(address, name, context);
    }

    public ScannedReader(String address, String name, DeviceContext context, SignalFilter filter) {
        super(address, name, context, filter);
    }

    /**
     * rssi() and rawRssi() are separate scan-info readings, and these overrides add no processing
     * of their own.
     */
    @Override
    public int rssi() {
        return this.getScanInfo().getRssi();
    }

    @Override
    public int rawRssi() {
        return this.getScanInfo().getRawRssi();
    }

    @Override
    public long lastScanTimeStamp() {
        return this.getScanInfo().getLastScanTimeStamp();
    }

    @Override
    public Collection<Long> scanHistory() {
        return this.getScanInfo().getScanHistory();
    }

    @Override
    public Movement getMovement() {
        return this.resolveMovement();
    }

    public CommunicationProfileVersion getProfileVersion() {
        return this.deviceInfo.getCommunicationProfile().getVersion();
    }

    public ReaderSnapshot toSnapshot() {
        // getScanInfo() is called once per value, so the snapshot holds whatever each separate
        // call returns at that moment.
        return new ReaderSnapshot(this.getScanInfo().getRssi(), this.getScanInfo().getRawRssi(), this.getScanInfo().getLastScanTimeStamp(), this.address(), this.getName(), this.deviceInfo, this.resolveMovement(), this.getScanInfo().getScanHistory());
    }
}
