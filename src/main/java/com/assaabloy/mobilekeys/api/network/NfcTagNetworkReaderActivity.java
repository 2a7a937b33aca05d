package com.assaabloy.mobilekeys.api.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/**
 * Started by an NFC tag that carries a network reader's address: opens that reader, then finishes. Declared in the
 * application's manifest; it acts only while network openings via NFC are enabled.
 */
public class NfcTagNetworkReaderActivity extends Activity {

    /**
     * Volatile because it may be set from another thread than the main thread that reads it in
     * onCreate.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        NfcTagNetworkReaderActivity.enabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (enabled && uri != null) {
            MobileKeysApi.getInstance().getReaderConnectionController().openNetworkReader(uri.toString());
        }
        // Always finishes, even when disabled or without a URI, so no screen stays open.
        finish();
    }
}
