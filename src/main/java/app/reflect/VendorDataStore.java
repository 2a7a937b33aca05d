package app.reflect;

import android.util.SparseArray;

/**
 * Reads a reader's manufacturer data. The configuration's default vendor data names the manufacturer ids taken
 * into account and gives the data of a reader whose advertisement carries none of them.
 */
public class VendorDataStore {
    private final SparseArray<byte[]> defaultVendorData;

    public VendorDataStore(SparseArray<byte[]> defaultVendorData) {
        // A null default map is treated as empty. With no defaults, every context is created with
        // null data.
        this.defaultVendorData = defaultVendorData != null ? defaultVendorData : new SparseArray<>();
    }

    /**
     * Tries the default ids in ascending key order, as SparseArray keeps them. The first id the
     * reader's data carries wins, and a null reader map carries none.
     */
    public DeviceContext createContext(SparseArray<byte[]> vendorData) {
        for (int i = 0; i < defaultVendorData.size(); i++) {
            int manufacturerId = defaultVendorData.keyAt(i);
            byte[] data = vendorData != null ? vendorData.get(manufacturerId) : null;
            if (data != null) {
                return new DeviceContext(data);
            }
        }
        // When nothing matches, the default data with the lowest id is used.
        if (defaultVendorData.size() > 0) {
            return new DeviceContext(defaultVendorData.valueAt(0));
        }
        return new DeviceContext(null);
    }
}
