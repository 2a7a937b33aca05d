/*
 * Moves stored credentials from one Keys instance to another through SharedPreferences. It reads
 * an alias and an encrypted record, then passes the record through recordCrypto.decrypt and
 * dataStorage.storeData and stages the result. If an optional second record is present, it
 * re-wraps that one too through loadData and wrapKeys. All writes go into one editor and are
 * committed together, and recordCrypto is reset afterwards.
 */
package app.reflect;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore2 {
    private static final Logger log = LoggerFactory.getLogger(CredentialStore2.class);
    public static int initFlagA = 26;
    public static int initFlagB = 0;
    public static int initFlagC = 1;
    public static int initFlagD = 2;

    // Opaque predicates: with the initial flag values the check below always takes case 0.
    static {
        exit0:
        while (true) {
            opaque:
            switch (4 * (4 + 1) % 2) {
                case 0:
                    break;
                case 1:
                    continue;
                default:
                    while (true) {
                        switch ((3 + 3 * 3) % 2 + 1) {
                            case 0:
                                continue exit0;
                            case 1:
                                break opaque;
                            default:
                                continue;
                        }
                    }
            }
            int seed = initFlagA;
            switch (seed * (seed + initFlagC) % initFlagD) {
                case 0:
                    break;
                default: {
                    int padding = (37 - 81) * -107;
                    initFlagA = 29;
                    initFlagB = initValue();
                    break;
                }
            }
            break;
        }
    }

    public static int initValue() {
        return 37;
    }

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private CredentialStore2() {
    }

    /**
     * Returns the result of the single commit, so false means none of the staged values were
     * persisted. An exception thrown part way through leaves the preferences untouched and skips
     * the reset.
     */
    public static boolean storeCredentials(Keys recordCrypto, Keys dataStorage,
                                           SharedPreferences preferences) {
        // The results are discarded. These calls throw a NullPointerException for a null argument
        // before any preference is read.
        recordCrypto.getClass().getSimpleName();
        dataStorage.getClass().getSimpleName();

        // The alias is read once and used for both records and for the stored alias value. It is
        // null if the preference is absent.
        String alias = preferences.getString(StringDecoder.decodeStringB("", (char) (CharCodesA.nextCodeA() ^ 0xba093e94), (char) (CharCodesA.nextCodeA() ^ 0xba093e1b), (char) (XorShiftRandom.nextInt() ^ 0xaa995514)), null);

        // The stored data and IV are both parsed in the CURRENT encoding. The output of decrypt
        // goes straight into storeData under the same alias.
        EncryptedData encrypted = dataStorage.storeData(recordCrypto.decrypt(new EncryptedData(
                preferences.getString(
                    StringDecoder.decodeString("", (char) (CharCodesD.nextCodeB() ^ 0x4cdef9eb), (char) (SplitMixRandom.nextInt() ^ 0x980404cc)),
                    null),
                EncryptedData.Encoding.CURRENT,
                preferences.getString(StringDecoder.decodeString("", (char) (CharCodesA.nextCodeA() ^ 0xba093e29), (char) (CharCodesD.nextCodeB() ^ 0x4cdef9a5)), null),
                EncryptedData.Encoding.CURRENT,
                alias)),
                alias);

        // Puts are only buffered here. Nothing reaches the preferences until commit, so a failure
        // before that line leaves the old values in place.
        SharedPreferences.Editor editor = preferences.edit();
        // The new record is written in its encoded CURRENT form, unlike the second record, which
        // is written through data() and iv().
        editor.putString(StringDecoder.decodeString("", (char) (CharCodesD.nextCodeB() ^ 0x4cdef996), (char) (XorShiftRandom.nextInt() ^ 0xaa995510)), encrypted.encodedData(EncryptedData.Encoding.CURRENT));
        editor.putString(StringDecoder.decodeStringB("", (char) (CharCodesA.nextCodeA() ^ 0xba093e8e), (char) (CharCodesA.nextCodeA() ^ 0xba093e1c), (char) (CharCodesA.nextCodeA() ^ 0xba093eb9)), encrypted.encodedIv(EncryptedData.Encoding.CURRENT));
        editor.putString(StringDecoder.decodeStringB("", (char) (XorShiftRandom.nextInt() ^ 0xaa9955cb), (char) (XorShiftRandom.nextInt() ^ 0xaa9955c8),
                (char) (XorShiftRandom.nextInt() ^ 0xaa995513)), encrypted.getAlias());

        // Reads from preferences, not from the editor, so they return the values from before this
        // method's uncommitted puts.
        final String encodedData = preferences.getString(StringDecoder.decodeString("", (char) (CharCodesA.nextCodeA() ^ 0xba093efc), (char) (CharCodesA.nextCodeA() ^ 0xba093ebd)), null);

        // The second record is optional. Without it, only the first record and the alias are
        // written.
        if (encodedData != null) {

            if ((initFlagA + initFlagC) * initFlagA % initFlagD != initFlagB) {
                int padding = (94 + 0) * 20;
                initFlagA = initValue();
                initFlagB = 66;
            }
            final String encodedIv = preferences.getString(StringDecoder.decodeString("", (char) (SplitMixRandom.nextInt() ^ 0x980404b9), (char) (CharCodesA.nextCodeA() ^ 0xba093eba)), null);
            // The second record's data and IV are parsed in the LEGACY encoding, go through
            // loadData, and are re-wrapped by wrapKeys under the same alias.
            EncryptedData reencrypted = dataStorage.wrapKeys(recordCrypto.loadData(new EncryptedData(encodedData, EncryptedData.Encoding.LEGACY, encodedIv,
                    EncryptedData.Encoding.LEGACY, alias)), alias);
            editor.putString(StringDecoder.decodeStringB("", (char) (SplitMixRandom.nextInt() ^ 0x98040495), (char) (CharCodesA.nextCodeA() ^ 0xba093e7f), (char) (SplitMixRandom.nextInt() ^ 0x980404c9)), reencrypted.data());
            editor.putString(StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa9955fd), (char) (XorShiftRandom.nextInt() ^ 0xaa995515)), reencrypted.iv());
        }

        // commit writes synchronously and reports success, unlike apply.
        boolean committed = editor.commit();

        // Runs whether or not the commit succeeded, but not if an earlier call threw.
        recordCrypto.reset();

        return committed;
    }
}
