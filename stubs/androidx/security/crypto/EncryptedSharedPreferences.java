// Replacement for androidx.security:security-crypto's EncryptedSharedPreferences (not served here): the called members only, over a real SharedPreferences file.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for {@code EncryptedSharedPreferences} of androidx.security:security-crypto, which is not served here:
 * only the members this project calls, over a real {@link SharedPreferences} file. Key names are encrypted
 * deterministically (AES-GCM under an IV that is an HMAC-SHA256 of the name, in the manner of AES-SIV), values with
 * AES-GCM under a random IV, bound to their encrypted name. Both keys are derived from the {@link MasterKey}. Files
 * written by the library itself cannot be read.
 */
public final class EncryptedSharedPreferences implements SharedPreferences {

    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final byte STRING = 0;
    private static final byte STRING_SET = 1;
    private static final byte INT = 2;
    private static final byte LONG = 3;
    private static final byte FLOAT = 4;
    private static final byte BOOLEAN = 5;

    private final SharedPreferences prefs;
    private final SecretKey nameKey;
    private final byte[] nameIvKey;
    private final SecretKey valueKey;
    private final SecureRandom random = new SecureRandom();
    private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();

    private EncryptedSharedPreferences(SharedPreferences prefs, SecretKey masterKey) throws GeneralSecurityException {
        this.prefs = prefs;
        this.nameKey = new SecretKeySpec(derive(masterKey, "name"), "AES");
        this.nameIvKey = derive(masterKey, "name-iv");
        this.valueKey = new SecretKeySpec(derive(masterKey, "value"), "AES");
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
            PrefKeyEncryptionScheme prefKeyEncryptionScheme, PrefValueEncryptionScheme prefValueEncryptionScheme)
            throws GeneralSecurityException, IOException {
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                masterKey.getKey());
    }

    private static byte[] derive(SecretKey masterKey, String label) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(masterKey);
        return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
    }

    private String encryptName(String name) {
        try {
            byte[] plain = name.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(nameIvKey, "HmacSHA256"));
            byte[] iv = Arrays.copyOf(mac.doFinal(plain), IV_SIZE);
            return Base64.encodeToString(seal(nameKey, iv, plain, null), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt key " + name, e);
        }
    }

    private String decryptName(String encrypted) {
        try {
            return new String(open(nameKey, Base64.decode(encrypted, Base64.NO_WRAP), null), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecurityException("Could not decrypt key", e);
        }
    }

    private String encryptValue(String encryptedName, Object value) {
        try {
            byte[] iv = new byte[IV_SIZE];
            random.nextBytes(iv);
            byte[] sealed = seal(valueKey, iv, encode(value), encryptedName.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            throw new SecurityException("Could not encrypt value", e);
        }
    }

    private Object decryptValue(String encryptedName, String encrypted) {
        try {
            byte[] sealed = Base64.decode(encrypted, Base64.NO_WRAP);
            return decode(open(valueKey, sealed, encryptedName.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new SecurityException("Could not decrypt value", e);
        }
    }

    private static byte[] seal(SecretKey key, byte[] iv, byte[] plain, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        byte[] encrypted = cipher.doFinal(plain);
        byte[] sealed = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, sealed, IV_SIZE, encrypted.length);
        return sealed;
    }

    private static byte[] open(SecretKey key, byte[] sealed, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, IV_SIZE));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(sealed, IV_SIZE, sealed.length - IV_SIZE);
    }

    private static byte[] encode(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (value instanceof String) {
            out.writeByte(STRING);
            out.write(((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof Set) {
            out.writeByte(STRING_SET);
            for (Object item : (Set<?>) value) {
                byte[] text = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
            }
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) value);
        } else {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        }
        return bytes.toByteArray();
    }

    private static Object decode(byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        switch (in.readByte()) {
            case STRING:
                return new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8);
            case STRING_SET:
                Set<String> set = new HashSet<>();
                while (in.available() > 0) {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    set.add(new String(text, StandardCharsets.UTF_8));
                }
                return set;
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case BOOLEAN:
                return in.readBoolean();
            default:
                throw new IOException("Unknown value type");
        }
    }

    private Object getValue(String key) {
        String encryptedName = encryptName(key);
        String encrypted = prefs.getString(encryptedName, null);
        return encrypted == null ? null : decryptValue(encryptedName, encrypted);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            all.put(decryptName(entry.getKey()), decryptValue(entry.getKey(), (String) entry.getValue()));
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        Object value = getValue(key);
        return value != null ? (String) value : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = getValue(key);
        return value != null ? (Set<String>) value : defValues;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object value = getValue(key);
        return value != null ? (Integer) value : defValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        Object value = getValue(key);
        return value != null ? (Long) value : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Object value = getValue(key);
        return value != null ? (Float) value : defValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object value = getValue(key);
        return value != null ? (Boolean) value : defValue;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(encryptName(key));
    }

    @Override
    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private final class Editor implements SharedPreferences.Editor {

        private final Object removed = new Object();
        private final Map<String, Object> changes = new LinkedHashMap<>();
        private boolean clear;

        private SharedPreferences.Editor put(String key, Object value) {
            changes.put(key, value == null ? removed : value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            return put(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            return put(key, null);
        }

        @Override
        public SharedPreferences.Editor clear() {
            clear = true;
            return this;
        }

        private SharedPreferences.Editor encrypted() {
            SharedPreferences.Editor editor = prefs.edit();
            if (clear) {
                editor.clear();
            }
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                String encryptedName = encryptName(change.getKey());
                if (change.getValue() == removed) {
                    editor.remove(encryptedName);
                } else {
                    editor.putString(encryptedName, encryptValue(encryptedName, change.getValue()));
                }
            }
            return editor;
        }

        private void notifyListeners() {
            for (String key : changes.keySet()) {
                for (OnSharedPreferenceChangeListener listener : listeners) {
                    listener.onSharedPreferenceChanged(EncryptedSharedPreferences.this, key);
                }
            }
        }

        @Override
        public boolean commit() {
            boolean committed = encrypted().commit();
            notifyListeners();
            return committed;
        }

        @Override
        public void apply() {
            encrypted().apply();
            notifyListeners();
        }
    }
}
