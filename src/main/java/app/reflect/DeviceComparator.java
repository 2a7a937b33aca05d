package app.reflect;

import java.util.Comparator;

/**
 * Orders readers nearest first: strongest signal first, then by address.
 */
public class DeviceComparator implements Comparator<ReaderHandle> {
    @Override
    public int compare(ReaderHandle first, ReaderHandle second) {
        // The arguments are swapped so that the stronger signal sorts first: -40 dBm comes before
        // -70 dBm. Equal RSSI falls back to address order.
        int byRssi = Integer.compare(second.rssi(), first.rssi());
        return byRssi != 0 ? byRssi : first.address().compareTo(second.address());
    }
}
