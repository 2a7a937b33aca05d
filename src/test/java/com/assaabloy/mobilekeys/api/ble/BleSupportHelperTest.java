package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission and adapter checks of BleSupportHelper on Android 12 and later (sdk 35). */
@RunWith(RobolectricTestRunner.class)
public class BleSupportHelperTest {
    private Application context;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private void grant(String... permissions) {
        shadowOf(context).grantPermissions(permissions);
    }

    @Test
    public void eachModeNeedsConnectAndItsOwnRolePermission() {
        // Robolectric grants add up within a test, so the later grant of ADVERTISE joins these
        // two.
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(BleSupportHelper.hasBlePermission(context, BluetoothMode.CENTRAL));
        // SCAN does not cover the peripheral role; that role needs ADVERTISE.
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.PERIPHERAL));
        // The check without a mode needs the permissions of both roles.
        assertFalse(BleSupportHelper.hasBlePermission(context));

        grant(Manifest.permission.BLUETOOTH_ADVERTISE);
        assertTrue(BleSupportHelper.hasBlePermission(context, BluetoothMode.PERIPHERAL));
        assertTrue(BleSupportHelper.hasBlePermission(context));

        // Without CONNECT both modes fail, even though each role permission is still granted.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.CENTRAL));
        assertFalse(BleSupportHelper.hasBlePermission(context, BluetoothMode.PERIPHERAL));
    }

    @Test
    public void bleIsEnabledOnlyWithConnectPermissionAndAnEnabledAdapter() {
        shadowOf(adapter).setEnabled(true);
        // An enabled adapter alone is not enough; the CONNECT permission is also required.
        assertFalse(BleSupportHelper.isBleEnabled(context));

        grant(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(BleSupportHelper.isBleEnabled(context));
        // advertising also needs the advertise permission
        assertFalse(BleSupportHelper.isBleEnabled(context, true));

        shadowOf(adapter).setEnabled(false);
        // With the permission granted, a disabled adapter still makes the check false.
        assertFalse(BleSupportHelper.isBleEnabled(context));
    }
}
