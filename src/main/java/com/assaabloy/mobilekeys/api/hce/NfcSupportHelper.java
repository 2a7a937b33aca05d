package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

/**
 * Tells whether the device can act as an NFC card (host card emulation).
 */
public final class NfcSupportHelper {

    private NfcSupportHelper() {
    }

    public static boolean supportsNfc(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Both features are required, because NFC hardware alone does not mean the device can
        // emulate a card.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /**
     * Whether readers can reach the SDK over NFC now: NFC card emulation is supported and on, and the SDK's
     * HCE service is enabled.
     */
    public static boolean isNfcHceEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // getDefaultAdapter returns null on devices without NFC, so the null check must come
        // before isEnabled.
        return supportsNfc(context) && adapter != null && adapter.isEnabled()
                && AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }
}
