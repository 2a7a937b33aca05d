/*
 * Answers whether this device can use Bluetooth LE: it checks hardware features, runtime
 * permissions and adapter state. The enabled check and the permission check each pick an Android
 * 12 (S) or a pre-S path, because the Bluetooth permission set changed at S. Every permission test
 * goes through hasPermission. The two feature checks get the package manager by reflection and
 * rethrow any failure unchecked.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.reflect.SplitMixRandom;
import app.reflect.CharCodesD;
import internal.StringDecoder;

/**
 * Utility class to check BLE enabled and permitted.
 * To make sure a device supports low energy we need 3 different check:
 *
 * 1) Has the required hardware: {@link #supportsBle(Context)}
 * 2) Must have the required permissions: {@link #hasBlePermission(Context)}
 * 3) Bluetooth has to be enabled: {@link #isBleEnabled(Context)}
 */
public final class BleSupportHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(BleSupportHelper.class);

    private BleSupportHelper() {
        // prevent instantiation
    }

    /**
     * True when the package manager reports the Bluetooth LE system feature.
     */
    public static boolean hardwareSupportsBle(Context context) {
        try {
            // the package manager is obtained from the context by reflection
            Method method = Class.forName(StringDecoder.decodeWithTwoKeys("",
                    (char) (SplitMixRandom.nextInt() ^ 0x98040469),
                    (char) (CharCodesD.code() ^ 0x4cdef9a3)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                    (char) (SplitMixRandom.nextInt() ^ 0x98040471),
                    (char) (SplitMixRandom.nextInt() ^ 0x980404cc)));
            Object packageManager;
            try {
                packageManager = method.invoke(context, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return ((PackageManager) packageManager).
                    hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the same value as hardwareSupportsBle.
     */
    public static boolean supportsBle(Context context) {
        boolean hardwareSupportsBle = hardwareSupportsBle(context);
        Boolean.valueOf(hardwareSupportsBle);
        return hardwareSupportsBle;
    }

    public static boolean isBleEnabled(Context context) {
        // Checks only that the adapter is on, not whether it can advertise.
        return isBleEnabled(context, false);
    }

    public static boolean isBleEnabled(Context context, boolean checkAdvertisingEnabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return isBleEnabledAndroid12AndLater(context, checkAdvertisingEnabled);
            } else {
                return isBleEnabledAndroidPreS(context, checkAdvertisingEnabled);
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Needs BLUETOOTH_CONNECT, and BLUETOOTH_ADVERTISE as well when advertising is checked; then
     * the adapter must exist and be on, and, if asked, must offer an advertiser.
     */
    private static boolean isBleEnabledAndroid12AndLater(Context context, boolean checkAdvertisingEnabled) {
        // needs BLUETOOTH_CONNECT to check enable
        boolean hasRequiredPermissions = hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

        if (!hasRequiredPermissions) {
            return false;
        }
        if (checkAdvertisingEnabled) {
            // needs BLUETOOTH_ADVERTISE to check advertising
            hasRequiredPermissions = hasPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
            if (!hasRequiredPermissions) {
                return false;
            }
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The order of these tests means the advertiser is looked up only when the adapter exists,
        // is on, and advertising was requested.
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled()
                && (!checkAdvertisingEnabled || checkBluetoothAdvertising(bluetoothAdapter));
    }

    /**
     * Before S only the BLUETOOTH permission is needed to read the adapter state.
     */
    private static boolean isBleEnabledAndroidPreS(Context context, boolean checkAdvertisingEnabled) {
        boolean hasRequiredPermissions = hasPermission(context, Manifest.permission.BLUETOOTH);

        if (!hasRequiredPermissions) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return (bluetoothAdapter != null) && bluetoothAdapter.isEnabled()
                && (!checkAdvertisingEnabled || checkBluetoothAdvertising(bluetoothAdapter));
    }

    /**
     * getBluetoothLeAdvertiser returns null when Bluetooth is off or the device cannot advertise,
     * and that is reported as false; before Lollipop the LE advertising API does not exist, so the
     * result is false.
     */
    private static boolean checkBluetoothAdvertising(BluetoothAdapter adapter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeAdvertiser bluetoothLeAdvertiser;
                try {
                    bluetoothLeAdvertiser = adapter.getBluetoothLeAdvertiser();
                } catch (SecurityException e) {
                    // the adapter is already known to be enabled
                    return true;
                }

                return (bluetoothLeAdvertiser != null);
        } else {
            return false;
        }

    }

    /**
     * Same reflective package-manager lookup as hardwareSupportsBle, but it tests for the
     * gyroscope feature.
     */
    public static boolean supportsGyro(Context context) {
        try {
            // the package manager is obtained from the context by reflection
            Method method = Class.forName(StringDecoder.decodeWithThreeKeys("",
                    (char) (SplitMixRandom.nextInt() ^ 0x9804043d),
                    (char) (CharCodesD.code() ^ 0x4cdef9fc),
                    (char) (SplitMixRandom.nextInt() ^ 0x980404c9)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                    (char) (SplitMixRandom.nextInt() ^ 0x980404ab),
                    (char) (SplitMixRandom.nextInt() ^ 0x980404ca)));
            Object packageManager;
            try {
                packageManager = method.invoke(context, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return ((PackageManager) packageManager).
                    hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE );
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Checks whether the required BLE permissions are currently granted.
     *
     * @param context application context
     * @return <code>true</code> if the required permissions are granted
     */
    public static boolean hasBlePermission(Context context) {
        // Uses BluetoothMode.DUAL, whose central and peripheral flags decide whether SCAN and
        // ADVERTISE are required on S and later.
        return hasBlePermission(context, BluetoothMode.DUAL);
    }

    public static boolean hasBlePermission(Context context, BluetoothMode bluetoothMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return hasBlePermissionAndroid12AndLater(context, bluetoothMode);
        } else {
            return hasBlePermissionAndroidPreS(context, bluetoothMode);
        }
    }

    private static boolean hasBlePermissionAndroid12AndLater(Context context, BluetoothMode bluetoothMode) {
        // Starts true and ANDs in each result; &= does not short-circuit, so every check still
        // runs. Example: CONNECT granted, central mode and SCAN denied gives false.
        boolean hasBlePermissions = true;

        hasBlePermissions &= hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
        if (bluetoothMode.central) {
            hasBlePermissions &= hasPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        }
        if (bluetoothMode.peripheral) {
            hasBlePermissions &= hasPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
        }

        return hasBlePermissions;

    }

    private static boolean hasBlePermissionAndroidPreS(Context context, BluetoothMode bluetoothMode) {
        boolean hasBlePermissions = true;

        // Before S, Bluetooth scanning needs a location permission, and either coarse or fine
        // satisfies this first test.
        hasBlePermissions &= (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));

        hasBlePermissions &= hasPermission(context, Manifest.permission.BLUETOOTH);
        hasBlePermissions &= hasPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
        // From Q, fine location is required, so coarse location alone passes on P but fails on Q
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBlePermissions &= hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return hasBlePermissions;
    }

    public static int getBleAdapterState(Context context) {
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // -1 marks a device with no adapter, which keeps it apart from the adapter's state
        // constants.
        return bluetoothAdapter == null ?
                -1 : bluetoothAdapter.getState();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static final boolean hasPermission(Context context, String permission) {
        boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission  = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            hasPermission = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return hasPermission;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
