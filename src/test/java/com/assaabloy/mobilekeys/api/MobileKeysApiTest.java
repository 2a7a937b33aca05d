package com.assaabloy.mobilekeys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.reflect.DeviceInfoStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's start: initialize runs its guards and the debug-build check, then stops at the hidden reflective call
 * in DeviceInfoStore's constructor, so the SDK stays uninitialized and its getters refuse to work.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileKeysApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ApiConfiguration configuration = new ApiConfiguration.Builder().setApplicationId("app").build();

    @Test
    public void initializeStopsAtTheHiddenReflectiveCallAndLeavesTheSdkUninitialized() {
        MobileKeysApi api = MobileKeysApi.getInstance();
        try {
            // A null scan configuration is passed; initialize fails before that matters.
            api.initialize(context, configuration, null);
            fail("initialize must stop in DeviceInfoStore's constructor");
        } catch (Exception e) {
            assertTrue(e instanceof ClassNotFoundException);
            // The first app.reflect frame is the innermost one, because stack traces list the
            // throwing frame first.
            assertEquals(DeviceInfoStore.class.getName(), stackFrameAfterReflection(e));
        }
        // A failed initialize must not leave the SDK half-initialized.
        assertFalse(api.isInitialized());
        try {
            api.getMobileKeys();
            fail("getMobileKeys must refuse an uninitialized SDK");
        } catch (IllegalStateException expected) {
            assertEquals("Mobile Keys SDK not initialized", expected.getMessage());
        }
        try {
            // Here only the exception type is checked, not its message.
            api.getReaderConnectionController();
            fail("getReaderConnectionController must refuse an uninitialized SDK");
        } catch (IllegalStateException expected) {
        }
    }

    private static String stackFrameAfterReflection(Exception e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("app.reflect")) {
                return frame.getClassName();
            }
        }
        // Null when no app.reflect frame is on the stack, which makes the assertion above fail.
        return null;
    }
}
