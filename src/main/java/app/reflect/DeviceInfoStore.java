/*
 * Collects device facts and keeps app settings for the SettingsStore interface. The constructor
 * first records a start reading from a static method found by reflection. While the static
 * initialized flag is false, it then copies values from two older preference files into the
 * default preferences. Last, it activates HCE if NFC is supported. Some values live in a private
 * file from getDefaultPrefs(), while tokens and identifiers go through getEncryptedPrefs(), which
 * builds EncryptedSharedPreferences once and falls back to the default file if that fails. Device
 * facts come from Build, TelephonyManager, NfcManager and a PackageManager reached by reflection,
 * and reflective failures are rethrown unwrapped.
 */
package app.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lint check on commit() is suppressed because every write in this class uses synchronous
 * commit(), and the migration relies on its boolean result before it deletes old data.
 */
@SuppressLint("ApplySharedPref")
public class DeviceInfoStore implements SettingsStore {

    private static final Logger log = LoggerFactory.getLogger(DeviceInfoStore.class);
    /**
     * Shared by all instances; the constructor runs migrateLegacyPrefs only while this is false.
     */
    private static boolean initialized = false;

    /**
     * These constants are computed once at class initialization, in textual order, by passing
     * characters from the char sources, XORed with constants, to StringDecoder.
     */
    public static final String STRING_1 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x98040405), (char) (CharSourceA.nextInt() ^ 0x980404cb));
    public static final String STRING_2 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x980404e9), (char) (CharSourceA.nextInt() ^ 0x980404cf));
    public static final String STRING_3 = StringDecoder.decodeStringB("", (char) (CharKeyC.next() ^ 0x4cdef984), (char) (CharSourceA.nextInt() ^ 0x98040467), (char) (CharKeyC.next() ^ 0x4cdef9a6));
    public static final String STRING_4 = StringDecoder.decodeString("", (char) (CharKeyB.next() ^ 0xba093e45), (char) (CharSourceA.nextInt() ^ 0x980404c9));
    public static final String STRING_5 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x980404e4), (char) (XorShiftRandom.nextInt() ^ 0xaa995517));
    public static final String STRING_6 = StringDecoder.decodeStringB("", (char) (CharSourceA.nextInt() ^ 0x98040418), (char) (CharKeyC.next() ^ 0x4cdef97d), (char) (CharKeyB.next() ^ 0xba093ebf));
    public static final String STRING_7 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x98040456), (char) (CharKeyC.next() ^ 0x4cdef9a3));
    public static final String STRING_8 = StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa99554b), (char) (CharSourceA.nextInt() ^ 0x980404ce));
    public static final String STRING_9 = StringDecoder.decodeStringB("", (char) (CharSourceA.nextInt() ^ 0x9804043b), (char) (CharKeyC.next() ^ 0x4cdef922), (char) (CharSourceA.nextInt() ^ 0x980404ce));
    public static final String STRING_10 = StringDecoder.decodeString("", (char) (CharKeyB.next() ^ 0xba093e5b), (char) (CharSourceA.nextInt() ^ 0x980404c8));
    public static final String STRING_11 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x98040434), (char) (CharKeyC.next() ^ 0x4cdef9a0));
    public static final String STRING_12 = StringDecoder.decodeString("", (char) (CharKeyB.next() ^ 0xba093e46), (char) (CharSourceA.nextInt() ^ 0x980404c1));
    public static final String STRING_13 = StringDecoder.decodeString("", (char) (CharSourceA.nextInt() ^ 0x980404a1), (char) (CharSourceA.nextInt() ^ 0x980404cb));
    private static final String STRING_14 = StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa995583), (char) (XorShiftRandom.nextInt() ^ 0xaa995514));

    /**
     * Every preference file, system service lookup and reflective call in this class goes through
     * this context, so it must be assigned before any of them run.
     */
    private final Context context;
    /**
     * Set once in the constructor from the reflective reading; getTimeSinceStart subtracts it from
     * a later reading.
     */
    private long startTime;
    /**
     * Null until the first getEncryptedPrefs call; after that it holds either the encrypted store
     * or, if creating that failed, the default preferences.
     */
    private SharedPreferences encryptedPrefs;

    /**
     * The order of steps matters: startTime is read first, and context is assigned before
     * migrateLegacyPrefs and activateHceIfSupported because both of them use it.
     */
    public DeviceInfoStore(final Context context) {
        // One try block covers the whole constructor, so checked reflective exceptions need no
        // throws clause and still reach the caller unchanged.
        try {
            // Static no-argument method resolved by reflection; its value at creation is kept as the start time.
            final Class<?> targetClass = Class.forName(StringDecoder.decodeString("",
                    (char) (XorShiftRandom.nextInt() ^ 0xaa9955a4),
                    (char) (CharKeyC.next() ^ 0x4cdef9a3)));
            final Method method = targetClass.getMethod(StringDecoder.decodeString("",
                    (char) (XorShiftRandom.nextInt() ^ 0xaa99559f),
                    (char) (XorShiftRandom.nextInt() ^ 0xaa99551d)));
            Object result;
            try {
                // invoke(null) works only because the resolved method is static.
                result = method.invoke(null);
            } catch (InvocationTargetException e) {
                // The target's own exception arrives wrapped in InvocationTargetException;
                // throwing its cause lets callers see the original exception type.
                throw e.getCause();
            }
            // Unboxing assumes the method returns a long; any other type throws
            // ClassCastException, which the outer catch rethrows as it is.
            startTime = (Long) result;

            this.context = context;

            if (!initialized) {
                migrateLegacyPrefs();
            }

            // This runs on every construction, but it does nothing once HceState.activated is
            // already true.
            activateHceIfSupported();
        } catch (final Throwable throwable) {
            // rethrow never returns; writing throw before it lets Java's definite-assignment rules
            // accept that the final field context cannot be left unassigned.
            throw rethrow(throwable);
        }
    }

    /**
     * Opens a private-mode file whose name comes from StringDecoder; Android caches
     * SharedPreferences by name within a process, so repeated calls reuse one instance.
     */
    private SharedPreferences getDefaultPrefs() {
        return context.getSharedPreferences(StringDecoder.decodeStringB("",
                                (char) (CharSourceA.nextInt() ^ 0x98040406),
                                (char) (CharKeyC.next() ^ 0x4cdef923),
                                (char) (CharKeyC.next() ^ 0x4cdef9a5)),
                        Context.MODE_PRIVATE);
    }

    /**
     * This static overload serves callers without an instance; its file name comes from a separate
     * StringDecoder call, so it should not be assumed to open the same file as the instance
     * version.
     */
    public static SharedPreferences getDefaultPrefs(Context context) {
        return context.getSharedPreferences(StringDecoder.decodeString("",
                                (char) (CharSourceA.nextInt() ^ 0x98040454),
                                (char) (CharKeyB.next() ^ 0xba093ebb)),
                        Context.MODE_PRIVATE);
    }

    /**
     * Appends two decoded fragments to the caller's key; getExpiryTime and storeExpiry both build
     * their keys here, so reads and writes match. A null key becomes the text null through string
     * concatenation.
     */
    private String suffixedKey(String key) {
        return key +
                StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x98040460),
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995513)) +
                StringDecoder.decodeString("",
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995528),
                        (char) (CharKeyB.next() ^ 0xba093ebe));
    }

    /**
     * Copies values found in two other preference files into the default preferences,
     * then clears those files and deletes them from disk.
     */
    private void migrateLegacyPrefs() {
        // The first step runs only if the first older file contains a marker key. When the key is
        // absent, the whole step is skipped and nothing is written or deleted.
        if (context.getSharedPreferences(StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextInt() ^ 0x9804048f),
                (char) (CharKeyB.next() ^ 0xba093e3c),
                (char) (CharKeyB.next() ^ 0xba093ebd)), Context.MODE_PRIVATE).contains(StringDecoder.decodeString("",
                (char) (CharSourceA.nextInt() ^ 0x980404e0),
                (char) (CharKeyC.next() ^ 0x4cdef9a2)))) {
            SharedPreferences.Editor newPrefs = getDefaultPrefs().edit();
            // getBoolean returns false when the key is missing, so a file that has the marker but
            // no stored flag migrates as false.
            boolean storedFlag = context.getSharedPreferences(StringDecoder.decodeStringB("",
                    (char) (CharKeyC.next() ^ 0x4cdef9d3),
                    (char) (CharKeyC.next() ^ 0x4cdef97f),
                    (char) (XorShiftRandom.nextInt() ^ 0xaa995512)), Context.MODE_PRIVATE).getBoolean(StringDecoder.decodeString("",
                    (char) (CharSourceA.nextInt() ^ 0x98040476),
                    (char) (CharKeyC.next() ^ 0x4cdef9a5)), false);
            // Cleanup depends on this commit returning true: the old data is cleared only after
            // the copy has reached disk, and a failed commit leaves it in place for the next
            // construction.
            if (newPrefs.putBoolean(StringDecoder.decodeStringB("",
                    (char) (XorShiftRandom.nextInt() ^ 0xaa9955bf),
                    (char) (XorShiftRandom.nextInt() ^ 0xaa995527),
                    (char) (CharKeyB.next() ^ 0xba093eba)), storedFlag).commit()) {

                // Clearing through an editor also empties the in-memory cache for that name, which
                // deleting the XML file alone would not do.
                context.getSharedPreferences(StringDecoder.decodeString("",
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995536),
                        (char) (CharKeyC.next() ^ 0x4cdef9a6)),
                        Context.MODE_PRIVATE).edit().clear().commit();

                // Removes the backing file from disk after its contents have been cleared.
                deleteStaleFile(context, StringDecoder.decodeStringB("",
                        (char) (XorShiftRandom.nextInt() ^ 0xaa9955cd),
                        (char) (XorShiftRandom.nextInt() ^ 0xaa9955b8),
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995511)), log);
            }
        }

        // The second step follows the same check, copy, clear and delete pattern, this time for a
        // long value.
        if (context.getSharedPreferences(StringDecoder.decodeString("",
                (char) (CharSourceA.nextInt() ^ 0x9804044a),
                (char) (CharKeyB.next() ^ 0xba093eb1)),
                Context.MODE_PRIVATE).contains(StringDecoder.decodeStringB("",
                (char) (XorShiftRandom.nextInt() ^ 0xaa995591),
                (char) (CharKeyB.next() ^ 0xba093ecb),
                (char) (CharKeyB.next() ^ 0xba093eb8)))) {

            SharedPreferences.Editor newPrefs = getDefaultPrefs().edit();
            // A missing value is copied as -1, the same default getLegacyExpiry uses when nothing
            // is stored.
            long storedValue = context.getSharedPreferences(StringDecoder.decodeStringB("",
                    (char) (CharKeyB.next() ^ 0xba093ed8),
                    (char) (CharSourceA.nextInt() ^ 0x980404d6),
                    (char) (CharKeyB.next() ^ 0xba093eba)), Context.MODE_PRIVATE).getLong(StringDecoder.decodeString("",
                    (char) (CharKeyB.next() ^ 0xba093ed0),
                    (char) (CharKeyB.next() ^ 0xba093ebe)), -1);

            // As in the first step, a failed commit skips the clearing and the deletion.
            if (newPrefs.putLong(StringDecoder.decodeStringB("",
                    (char) (CharSourceA.nextInt() ^ 0x9804047c),
                    (char) (CharKeyC.next() ^ 0x4cdef9ce),
                    (char) (CharKeyC.next() ^ 0x4cdef9a1)), storedValue).commit()) {

                context.getSharedPreferences(StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x9804047d),
                        (char) (CharSourceA.nextInt() ^ 0x980404cc)),
                        Context.MODE_PRIVATE).edit().clear().commit();

                deleteStaleFile(context, StringDecoder.decodeStringB("",
                        (char) (CharSourceA.nextInt() ^ 0x9804046b),
                        (char) (CharKeyC.next() ^ 0x4cdef916),
                        (char) (CharKeyB.next() ^ 0xba093ebb)), log);
            }
        }
    }

    /**
     * Builds the directory from the parent of getFilesDir() plus a decoded subdirectory, then
     * appends a decoded extension to filename. For example, if getFilesDir() is D/files, the file
     * lies under D, then the subdirectory, then filename plus the extension.
     */
    public static void deleteStaleFile(final Context context, final String filename, final Logger log) {
        final String path = context.getFilesDir().getParent() + File.separator +
                StringDecoder.decodeString("",
                        (char) (CharKeyC.next() ^ 0x4cdef94e),
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995510));
        final File fileToDelete = new File(path, filename
                + StringDecoder.decodeStringB("",
                (char) (CharKeyB.next() ^ 0xba093e18),
                (char) (CharKeyC.next() ^ 0x4cdef961),
                (char) (CharKeyB.next() ^ 0xba093ebb)));
        // A file that does not exist is not an error, and a failed delete does not throw; the
        // caller gets no signal either way.
        if (fileToDelete.exists() && !fileToDelete.delete()) {
            fileToDelete.getAbsolutePath();
        }
    }

    /**
     * The result is a decoded prefix followed by the OS release string, for example the prefix
     * plus 14 on a device reporting release 14.
     */
    @Override
    public String getAppId() {
        return StringDecoder.decodeStringB("",
                (char) (CharKeyB.next() ^ 0xba093e38),
                (char) (CharSourceA.nextInt() ^ 0x980404a4),
                (char) (CharKeyC.next() ^ 0x4cdef9a1)) + Build.VERSION.RELEASE;
    }

    /**
     * Returns the same decoded string on every call, whatever has been stored.
     */
    @Override
    public String getAccessToken() {
        return StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextInt() ^ 0x9804044d),
                (char) (XorShiftRandom.nextInt() ^ 0xaa9955aa),
                (char) (CharSourceA.nextInt() ^ 0x980404ce));
    }

    @Override
    public boolean isBleSupported() {
        // The BLE decision is left entirely to the helper, which receives this context.
        return BleSupportHelper.supportsBle(context);
    }

    /**
     * Checks one fixed, decoded feature name. PackageManager is obtained by reflectively calling a
     * no-argument method on context, and any failure, including a bad cast, is rethrown unchanged.
     */
    @Override
    public boolean hasSystemFeature() {
        try {
            // The package manager is obtained through a reflectively resolved method on the context.
            final Method method = Class.forName(StringDecoder.decodeString("",
                    (char) (CharKeyC.next() ^ 0x4cdef9e0),
                    (char) (CharKeyB.next() ^ 0xba093eba)))
                    .getMethod(StringDecoder.decodeStringB("",
                            (char) (XorShiftRandom.nextInt() ^ 0xaa995532),
                            (char) (CharSourceA.nextInt() ^ 0x9804047f),
                            (char) (XorShiftRandom.nextInt() ^ 0xaa995517)));
            Object packageManager;
            try {
                // Invoked on context, so the resolved method must be an instance method that
                // context's class accepts.
                packageManager = method.invoke(context);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return ((PackageManager) packageManager).hasSystemFeature(
                    StringDecoder.decodeString("",
                            (char) (XorShiftRandom.nextInt() ^ 0xaa99550a),
                            (char) (XorShiftRandom.nextInt() ^ 0xaa995511)));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The inner try handles NameNotFoundException before the outer catch-all sees it, so an
     * unknown package yields a decoded fallback string, while every other failure escapes through
     * rethrow.
     */
    @Override
    public String getPackageVersionName() {
        try {
            try {
                final Method method = Class.forName(StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x98040455),
                        (char) (CharKeyB.next() ^ 0xba093eb0)))
                        .getMethod(StringDecoder.decodeString("",
                                (char) (CharKeyC.next() ^ 0x4cdef9e1),
                                (char) (XorShiftRandom.nextInt() ^ 0xaa995517)));
                Object result;
                try {
                    result = method.invoke(context);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                PackageManager pm = (PackageManager) result;
                // Flags 0 ask for basic package information only.
                PackageInfo packageInfo = pm.getPackageInfo(StringDecoder.decodeStringB("",
                        (char) (CharSourceA.nextInt() ^ 0x980404af),
                        (char) (CharKeyB.next() ^ 0xba093ed9),
                        (char) (CharSourceA.nextInt() ^ 0x980404c8)), 0);
                // versionName may be null when the package declares none.
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x9804040e),
                        (char) (XorShiftRandom.nextInt() ^ 0xaa995515));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getCarrierName() {
        // getSystemService can return null, for example on devices without telephony support.
        TelephonyManager telMngr = (TelephonyManager) context.getSystemService(StringDecoder.decodeString("",
                (char) (XorShiftRandom.nextInt() ^ 0xaa9955d1),
                (char) (CharSourceA.nextInt() ^ 0x980404c1)));
        // When there is no service or the SIM operator name is empty, the decoded placeholder
        // below is returned instead.
        if (telMngr != null && !telMngr.getSimOperatorName().isEmpty()) {
            return telMngr.getSimOperatorName();
        } else {
            return StringDecoder.decodeStringB("",
                    (char) (CharSourceA.nextInt() ^ 0x98040491),
                    (char) (CharSourceA.nextInt() ^ 0x98040480),
                    (char) (CharSourceA.nextInt() ^ 0x980404ce));
        }
    }

    @Override
    public long getLegacyExpiry() {
        SharedPreferences sharedPref = getDefaultPrefs();
        // Returns -1 when nothing is stored; getSynchronizationTime reports this same value.
        return sharedPref.getLong(StringDecoder.decodeString("",
                (char) (CharKeyC.next() ^ 0x4cdef935),
                (char) (CharKeyB.next() ^ 0xba093eb1)), -1);
    }

    @Override
    public void setEndpointState(String endpointState) {
        SharedPreferences sharedPref = getDefaultPrefs();
        // Synchronous write; a null endpointState is treated by SharedPreferences as removing the
        // key.
        sharedPref.edit().putString(StringDecoder.decodeStringB("",
                (char) (CharKeyB.next() ^ 0xba093ec8),
                (char) (CharKeyC.next() ^ 0x4cdef9ac),
                (char) (CharKeyC.next() ^ 0x4cdef9a0)), endpointState).commit();
    }

    @Override
    public String getSessionId() {
        SharedPreferences sharedPref = getDefaultPrefs();
        // Reads the default preferences and returns null when the entry is absent.
        return sharedPref.getString(StringDecoder.decodeString("",
                (char) (CharSourceA.nextInt() ^ 0x9804046b),
                (char) (CharKeyB.next() ^ 0xba093ebc)), null);
    }

    @Override
    public String getPublicKey() {
        // Fixed decoded string; getDeviceId returns the same value.
        return StringDecoder.decodeStringB("",
                (char) (CharKeyC.next() ^ 0x4cdef941),
                (char) (CharSourceA.nextInt() ^ 0x9804047a),
                (char) (CharSourceA.nextInt() ^ 0x980404cc));
    }

    @Override
    public void activateHceIfSupported() {
        // Once HceState.activated is true, the NFC check is skipped entirely. On devices without
        // NFC support, this code never calls activate.
        if (!HceState.activated && NfcSupportHelper.supportsNfc(context)) {
            HceState.activate();
        }
    }

    @Override
    public boolean isHceActivated() {
        // Reports the shared activation flag, not whether NFC is currently on; isNfcEnabled checks
        // that.
        return HceState.activated;
    }

    @Override
    public boolean isNfcEnabled() {
        // This is false when there is no NfcManager, no default adapter (hardware without NFC) or
        // an adapter that is switched off.
        NfcManager nfcManager = (NfcManager) context.getSystemService(StringDecoder.decodeString("",
                (char) (CharKeyB.next() ^ 0xba093ed7),
                (char) (XorShiftRandom.nextInt() ^ 0xaa995516)));
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            return nfcAdapter != null && nfcAdapter.isEnabled();
        }
        return false;
    }

    @Override
    public boolean isHceEnabled() {
        // Checks whether the HceService component is enabled in the package manager, which is
        // independent of both HceState and the adapter state.
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public void setAccessToken(String region) {
        // A null argument removes the entry; any other value is stored in the encrypted
        // preferences under a decoded key.
        if (region == null) {
            getEncryptedPrefs().edit().remove(StringDecoder.decodeStringB("",
                    (char) (CharKeyC.next() ^ 0x4cdef9ac),
                    (char) (CharKeyC.next() ^ 0x4cdef9b0),
                    (char) (CharKeyC.next() ^ 0x4cdef9a6))).commit();
        } else {
            getEncryptedPrefs().edit().putString(StringDecoder.decodeStringB("",
                    (char) (CharKeyB.next() ^ 0xba093ec8),
                    (char) (CharSourceA.nextInt() ^ 0x980404d2),
                    (char) (CharKeyC.next() ^ 0x4cdef9a6)), region).commit();
        }
    }

    @Override
    public String getRefreshToken() {
        // Returns null when no value has been stored.
        return getEncryptedPrefs().getString(StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextInt() ^ 0x9804048c),
                (char) (CharKeyC.next() ^ 0x4cdef903),
                (char) (CharKeyC.next() ^ 0x4cdef9a1)), null);
    }

    @Override
    public long getExpiryTime(String key) {
        // Returns -1 when no expiry is stored. For example, storeExpiry(k, 500) followed by
        // getExpiryTime(k) returns 500, since both calls build the same suffixed key.
        return getDefaultPrefs().getLong(suffixedKey(key), -1);
    }

    @Override
    public void storeExpiry(String key, long value) {
        // Synchronous write to the default file, not to the encrypted one.
        getDefaultPrefs().edit().putLong(suffixedKey(key), value).commit();
    }

    @Override
    public String getVersion() {
        // Returns null when absent; getUserId delegates here and so returns the same string.
        return getEncryptedPrefs().getString(StringDecoder.decodeStringB("",
                (char) (CharSourceA.nextInt() ^ 0x980404d7),
                (char) (CharKeyC.next() ^ 0x4cdef983),
                (char) (CharKeyB.next() ^ 0xba093eb9)), null);
    }

    @Override
    public void setUserId(String publicKey) {
        // Stores the argument under a decoded key in the encrypted preferences.
        getEncryptedPrefs().edit().putString(StringDecoder.decodeString("",
                (char) (XorShiftRandom.nextInt() ^ 0xaa995590),
                (char) (CharKeyB.next() ^ 0xba093ebc)), publicKey).commit();
    }

    @Override
    public String getRegion() {
        // Returns null when absent.
        return getEncryptedPrefs().getString(StringDecoder.decodeStringB("",
                (char) (XorShiftRandom.nextInt() ^ 0xaa99555c),
                (char) (XorShiftRandom.nextInt() ^ 0xaa99555a),
                (char) (CharSourceA.nextInt() ^ 0x980404cc)), null);
    }

    @Override
    public String generateSessionId() {
        // A random version-4 UUID in its 36-character text form.
        String sessionId = UUID.randomUUID().toString();
        // The id is written before it is returned, so the stored and returned values match; a
        // failed commit still returns the id.
        getEncryptedPrefs().edit().putString(StringDecoder.decodeStringB("",
                (char) (CharKeyB.next() ^ 0xba093e00),
                (char) (XorShiftRandom.nextInt() ^ 0xaa99551e),
                (char) (CharSourceA.nextInt() ^ 0x980404c8)), sessionId).commit();
        return sessionId;
    }

    @Override
    public boolean isDebugMode() {
        // Returns false until setDebugMode has stored a value.
        return getDefaultPrefs().getBoolean(StringDecoder.decodeString("",
                (char) (CharKeyB.next() ^ 0xba093e10),
                (char) (CharKeyB.next() ^ 0xba093eb9)), false);
    }

    @Override
    public void setDebugMode(boolean enabled) {
        getDefaultPrefs().edit().putBoolean(StringDecoder.decodeString("",
                (char) (CharKeyB.next() ^ 0xba093ec4),
                (char) (CharKeyC.next() ^ 0x4cdef9aa)), enabled).commit();
    }

    @Override
    public long getTimeSinceStart() {
        try {
            // Resolves a static no-argument method by reflection again; its class and method names
            // come from separate decode calls from those used in the constructor.
            final Class<?> targetClass = Class.forName(StringDecoder.decodeStringB("",
                    (char) (CharKeyB.next() ^ 0xba093e68),
                    (char) (CharKeyB.next() ^ 0xba093ee1),
                    (char) (CharSourceA.nextInt() ^ 0x980404ca)));
            final Method method = targetClass.getMethod(StringDecoder.decodeStringB("",
                    (char) (CharKeyC.next() ^ 0x4cdef9ca),
                    (char) (CharKeyB.next() ^ 0xba093ef4),
                    (char) (CharKeyB.next() ^ 0xba093ebc)));
            Object result;
            try {
                result = method.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Subtracts the stored start reading; for example, a reading of 15000 against a start
            // of 12000 gives 3000, in whatever unit that method returns.
            return (Long) result - startTime;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public String getUserId() {
        return getVersion();
    }

    @Override
    public String getDeviceId() {
        // Returns the fixed string from getPublicKey.
        return getPublicKey();
    }

    @Override
    public long getSynchronizationTime() {
        // Returns the stored long from getLegacyExpiry, or -1 when none is stored.
        return getLegacyExpiry();
    }

    /**
     * The store is built only on the first call. If creation fails with GeneralSecurityException
     * or IOException, a StorageError with reason UNSPECIFIED goes to the error listener, if there
     * is one. The default preferences are then cached, so later calls reuse them and never retry
     * creation.
     */
    public SharedPreferences getEncryptedPrefs() {
        if (encryptedPrefs == null) {
            try {
                encryptedPrefs = createEncryptedPrefs();
            } catch (GeneralSecurityException | IOException e) {
                AnalyticsListener listener = getErrorListener();
                String message = StringDecoder.decodeString("",
                        (char) (CharKeyB.next() ^ 0xba093ef8),
                        (char) (CharSourceA.nextInt() ^ 0x980404c8)) + e;
                if (listener != null) {
                    listener.trackEvent(new StorageError(e, StorageError.Reason.UNSPECIFIED));
                }
                // Fall back to the unencrypted default preferences.
                encryptedPrefs = getDefaultPrefs();
            }
        }
        return encryptedPrefs;
    }

    /**
     * Each call creates or loads an AES-256-GCM master key under a decoded alias and opens a
     * decoded file. Key names are encrypted deterministically with AES-256-SIV so that lookups by
     * name still work, and values are encrypted with AES-256-GCM.
     */
    public SharedPreferences createEncryptedPrefs() throws GeneralSecurityException, IOException {
        final MasterKey masterKey = new MasterKey.Builder(context,
                StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x9804041b),
                        (char) (CharKeyC.next() ^ 0x4cdef9a0)))
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

        return EncryptedSharedPreferences.create(context,
                StringDecoder.decodeString("",
                        (char) (CharSourceA.nextInt() ^ 0x9804049f),
                        (char) (CharKeyC.next() ^ 0x4cdef9a1)),
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public AnalyticsListener getErrorListener() {
        // The cast assumes the MobileKeys instance from MobileKeysApi is a KeyCommandProcessor;
        // any other implementation throws ClassCastException.
        return ((KeyCommandProcessor) MobileKeysApi.getInstance().getMobileKeys()).getErrorListener();
    }

    public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Listeners attach only to the default file, so changes in the encrypted store are not
        // reported. Android holds these listeners weakly, so callers must keep their own
        // reference.
        getDefaultPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // The listener must be the same object that was registered to be removed.
        getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the declared
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
