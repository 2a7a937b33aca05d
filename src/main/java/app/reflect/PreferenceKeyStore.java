/*
 * Stores a set of key byte arrays in SharedPreferences, encrypted through a Keys codec, and reads
 * them back as a CredentialSnapshot together with an optional single extra key kept in a
 * LEGACY-encoded entry. update takes an Adler-32 checksum over the arrays and calls persistKeys
 * only when it differs from lastChecksum; load seeds that field from the stored checksum and clear
 * resets it to 0. persistKeys encrypts under an identifier resolved from the previously stored
 * alias, re-wraps any older extra key under that identifier, writes everything through one editor
 * commit, and reports two elapsed-time values to the AnalyticsListener. persistKeys, load and
 * update catch every Throwable and rethrow it unchanged through sneakyThrow.
 */
package app.reflect;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceKeyStore implements CredentialRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceKeyStore.class);

    private final Keys blobCodec;
    private final SharedPreferences preferences;
    /**
     * Checksum of the key set last loaded or successfully written; update skips the write when a
     * new checksum equals it, so after load an unchanged key set is not re-encrypted.
     */
    private long lastChecksum = 0;
    /**
     * Static, so every instance and every checksumOf call share this one Adler32 object, which
     * holds running state between reset and getValue.
     */
    private static final Checksum adler = new Adler32();

    private final AnalyticsListener updateSink;

    public PreferenceKeyStore(Keys blobCodec, SharedPreferences preferences, AnalyticsListener updateSink) {
        this.blobCodec = blobCodec;
        this.preferences = preferences;
        this.updateSink = updateSink;
    }


    /**
     * Static so it can run with any preferences, codec and listener; it returns the boolean from
     * commit, while failures from the codec or the reflective calls propagate instead of returning
     * false.
     */
    public static boolean persistKeys(byte[][] keys, long checksum, SharedPreferences preferences, Keys codec, AnalyticsListener listener) {
        try {
            String previousAlias = preferences.getString(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x980404bc), (char) (CharCodesD.nextInt() ^ 0x4cdef9a6)), null);
            // reflectively resolved static method returning a long, used for timing
            Method startMethod = Class.forName(StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa995561), (char) (CharCodesA.nextInt() ^ 0x980404c0)))
                    .getMethod(StringDecoder.decodeStringB("", (char) (CharCodesA.nextInt() ^ 0x9804047f), (char) (CharCodesD.nextInt() ^ 0x4cdef9b5), (char) (XorShiftRandom.nextInt() ^ 0xaa995515)));
            long startTime;
            try {
                // The resolved method is invoked with a null receiver and its result is unboxed as
                // Long; InvocationTargetException is unwrapped so callers see the method's own
                // exception.
                startTime = (Long) startMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            byte[] previousKey = null;
            String encodedData = preferences.getString(StringDecoder.decodeStringB("", (char) (CharCodesA.nextInt() ^ 0x98040481), (char) (CharCodesA.nextInt() ^ 0x98040470), (char) (XorShiftRandom.nextInt() ^ 0xaa995514)), null);
            // Only when the older entry exists is it decrypted, with LEGACY as the format for both
            // data and IV; a missing IV entry passes null to EncryptedData.
            if (encodedData != null) {
                String encodedIv = preferences.getString(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x98040402), (char) (CharCodesA.nextInt() ^ 0x980404cc)), null);
                EncryptedData.Encoding format = EncryptedData.Encoding.LEGACY;
                previousKey = codec.loadData(new EncryptedData(encodedData, format, encodedIv, format, previousAlias));
            }
            // previousAlias may be null on a first write; the identifier returned here is used for
            // storeData, for the re-wrap and is stored for the next load.
            String identifier = codec.resolveAlias(previousAlias);
            EncryptedData encrypted = codec.storeData(keys, identifier);
            Method midMethod = Class.forName(StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0xba093eff), (char) (CharCodesA.nextInt() ^ 0x980404ca)))
                    .getMethod(StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef954), (char) (CharCodesD.nextInt() ^ 0x4cdef9a0)));
            long midTime;
            try {
                midTime = (Long) midMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Covers the legacy decrypt, resolveAlias and storeData; the long difference is
            // truncated to int.
            int encryptDuration = (int) (midTime - startTime);

            // Nothing reaches storage until commit below, so an exception anywhere before it
            // leaves the previous entries intact.
            SharedPreferences.Editor editor = preferences.edit();
            String firstPart = encrypted.encodedData(EncryptedData.Encoding.CURRENT);
            editor.putString(StringDecoder.decodeStringB("", (char) (CharCodesD.nextInt() ^ 0x4cdef9f1), (char) (XorShiftRandom.nextInt() ^ 0xaa99558d), (char) (CharCodesA.nextInt() ^ 0x980404c8)), firstPart);
            String secondPart = encrypted.encodedIv(EncryptedData.Encoding.CURRENT);
            editor.putString(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x98040498), (char) (XorShiftRandom.nextInt() ^ 0xaa995514)), secondPart);
            editor.putString(StringDecoder.decodeStringB("", (char) (CharCodesA.nextInt() ^ 0x980404b7), (char) (SplitMixRandom.nextInt() ^ 0xba093e52), (char) (CharCodesD.nextInt() ^ 0x4cdef9a7)), identifier);
            editor.putLong(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa99559e), (char) (XorShiftRandom.nextInt() ^ 0xaa9955de), (char) (CharCodesA.nextInt() ^ 0x980404c8)), checksum);
            // Re-wrapping keeps the older extra key readable under the new identifier; if wrapKeys
            // throws ApiException, the RuntimeException aborts before commit, so none of the
            // staged puts is saved.
            if (previousKey != null) {
                try {
                    EncryptedData reencrypted = codec.wrapKeys(previousKey, identifier);
                    editor.putString(StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef9f8), (char) (CharCodesD.nextInt() ^ 0x4cdef9a3)), reencrypted.data());
                    editor.putString(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa995505), (char) (CharCodesD.nextInt() ^ 0x4cdef928), (char) (CharCodesA.nextInt() ^ 0x980404cd)), reencrypted.iv());
                } catch (ApiException e) {

                    throw new RuntimeException(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x9804045c), (char) (CharCodesD.nextInt() ^ 0x4cdef9ab)) + previousAlias + StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x9804041a), (char) (CharCodesA.nextInt() ^ 0x980404cb)) + identifier, e);
                }
            }
            // commit writes synchronously; a false result is still followed by the timing and the
            // event before being returned.
            boolean committed = editor.commit();
            Method endMethod = Class.forName(StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0xba093e84), (char) (CharCodesD.nextInt() ^ 0x4cdef9a6)))
                    .getMethod(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x98040451), (char) (CharCodesD.nextInt() ^ 0x4cdef9a5)));
            long endTime;
            try {
                endTime = (Long) endMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Example: times 1000, 1040 and 1065 give PairDelta(40, 25), the second value covering
            // the re-wrap and the commit.
            int storeDuration = (int) (endTime - midTime);
            listener.trackEvent(new PairDelta(encryptDuration, storeDuration));
            return committed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Presence test on a single string entry; load uses it to decide whether any stored set exists
     * at all.
     */
    private boolean hasStoredKeys(SharedPreferences preferencesInstance) {
        String segment = null;
        char firstChar = (char) (XorShiftRandom.nextInt() ^ 0xaa9955ee);
        char secondChar = (char) (SplitMixRandom.nextInt() ^ 0xba093eb1);
        segment = preferencesInstance.getString(StringDecoder.decodeString("", firstChar, secondChar), null);
        return segment != null;
    }

    // Adler-32 over all buffers in order, using the shared checksum instance
    public static long checksumOf(byte[]... buffers) {
        // Array boundaries do not affect the result: {1} then {2} give A=2, B=2 then A=4, B=6, so
        // 6*65536+4 = 393220, the same as for the single array {1,2}. With no buffers the value is
        // Adler-32's initial 1, and a null element throws NullPointerException.
        int count;
        adler.reset();
        count = buffers.length;
        for (int i = 0; i < count; i++) {
            byte[] buf = buffers[i];
            adler.update(buf, 0, buf.length);
        }
        return adler.getValue();
    }

    @Override
    public CredentialSnapshot load() {
        try {
            Method probeMethod = Class.forName(StringDecoder.decodeStringB("", (char) (CharCodesA.nextInt() ^ 0x98040476), (char) (SplitMixRandom.nextInt() ^ 0xba093e51), (char) (XorShiftRandom.nextInt() ^ 0xaa995516)))
                    .getMethod(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x98040442), (char) (XorShiftRandom.nextInt() ^ 0xaa99551c)));
            try {
                probeMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // Returns an empty snapshot without touching lastChecksum, so the next update compares
            // against whatever value the field already holds.
            if (!hasStoredKeys(preferences)) {
                return new CredentialSnapshot(null, null);
            }
            Method startMethod = Class.forName(StringDecoder.decodeString("", (char) (CharCodesA.nextInt() ^ 0x9804045f), (char) (XorShiftRandom.nextInt() ^ 0xaa995514)))
                    .getMethod(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa995575), (char) (CharCodesA.nextInt() ^ 0x98040445), (char) (XorShiftRandom.nextInt() ^ 0xaa995516)));
            long startTime;
            try {
                startTime = (Long) startMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String alias = preferences.getString(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa995513), (char) (SplitMixRandom.nextInt() ^ 0xba093e81), (char) (XorShiftRandom.nextInt() ^ 0xaa995513)), null);
            // A missing checksum reads as 0, and it is copied into lastChecksum before decrypt
            // runs, so the field is already updated even if decrypt throws.
            long storedChecksum = preferences.getLong(StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0xba093ece), (char) (XorShiftRandom.nextInt() ^ 0xaa9955f2), (char) (SplitMixRandom.nextInt() ^ 0xba093ebc)), 0);
            lastChecksum = storedChecksum;
            // The main set is read with CURRENT encoding for data and IV, matching how persistKeys
            // writes it, and decrypted with the stored alias.
            byte[][] keys = blobCodec.decrypt(new EncryptedData(preferences.getString(StringDecoder.decodeString(
                    "",
                    (char) (SplitMixRandom.nextInt() ^ 0xba093e21),
                    (char) (XorShiftRandom.nextInt() ^ 0xaa995510)
            ), null),
            EncryptedData.Encoding.CURRENT,
            preferences.getString(
                    StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0xba093e04), (char) (CharCodesD.nextInt() ^ 0x4cdef96f), (char) (XorShiftRandom.nextInt() ^ 0xaa995516)), null),
                    EncryptedData.Encoding.CURRENT,
                    alias));
            Method endMethod = Class.forName(StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef96c), (char) (SplitMixRandom.nextInt() ^ 0xba093eba)))
                    .getMethod(StringDecoder.decodeStringB("", (char) (CharCodesD.nextInt() ^ 0x4cdef987), (char) (SplitMixRandom.nextInt() ^ 0xba093efb), (char) (CharCodesD.nextInt() ^ 0x4cdef9a0)));
            long endTime;
            try {
                endTime = (Long) endMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Only the alias and checksum reads and the decrypt are inside this measured span; the
            // extra-key read below is not.
            updateSink.trackEvent(new CountDelta((int) (endTime - startTime)));
            String encodedData = preferences.getString(StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef9a7), (char) (CharCodesA.nextInt() ^ 0x980404cc)), null);
            String encodedIv = preferences.getString(StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0xba093e6e), (char) (XorShiftRandom.nextInt() ^ 0xaa99556c), (char) (XorShiftRandom.nextInt() ^ 0xaa995514)), null);
            byte[] extraKey = null;
            // The extra key stays null unless its data entry exists, so a snapshot with keys but
            // no extra key is normal.
            if (encodedData != null) {
                EncryptedData.Encoding format = EncryptedData.Encoding.LEGACY;
                extraKey = blobCodec.loadData(new EncryptedData(encodedData, format, encodedIv, format, alias));
            }
            return new CredentialSnapshot(keys, extraKey);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean update(byte[][] keyBytes) {
        try {
            Method probeMethod = Class.forName(StringDecoder.decodeString("", (char) (CharCodesD.nextInt() ^ 0x4cdef90d), (char) (CharCodesA.nextInt() ^ 0x980404cb)))
                    .getMethod(StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0xba093e75), (char) (CharCodesD.nextInt() ^ 0x4cdef9ab)));
            try {
                probeMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long newChecksum = checksumOf(keyBytes);
            // The && short-circuits, so nothing is written when checksums match; if commit returns
            // false, lastChecksum keeps its old value and a later call with the same keys tries
            // again.
            if (lastChecksum != newChecksum && persistKeys(keyBytes, newChecksum, preferences, blobCodec, updateSink)) {
                lastChecksum = newChecksum;
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void clear() {

        // Clears every entry in this preferences file, not only the ones written here, and the
        // commit result is ignored.
        preferences.edit().clear().commit();
        // Zero makes the next update write unless the new set happens to checksum to 0.
        lastChecksum = 0;
        blobCodec.reset();
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the declared
        // RuntimeException return only lets callers write throw sneakyThrow(...) so the compiler
        // sees the path end.
        throw (T) thrown;
    }

}
