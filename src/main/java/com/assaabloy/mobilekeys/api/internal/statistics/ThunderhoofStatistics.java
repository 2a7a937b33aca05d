package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Statistics of a device model: which features are verified on it (keyed by opening type name, and {@value #NFC}
 * for NFC) and the RSSI sensitivity recommended for it.
 */
public class ThunderhoofStatistics {

    static final String NFC = "NFC";
    static final String RSSI = "rssiSensitivity";

    private final Map<?, ?> verified;
    private final String rssiName;

    public ThunderhoofStatistics(Map<?, ?> verified, String rssiName) {
        this.verified = verified;
        this.rssiName = rssiName;
    }

    /**
     * Reads statistics from JSON, for example {@code {"PROXIMITY":true,"NFC":true,"rssiSensitivity":"HIGH"}}.
     */
    public static ThunderhoofStatistics fromJson(String json) {
        // Gson reads JSON booleans as Boolean and strings as String, so the values keep their JSON
        // types.
        Map<?, ?> values = new Gson().fromJson(json, Map.class);
        Object rssi = values.get(RSSI);
        return new ThunderhoofStatistics(values, rssi != null ? rssi.toString() : null);
    }

    public RssiSensitivity rssiCompensation() {
        for (RssiSensitivity sensitivity : RssiSensitivity.values()) {
            // The name match is case-sensitive. A missing or unrecognised name falls back to
            // NORMAL.
            if (sensitivity.name().equals(rssiName)) {
                return sensitivity;
            }
        }
        return RssiSensitivity.NORMAL;
    }

    public boolean supportsOpeningType(OpeningType type) {
        // Only a JSON true counts. A missing key, false, or the string "true" all give false.
        return Boolean.TRUE.equals(verified.get(type.name()));
    }

    public boolean supportsNfc() {
        return Boolean.TRUE.equals(verified.get(NFC));
    }
}
