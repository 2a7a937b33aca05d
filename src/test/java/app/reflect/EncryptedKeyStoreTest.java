/*
 * Checks, under Robolectric, that EncryptedKeyStore.syncStatus moves the values under the MOVED
 * keys out of a plain preferences file into encrypted preferences. Each test seeds the plain file
 * through legacy() and runs syncStatus on a store whose analytics listener collects tracked
 * events. It then reads either the decrypted view from createEncryptedPrefs or the raw backing
 * file through encryptedFile(). The cases covered are SYNCED when values were moved, FAILED with
 * the plain values kept when the encrypted commit cannot be written, and PENDING with nothing
 * written when there is nothing to move.
 */
package app.reflect;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The migration of plain preference values into encrypted preferences. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedKeyStoreTest {

    /**
     * Keys whose values the migration must move; the assertions after migration look only at these
     * keys.
     */
    private static final String[] MOVED = {
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_HSUHQNFL),
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_KUDNDJFE),
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_QAZGLQMN)};
    /**
     * Keys written to the plain file next to the moved ones; the tests give them values but assert
     * nothing about them afterwards.
     */
    private static final String[] CHECKED = {
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_BNEPCTJL),
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_TSXJCHUG),
            HiddenStringSKt._s(HiddenStringSKt.CONSTANT_UZDOMTHT)};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<AnalyticsEvent> events = new ArrayList<>();
    /**
     * The listener keeps only tracked events, so a test can check whether the migration reported
     * anything; the other callbacks do nothing.
     */
    private final EncryptedKeyStore store = new EncryptedKeyStore(context, new AnalyticsListener() {
        @Override public void setUserSuperProperty(String name) { }
        @Override public void updateSuperProperties() { }
        @Override public void timeEvent(AnalyticsEvent.Timed event) { }
        @Override public void setSuperProperty(String deviceName, int timeout) { }
        @Override public void trackEvent(AnalyticsEvent event) { events.add(event); }
    });

    /**
     * The plain preferences file that the migration reads from and that must lose each moved key.
     */
    private SharedPreferences legacy() {
        return context.getSharedPreferences(HiddenStringSKt._s(HiddenStringSKt.CONSTANT_SLJRAFLV), Context.MODE_PRIVATE);
    }

    /**
     * Opens the file behind the encrypted preferences as ordinary preferences, so entries are seen
     * as stored, without decryption.
     */
    private SharedPreferences encryptedFile() {
        return context.getSharedPreferences(HiddenStringSKt._s(HiddenStringSKt.CONSTANT_KNYCTRKR), Context.MODE_PRIVATE);
    }

    /**
     * Registers a provider under the AndroidKeyStore name once per class, only when the test JVM
     * has none, before any store builds encrypted preferences.
     */
    @BeforeClass
    public static void hostKeystore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    @Test
    public void legacyValuesMoveIntoEncryptedPreferences() throws Exception {
        SharedPreferences.Editor editor = legacy().edit();
        // Writes value0, value1 and value2 under both key lists, so each moved key has a known
        // value to look for after decryption.
        for (int i = 0; i < 3; i++) {
            editor.putString(CHECKED[i], "value" + i).putString(MOVED[i], "value" + i);
        }
        editor.commit();

        // syncStatus performs the migration itself; SYNCED means values were found and moved.
        assertEquals(KeyRecord.Status.SYNCED, store.syncStatus());

        SharedPreferences encrypted = store.createEncryptedPrefs(context);
        for (int i = 0; i < 3; i++) {
            assertEquals("value" + i, encrypted.getString(MOVED[i], null));
            assertFalse(legacy().contains(MOVED[i]));
        }
        Map<String, ?> raw = encryptedFile().getAll();
        assertEquals(3 + 2, raw.size()); // the moved values and the two keysets
        // No stored key may contain a moved key name and no stored value may contain the plaintext
        // word value, so both sides of each entry must be encrypted.
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            for (int i = 0; i < 3; i++) {
                assertFalse(entry.getKey().contains(MOVED[i]));
                assertFalse(String.valueOf(entry.getValue()).contains("value"));
            }
        }
        // A successful move tracks no analytics event.
        assertTrue(events.isEmpty());
    }

    // The encrypted file's place is taken by a folder, so its commit fails.
    @Test
    public void legacyValuesStayWhenTheEncryptedCommitFails() throws Exception {
        legacy().edit().putString(CHECKED[0], "value").putString(MOVED[0], "value").commit();
        // Creating the encrypted preferences first makes the backing file exist, so the next lines
        // can delete it.
        store.createEncryptedPrefs(context);
        File file = new File(context.getDataDir(), "shared_prefs/" + HiddenStringSKt._s(HiddenStringSKt.CONSTANT_KNYCTRKR) + ".xml");
        // Every step must succeed for the setup to hold: the file is deleted, a non-empty folder
        // takes its path, and an empty file sits at that path with .bak appended.
        assertTrue(file.delete() && new File(file, "x").mkdirs() && new File(file + ".bak").createNewFile());

        // The failed commit is reported as FAILED rather than thrown.
        assertEquals(KeyRecord.Status.FAILED, store.syncStatus());
        // The plain value is still there, so a failed move loses no data.
        assertEquals("value", legacy().getString(MOVED[0], null));
    }

    @Test
    public void withoutLegacyValuesNothingIsWritten() {
        // With an empty plain file there is nothing to move, so the status is PENDING and not even
        // the keysets are written.
        assertEquals(KeyRecord.Status.PENDING, store.syncStatus());
        assertTrue(encryptedFile().getAll().isEmpty());
    }
}
