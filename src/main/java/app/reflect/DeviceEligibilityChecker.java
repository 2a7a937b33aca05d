/*
 * Reports which NFC and BLE opening modes a device may use by combining the device's own BLE and
 * NFC support with ThunderhoofStatistics. The statistics are either a fixed default with no
 * entries and NORMAL sensitivity, or are fetched over HTTP from a statistics URL whose path is
 * extended with the device's manufacturer, model and OS release. The capability queries other than
 * recommendedRssiSensitivity build on verifiedBleOpeningTypes and nfcVerified. As a result, a
 * device without BLE support reports no BLE opening type, whatever the statistics contain.
 */
package app.reflect;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeviceEligibilityChecker implements DeviceEligibility {

    private static final String KEY = StringDecoder.decodeStringB("", (char) (CharCodesD.nextInt() ^ 0x4cdef978), (char) (CharCodesA.nextInt() ^ 0xba093eb0));

    /**
     * Passed as all three DefaultApiEnvironment arguments in createDefault.
     */
    private static final int DEFAULT_TIMEOUT = 1000;

    private static final ThunderhoofStatistics DEFAULT_STATISTICS = new ThunderhoofStatistics(
            Collections.emptyMap(),
            RssiSensitivity.NORMAL.name()
    );

    private final boolean bleSupported;

    private final boolean nfcSupported;

    private final ThunderhoofStatistics statistics;

    /**
     * Instances are created only through the static factories.
     */
    private DeviceEligibilityChecker(ThunderhoofStatistics statistics,
                                     boolean bleSupported, boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    /**
     * Fetches statistics from UrlProvider's URL and fails in the same ways as createFromUrl.
     */
    public static DeviceEligibility createDefault(Context context)
            throws DeviceEligibilityException {
        return createFromUrl(context,
                new DefaultApiEnvironment(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT), UrlProvider.getUrl(context));
    }

    /**
     * Makes no network call and throws no checked exception, so it serves as an offline fallback.
     */
    public static DeviceEligibility createForDevice(Context context) {
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);
        return new DeviceEligibilityChecker(DEFAULT_STATISTICS, bleSupported, nfcSupported);
    }

    public static DeviceEligibility createFromUrl(Context context, ApiEnvironment apiEnv,
                                                  String statisticsUrl) throws DeviceEligibilityException {
        boolean bleSupported = BleSupportHelper.supportsBle(context);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(context);

        String url;
        try {
            URL statistics = new URL(statisticsUrl);
            // Query, fragment and user info are dropped, and a port of -1 leaves the port out. No
            // slash is inserted before the device text, so a path of "/stats/" with a Samsung
            // SM-G991B on Android 13 yields "/stats/Samsung/SM-G991B/13/…/". The multi-argument
            // URI constructor quotes illegal characters, turning a space in a model name into %20.
            URI uri = new URI(statistics.getProtocol(),
                    null, statistics.getHost(), statistics.getPort(), statistics.getPath() + buildUserAgent(), null, null);
            url = uri.toURL().toExternalForm();
        } catch (Exception e) {
            throw new DeviceEligibilityException(StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0x980404a2), (char) (XorShiftRandom.nextInt() ^ 0xaa99551c)), e);
        }

        String contentType = StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef910), (char) (XorShiftRandom.nextInt() ^ 0xaa995524), (char) (SplitMixRandom.nextInt() ^ 0x980404c9));
        HttpResponse httpResponse;
        try {
            httpResponse = apiEnv.execute(url, contentType,
                    null, ApiEnvironment.RequestFormat.DEFAULT, null);
        } catch (Exception e) {
            throw new DeviceEligibilityException(StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0x980404a2), (char) (XorShiftRandom.nextInt() ^ 0xaa99551c)), e);
        }
        // A non-success response fails with a message that contains the status code and the raw
        // body.
        if (httpResponse.isSuccess()) {
            // Parsing is outside both try blocks, so anything fromJson throws propagates
            // unwrapped.
            ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(httpResponse.getBody());
            return new DeviceEligibilityChecker(statistics, bleSupported, nfcSupported);
        } else {
            throw new DeviceEligibilityException(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa995521), (char) (CharCodesD.nextInt() ^ 0x4cdef9a4)) + httpResponse.getStatusCode() + StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0x9804045d), (char) (SplitMixRandom.nextInt() ^ 0x980404c0)) + httpResponse.getBody());
        }
    }

    // Device description appended to the request path
    private static String buildUserAgent() {
        // Each segment ends with '/', giving manufacturer/model/release/suffix/.
        return Build.MANUFACTURER + '/' + Build.MODEL + '/' + Build.VERSION.RELEASE + '/' + StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef92c), (char) (CharCodesA.nextInt() ^ 0xba093e90), (char) (CharCodesA.nextInt() ^ 0xba093ebf)) + '/';
    }

    @Override
    public RssiSensitivity recommendedRssiSensitivity() {
        return statistics.rssiCompensation();
    }

    @Override
    public Set<OpeningType> verifiedBleOpeningTypes() {
        // Missing BLE support overrides the statistics.
        if (!bleSupported) {
            return Collections.emptySet();
        }
        // Each call builds a new set, so changes a caller makes never affect later results.
        Set<OpeningType> set = new HashSet<>();
        for (OpeningType type : OpeningType.values()) {
            if (statistics.supportsOpeningType(type)) {
                set.add(type);
            }
        }
        return set;
    }

    @Override
    public boolean nfcVerified() {
        // NFC counts only if the device supports it and the statistics confirm it.
        return nfcSupported && statistics.supportsNfc();
    }

    @Override
    public boolean bleVerified() {
        // True only when every OpeningType is verified, so a single missing type makes it false.
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    @Override
    public boolean supportsTap() {
        // Tap counts as supported through NFC alone or through BLE PROXIMITY alone.
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    @Override
    public boolean supportsTwistAndGo() {
        // Requires BLE support and verified MOTION.
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    @Override
    public boolean supportsSeamless() {
        // Requires BLE support and verified SEAMLESS.
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }
}
