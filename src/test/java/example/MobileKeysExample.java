package example;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.util.TwistAndGoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * An app's part, with Robolectric as the Android host: initialize the SDK, get its MobileKeys, list the keys, get
 * the reader connection controller, and use the BLE and twist-and-go helpers. Each step prints its result, or the
 * exception and the SDK frame where it stopped. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        MobileKeysApi api = MobileKeysApi.getInstance();
        ApiConfiguration apiConfiguration = new ApiConfiguration.Builder().setApplicationId("example-app").build();
        // A default scan configuration, unlike the null passed in MobileKeysApiTest.
        ScanConfiguration scanConfiguration = new ScanConfiguration.Builder().build();

        step("initialize", () -> {
            api.initialize(context, apiConfiguration, scanConfiguration);
            return "done";
        });
        step("isInitialized", api::isInitialized);
        // Run even after initialize fails, so the output shows how each getter refuses.
        step("getMobileKeys", api::getMobileKeys);
        // Fetches MobileKeys again rather than reusing the result of the step above.
        step("listMobileKeys", () -> api.getMobileKeys().listMobileKeys());
        step("getReaderConnectionController", api::getReaderConnectionController);
        step("defaultEligibility", () -> MobileKeysApi.defaultEligibility(context));
        step("BleSupportHelper.hardwareSupportsBle", () -> BleSupportHelper.hardwareSupportsBle(context));
        step("BleSupportHelper.hasBlePermission", () -> BleSupportHelper.hasBlePermission(context));
        // Registers and unregisters at once, so no sensor event is awaited.
        step("TwistAndGoListener.registerListener", () -> {
            TwistAndGoListener listener = new TwistAndGoListener(() -> System.out.println("twist detected"), context);
            listener.registerListener();
            listener.unRegisterListener();
            return "registered and unregistered";
        });
    }

    /**
     * Catches every Throwable, so one failing step never stops the later ones and the test never
     * fails; results go only to standard output.
     */
    private static void step(String name, Callable<?> action) {
        try {
            System.out.println("[example] " + name + ": " + action.call());
        } catch (Throwable e) {
            System.out.println("[example] " + name + " failed: " + e + " (stopped at " + sdkFrame(e) + ")");
        }
    }

    /**
     * Gives the innermost frame from either SDK package, with its file and line.
     */
    private static String sdkFrame(Throwable e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("app.reflect") || name.startsWith("com.assaabloy")) {
                return frame.toString();
            }
        }
        return "outside the SDK";
    }
}
