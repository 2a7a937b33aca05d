/*
 * Checks ReaderConnectionImpl under Robolectric. enableHce and disableHce switch the HceService
 * component's enabled state, which the test reads back through the PackageManager. The scan start
 * methods refuse a plain start when background scanning is off, and refuse a foreground start
 * without a notification.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader connection controller as an app uses it: HCE on and off, and the scanning rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionImplTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the background-scanning flag varies; the NFC and network parameters are defaults.
     */
    private ReaderConnectionImpl controller(boolean allowBackgroundScanning) {
        ScanConfiguration configuration = new ScanConfiguration.Builder()
                .setAllowBackgroundScanning(allowBackgroundScanning)
                .build();
        return new ReaderConnectionImpl(context, configuration, new NfcParameters(),
                new NetworkReaderImpl(new NetworkParameters(), NetworkInfoProvider.create(context)));
    }

    private int hceState() {
        // Returns one of the PackageManager COMPONENT_ENABLED_STATE values for the HceService
        // component.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, HceService.class));
    }

    @Test
    public void hceIsTurnedOnAndOff() {
        ReaderConnectionImpl controller = controller(true);

        controller.enableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, hceState());

        controller.disableHce();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, hceState());
    }

    @Test
    public void scanningIsRefusedInTheBackgroundAndWithoutNotification() {
        // With background scanning off, startScanning throws ServiceNotInForegroundException.
        // startForegroundScanning with a null argument throws IllegalArgumentException even when
        // background scanning is allowed.
        assertThrows(ServiceNotInForegroundException.class, () -> controller(false).startScanning());
        assertThrows(IllegalArgumentException.class, () -> controller(true).startForegroundScanning(null));
    }
}
