/*
 * Builds DeviceEligibilityChecker through its private constructor by reflection, passing
 * statistics parsed from JSON and flags for BLE and NFC hardware, then checks the
 * DeviceEligibility it yields. The cases show BLE opening types verified from the statistics' true
 * entries only when BLE is present, NFC verified only with NFC hardware, and tap support requiring
 * verified NFC or verified proximity.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.util.EnumSet;

/**
 * Eligibility from the statistics of the device model and the device's own BLE/NFC support. The checker is built
 * directly: both factories first ask BleSupportHelper, whose lookup goes through a hidden class name.
 */
public class DeviceEligibilityCheckerTest {

    private static DeviceEligibility eligibility(String statistics, boolean ble, boolean nfc) throws Exception {
        // Constructor parameters are the statistics object, then BLE support, then NFC support.
        Constructor<DeviceEligibilityChecker> constructor = DeviceEligibilityChecker.class.getDeclaredConstructor(
                ThunderhoofStatistics.class, boolean.class, boolean.class);
        constructor.setAccessible(true);
        return constructor.newInstance(ThunderhoofStatistics.fromJson(statistics), ble, nfc);
    }

    @Test
    public void verifiedFeaturesComeFromTheStatistics() throws Exception {
        DeviceEligibility some = eligibility(
                "{\"PROXIMITY\":true,\"MOTION\":true,\"SEAMLESS\":false,\"NFC\":true,\"rssiSensitivity\":\"HIGH\"}",
                true, true);
        // Only the true BLE entries are verified, so with SEAMLESS false bleVerified stays false.
        assertEquals(EnumSet.of(OpeningType.PROXIMITY, OpeningType.MOTION), some.verifiedBleOpeningTypes());
        assertFalse(some.bleVerified());
        assertTrue(some.supportsTwistAndGo());
        assertFalse(some.supportsSeamless());
        assertTrue(some.nfcVerified());
        assertEquals(RssiSensitivity.HIGH, some.recommendedRssiSensitivity());

        DeviceEligibility all = eligibility("{\"PROXIMITY\":true,\"MOTION\":true,\"SEAMLESS\":true}", true, false);
        assertTrue(all.bleVerified());
        // Without an rssiSensitivity entry the recommendation is NORMAL.
        assertEquals(RssiSensitivity.NORMAL, all.recommendedRssiSensitivity());
    }

    @Test
    public void missingHardwareVerifiesNothingAndTapNeedsNfcOrProximity() throws Exception {
        DeviceEligibility none = eligibility("{\"PROXIMITY\":true,\"MOTION\":true,\"SEAMLESS\":true,\"NFC\":true}",
                false, false);
        assertTrue(none.verifiedBleOpeningTypes().isEmpty());
        assertFalse(none.nfcVerified());
        assertFalse(none.supportsTap());

        assertTrue(eligibility("{\"NFC\":true}", false, true).supportsTap());
        assertTrue(eligibility("{\"PROXIMITY\":true}", true, false).supportsTap());
        // MOTION alone does not give tap, even with both radios present.
        assertFalse(eligibility("{\"MOTION\":true}", true, true).supportsTap());
    }
}
