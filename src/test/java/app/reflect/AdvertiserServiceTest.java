/*
 * Robolectric test that starts an AdvertiserService with a configuration built from a reflective
 * proxy and checks what the shadowed BLE advertiser received. Bluetooth permissions are granted
 * and the shadow adapter is enabled, with multiple advertisement supported, before the service is
 * created, since start runs against that adapter. The scheduler and callbacks are empty stubs, so
 * only the immediate effects of start are checked.
 */
package app.reflect;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Peripheral-mode advertising: one connectable advert per id, and the beacon frame of the extended mode. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiserServiceTest {
    private static final UUID BEACON_UUID = UUID.fromString("11223344-5566-7788-99aa-bbccddeeff00");

    /**
     * Builds an AdvertiseConfig without an implementing class: the proxy answers each method by
     * looking its name up in the map, so a method missing from the map returns null, which throws
     * when that method's return type is primitive.
     */
    private static AdvertiseConfig config() {
        Map<String, Object> values = new HashMap<>();
        values.put("getName", null);
        // A single id, 7; the beacon UUID checked below is derived from it.
        values.put("getIds", List.of(7));
        values.put("getAdvertiseMode", 2);
        values.put("getTxPowerLevel", 3);
        values.put("getBaseUuid", UUID.fromString("00000000-0000-1000-8000-00805f9b34fb"));
        values.put("getBeaconUuid", BEACON_UUID);
        values.put("isExtended", true);
        // Only the first four bytes of this key appear in the expected beacon frame.
        values.put("getHexKey", "0A0B0C0D0E");
        values.put("getIncludeManufacturer", false);
        values.put("getManufacturerId", 0x012E);
        values.put("getManufacturerSeed", new byte[]{1, 2, 3});
        values.put("getManufacturerKey", new byte[16]);
        values.put("getNonce", new byte[8]);
        values.put("getSequence", 1);
        values.put("getCounter", 2);
        values.put("getFlags", 0);
        values.put("getDeviceId", new byte[]{9, 9});
        values.put("getRssi", -59);
        values.put("getSalt", new byte[]{5});
        values.put("getMask", new byte[]{0x55});
        // The proxy ignores the call's arguments, so each method always returns the same value.
        return (AdvertiseConfig) Proxy.newProxyInstance(AdvertiseConfig.class.getClassLoader(),
                new Class<?>[]{AdvertiseConfig.class}, (proxy, method, args) -> values.get(method.getName()));
    }

    private static final class Scheduler implements BleContextProvider {
        @Override
        public void schedule(Runnable task, long delayMillis) {
        }

        @Override
        public void cancel(Runnable task) {
        }
    }

    private static final class Callbacks implements AdvertiserCallbacks {
        public void onAdvertisingStarted() {
        }

        public void onAdvertisingFailed() {
        }

        public void onAdvertisingStopped() {
        }
    }

    @Test
    public void advertisesEachIdAndTheBeaconFrame() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);

        AdvertiserService advertiser = new AdvertiserService(context, new Scheduler(), config(),
                new ScanConfiguration.Builder().build(), new Callbacks());
        assertTrue(advertiser.start());

        // Two requests for the one id: the connectable advert and the beacon frame of the extended
        // mode.
        assertEquals(2, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        AdvertiseData beacon = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        UUID uuid = AdvertiseUtils.buildUuidFromId(BEACON_UUID, 7);
        // Expected 23-byte payload: two header bytes, the 16-byte UUID built from the beacon UUID
        // and id 7, four key bytes and one final byte, 2 + 16 + 4 + 1 = 23.
        byte[] expected = ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .put(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}).put((byte) 0xB5).array();
        // The beacon frame is looked up under manufacturer id 0x4C, not the 0x012E set in the
        // config.
        assertArrayEquals(expected, beacon.getManufacturerSpecificData().get(0x4C));
        // The id ends up in the low 32 bits of the UUID: id 7 gives 0x00000007 there.
        assertEquals(0x00000007L, uuid.getLeastSignificantBits() & 0xFFFFFFFFL);
    }
}
