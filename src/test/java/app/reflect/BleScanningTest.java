/*
 * Checks a BLE scan session and a beacon cache against a scan configuration built from two lock
 * service codes, default vendor data, a sensitivity, balanced mode and a 5000 ms timeout. The
 * scanner tests read back the filters and settings it builds. A Robolectric shadow scanner lets
 * them fail a running scan and see how the scanner reacts. The cache tests feed ScanResponse
 * adverts through upsertDevice and record the listener and network callbacks as strings in events,
 * so order, expiry and connect-request changes are checked as plain lists. Scheduled tasks are
 * kept in a set and never run, so readers expire only through explicit removeExpired calls.
 */
package app.reflect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan filters and settings, and the beacon cache: RSSI sensitivity, order, expiry and connect requests. */
@RunWith(RobolectricTestRunner.class)
public class BleScanningTest {
    /**
     * Manufacturer id under which both the adverts and the default configuration carry vendor
     * data; the tests put connect flags in its first byte.
     */
    private static final int VENDOR_ID = 0x012E;
    private static final UUID SERVICE_A = UUID.fromString("00009800-0000-1000-8000-00177a000001");
    private static final UUID SERVICE_B = UUID.fromString("00009800-0000-1000-8000-00177a000002");

    private final List<String> events = new ArrayList<>();

    /** Keeps scheduled tasks without running them. */
    private static final class Scheduler implements BleContextProvider {
        /**
         * Tasks handed to schedule and not yet cancelled; as a HashSet, scheduling the same
         * Runnable twice keeps one entry.
         */
        final Set<Runnable> pending = new HashSet<>();

        @Override
        public void schedule(Runnable task, long delayMillis) {
            pending.add(task);
        }

        @Override
        public void cancel(Runnable task) {
            pending.remove(task);
        }
    }

    /**
     * Records cache-wide transitions as fixed strings, such as the first reader appearing or the
     * last one going.
     */
    private final NetworkHelper networkHelper = new NetworkHelper() {
        public void onDevicesFound() { events.add("first reader"); }
        public void onAllDevicesGone() { events.add("all gone"); }
        public void onConnectsFound() { events.add("connect requested"); }
        public void onConnectsGone() { events.add("no connect request"); }
        public void onNetworkChanged() { events.add("changed"); }
    };

    /**
     * Records per-reader callbacks with the reader's address, so tests can tell which reader
     * changed.
     */
    private final DeviceListener deviceListener = new DeviceListener() {
        public void onDeviceCreated(ReaderHandle device) { events.add("created " + device.address()); }
        public void onDeviceUpdated(ReaderHandle device) { events.add("updated " + device.address()); }
        public void onDeviceExpired(ReaderHandle device) { events.add("expired " + device.address()); }
    };

    /**
     * Two service codes give two scan filters. The {0, 1} vendor data is used for adverts lacking
     * VENDOR_ID data. removeExpired measures age against the 5000 ms timeout.
     */
    private static ScanConfiguration configuration(RssiSensitivity sensitivity) {
        SparseArray<byte[]> vendorData = new SparseArray<>();
        vendorData.put(VENDOR_ID, new byte[]{0, 1});
        return new ScanConfiguration.Builder()
                .addLockServiceCode(1, new UuidPair(SERVICE_A, UUID.randomUUID()))
                .addLockServiceCode(2, new UuidPair(SERVICE_B, UUID.randomUUID()))
                .setDefaultAdvertisementVendorData(vendorData)
                .setRssiSensitivity(sensitivity)
                .setScanMode(ScanMode.BALANCED)
                .setScanTimeout(5000L)
                .build();
    }

    private AbstractBeaconCache<ScannedReader> cache(ScanConfiguration configuration) {
        // createDevice passes the address for both of ScannedReader's first two arguments, and
        // wrapDevice returns the reader itself, so tests see the cached objects directly.
        return new AbstractBeaconCache<ScannedReader>(configuration, new Scheduler(), deviceListener, networkHelper) {
            @Override
            public ScannedReader createDevice(String address, DeviceContext dc) {
                return new ScannedReader(address, address, dc);
            }

            @Override
            public ScannedReader wrapDevice(ScannedReader d) {
                return d;
            }
        };
    }

    /**
     * A null flags leaves the vendor data empty so the cache falls back to the configuration
     * default; otherwise the data is {flags, 2}.
     */
    private static ScanResponse advert(String address, int rssi, long time, Integer flags) {
        SparseArray<byte[]> vendorData = new SparseArray<>();
        if (flags != null) {
            vendorData.put(VENDOR_ID, new byte[]{flags.byteValue(), 2});
        }
        return new ScanResponse(address, rssi, time, vendorData);
    }

    @Test
    public void scannerFiltersOnEachReaderTypeServiceAndMatchesAggressively() {
        BleScanSession scanner = new BleScanSession(RuntimeEnvironment.getApplication(), new Scheduler(),
                null, configuration(RssiSensitivity.NORMAL));

        // Collecting the UUIDs into a set makes the check independent of filter order.
        Set<UUID> filtered = new HashSet<>();
        for (ScanFilter filter : scanner.buildFilters()) {
            filtered.add(filter.getServiceUuid().getUuid());
        }
        assertEquals(new HashSet<>(List.of(SERVICE_A, SERVICE_B)), filtered);

        // Only the scan mode comes from the configuration's ScanMode; match mode and callback type
        // are expected to be fixed by the scanner.
        ScanSettings settings = scanner.buildSettings(ScanMode.BALANCED.getScanSettingsMode()).build();
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, settings.getScanMode());
        assertEquals(ScanSettings.MATCH_MODE_AGGRESSIVE, settings.getMatchMode());
        assertEquals(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, settings.getCallbackType());
    }

    @Test
    public void aFailedScanIsStoppedAndStartedAgainThroughTheStartTask() {
        Scheduler scheduler = new Scheduler();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BleScanSession scanner = new BleScanSession(RuntimeEnvironment.getApplication(), scheduler, null,
                configuration(RssiSensitivity.NORMAL)) {
            @Override
            public BluetoothAdapter getBluetoothAdapter() {
                return adapter;   // its own look-up names the system service by a hidden string
            }
        };
        scanner.startScanning();
        ShadowBluetoothLeScanner leScanner = shadowOf(adapter.getBluetoothLeScanner());
        // Fails the one registered callback; afterwards no scan may be active and scanStartTask
        // must be waiting on the scheduler.
        leScanner.getScanCallbacks().iterator().next().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);

        assertTrue(leScanner.getActiveScans().isEmpty());
        assertFalse(scanner.isAlreadyScanning());
        assertTrue(scheduler.pending.contains(scanner.scanStartTask));
    }

    @Test
    public void rssiIsCompensatedByTheConfiguredSensitivity() {
        // The same -70 advert under two sensitivities: HIGH adds 10 to give -60, LOW subtracts 10
        // to give -80.
        ScannedReader high = cache(configuration(RssiSensitivity.HIGH)).upsertDevice(advert("AA:00:00:00:00:01", -70, 1000, 0));
        ScannedReader low = cache(configuration(RssiSensitivity.LOW)).upsertDevice(advert("AA:00:00:00:00:01", -70, 1000, 0));
        assertEquals(-60, high.rssi());
        assertEquals(-80, low.rssi());
    }

    @Test
    public void readersAreListedNearestFirstAndFoundCaseInsensitively() {
        AbstractBeaconCache<ScannedReader> cache = cache(configuration(RssiSensitivity.NORMAL));
        // Inserted out of RSSI order; getDevices returns strongest first, -50, -65, -80.
        cache.upsertDevice(advert("AA:00:00:00:00:01", -80, 1000, 0));
        cache.upsertDevice(advert("AA:00:00:00:00:02", -50, 1000, 0));
        cache.upsertDevice(advert("AA:00:00:00:00:03", -65, 1000, 0));

        List<String> order = new ArrayList<>();
        for (ScannedReader reader : cache.getDevices()) {
            order.add(reader.address());
        }
        assertEquals(List.of("AA:00:00:00:00:02", "AA:00:00:00:00:03", "AA:00:00:00:00:01"), order);
        // Lookup ignores case, and an address never inserted gives null.
        assertEquals("AA:00:00:00:00:03", cache.findByAddress("aa:00:00:00:00:03").address());
        assertNull(cache.findByAddress("AA:00:00:00:00:09"));
    }

    @Test
    public void readersNotSeenWithinTheScanTimeoutExpire() {
        AbstractBeaconCache<ScannedReader> cache = cache(configuration(RssiSensitivity.NORMAL));
        cache.upsertDevice(advert("AA:00:00:00:00:01", -60, 1000, 0));
        // Seen at 1000 and 4000 ms; only the first insert raises the first-reader event.
        cache.upsertDevice(advert("AA:00:00:00:00:02", -60, 4000, 0));
        assertEquals(List.of("first reader", "created AA:00:00:00:00:01", "created AA:00:00:00:00:02"),
                withoutConnectEvents());

        events.clear();
        cache.removeExpired(7000);   // the first was last seen 6 s ago, over the 5 s timeout
        assertEquals(List.of("expired AA:00:00:00:00:01"), events);

        events.clear();
        // At 9500 the second reader is 5.5 s old, over the 5 s timeout; removing the last reader
        // reports all gone after its own expiry event.
        cache.removeExpired(9500);
        assertEquals(List.of("expired AA:00:00:00:00:02", "all gone"), events);
        assertTrue(cache.getDevices().isEmpty());
    }

    @Test
    public void connectRequestsInTheVendorDataAreCounted() {
        AbstractBeaconCache<ScannedReader> cache = cache(configuration(RssiSensitivity.NORMAL));
        // Flags 0x01 in the vendor data mark a connect request, reported through onConnectsFound.
        cache.upsertDevice(advert("AA:00:00:00:00:01", -60, 1000, 0x01));
        assertTrue(events.contains("connect requested"));
        assertTrue(cache.getDevices().get(0).deviceContext().flags().isConnectRequested());

        events.clear();
        // The same reader re-advertised with flags 0 clears the request, and the network event
        // comes before the per-reader update.
        cache.upsertDevice(advert("AA:00:00:00:00:01", -60, 1100, 0x00));
        assertEquals(List.of("no connect request", "updated AA:00:00:00:00:01"), events);
        assertFalse(cache.getDevices().get(0).deviceContext().flags().isConnectRequested());

        events.clear();
        // an advertisement without the configured vendor id falls back to the default vendor data
        cache.upsertDevice(advert("AA:00:00:00:00:02", -60, 1200, null));
        // Uses the configuration's default {0, 1} data, which the test expects to give no connect
        // request and profile version V1.
        assertFalse(cache.findByAddress("AA:00:00:00:00:02").deviceContext().flags().isConnectRequested());
        assertEquals(CommunicationProfileVersion.V1, cache.findByAddress("AA:00:00:00:00:02").deviceContext()
                .getCommunicationProfile().getVersion());
    }

    /**
     * Drops every connect event so the expiry test checks creation order without depending on
     * connect-request events raised by inserts.
     */
    private List<String> withoutConnectEvents() {
        List<String> result = new ArrayList<>(events);
        result.removeIf(e -> e.contains("connect"));
        return result;
    }
}
