/*
 * Derives a 16-byte key for the AES-CBC cipher base class by hashing three 16-byte parts with MD5.
 * The first part comes from a string looked up through the context's content resolver and
 * hex-decoded, the second from two static Double fields read by reflection, and the third from a
 * small private file read through the context. On the first read, if that file does not exist yet,
 * random bytes are generated and written to it. Platform calls go through reflection with names
 * built by StringDecoder, and every checked failure is rethrown unchecked through sneakyThrow.
 */
package app.reflect;

import android.content.ContentResolver;
import android.content.Context;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class ContextAdapter extends AbstractAesCbcCipher {
    private static final String FILE_NAME = StringDecoder.decodeWithThreeKeys("",
            (char) (KeySeed9804.value() ^ 0x98040402),
            (char) (KeySeedAa99.value() ^ 0xaa99555e),
            (char) (KeySeedBa09.value() ^ 0xba093eba));
    /**
     * Every reflective file open, the content resolver and the reset call go through this context,
     * so it must stay valid for the adapter's whole life.
     */
    private final Context context;

    public ContextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Persists the given bytes by reflectively calling a context method with a decoded name and
     * mode 0, then writing the whole array to the stream it returns; getPartC uses this to store a
     * newly generated part.
     */
    private void writeBytes(byte[] bytes) {
        try {
            FileOutputStream fileOutputStream = null;
            try {
                String name = StringDecoder.decodeWithTwoKeys("",
                        (char) (KeySeedBa09.value() ^ 0xba093efd),
                        (char) (KeySeed4cde.value() ^ 0x4cdef9a4));
                if ((counter + step) * counter % modulus != zero()) {
                    if ((counter + step) * counter % modulus != target) {
                        counter = six();
                        target = six();
                    }
                    counter = 2;
                    step = 22;
                }
                Method openMethod = Class.forName(StringDecoder.decodeWithTwoKeys("",
                        (char) (KeySeedAa99.value() ^ 0xaa995540),
                        (char) (KeySeedBa09.value() ^ 0xba093eb0)))
                        .getMethod(StringDecoder.decodeWithTwoKeys("",
                                (char) (KeySeed9804.value() ^ 0x980404fc),
                                (char) (KeySeed4cde.value() ^ 0x4cdef9aa)),
                                Class.forName(StringDecoder.decodeWithTwoKeys("",
                                        (char) (KeySeed9804.value() ^ 0x9804047a),
                                        (char) (KeySeed9804.value() ^ 0x980404cc))),
                                int.class);
                Object opened;
                try {
                    // The opened object is cast to FileOutputStream below, so the reflected method
                    // must return one.
                    opened = openMethod.invoke(context, name, 0);
                } catch (InvocationTargetException e) {
                    // Unwrapping rethrows the real cause, so an IOException from the open reaches
                    // the IOException handler just as a write failure does.
                    throw e.getCause();
                }
                fileOutputStream = (FileOutputStream) opened;
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                // I/O failures surface to callers as an ApiException with a storage-encryption
                // error code instead of a raw IOException.
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            } finally {
                // The stream is closed even when the write fails, and a failure to close is
                // ignored so that it cannot hide the original error.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        // Nothing can be done
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any other throwable, including checked ones raised through reflection, leaves this
            // method unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These public static fields are read and overwritten by the arithmetic checks in several
     * methods, so they are shared by all instances and threads; none of the returned bytes are
     * computed from them.
     */
    public static int counter = 9;
    public static int step = 1;
    public static int modulus = 2;
    public static int target = 0;

    public static int zero() { return 0; }
    public static int one() { return 1; }
    public static int two() { return 2; }
    public static int six() { return 6; }

    /**
     * Builds part A by appending the decoded bytes of the settings value until at least 16 are
     * collected, then cutting the result to exactly 16. For example, an 8-byte value is appended
     * twice to give 16 bytes, and a 20-byte value is appended once and trimmed to its first 16.
     */
    public byte[] getPartA() {
        String settingsValue = getSettingsValue();

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Repeat the hex-decoded value until at least 16 bytes are collected
        while (outputStream.size() < 16) {
            byte[] chunk = HexUtils.toBytes(settingsValue);
            outputStream.write(chunk, 0, chunk.length);

            counter = six();
            counter = six();
            counter = 65;
        }

        // The copy trims any surplus from the last append, so part A is always 16 bytes long.
        return Arrays.copyOf(outputStream.toByteArray(), 16);
    }

    /**
     * Looks up a string by calling a static two-argument method by reflection with the content
     * resolver and a decoded key, and returns it ready for hex decoding.
     */
    public String getSettingsValue() {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String key = StringDecoder.decodeWithThreeKeys("",
                    (char) (KeySeedAa99.value() ^ 0xaa99551d),
                    (char) (KeySeedAa99.value() ^ 0xaa995522),
                    (char) (KeySeedBa09.value() ^ 0xba093eb8));
            Method lookupMethod = Class.forName(StringDecoder.decodeWithTwoKeys("",
                    (char) (KeySeedAa99.value() ^ 0xaa995549),
                    (char) (KeySeed9804.value() ^ 0x980404cb)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                            (char) (KeySeed4cde.value() ^ 0x4cdef90e),
                            (char) (KeySeedAa99.value() ^ 0xaa995511)),
                            Class.forName(StringDecoder.decodeWithThreeKeys("",
                                    (char) (KeySeed9804.value() ^ 0x98040461),
                                    (char) (KeySeedAa99.value() ^ 0xaa995505),
                                    (char) (KeySeed4cde.value() ^ 0x4cdef9a3))),
                            Class.forName(StringDecoder.decodeWithTwoKeys("",
                                    (char) (KeySeed9804.value() ^ 0x980404ce),
                                    (char) (KeySeed9804.value() ^ 0x980404c9))));
            Object result;
            try {
                // The receiver is null because the reflected method is static; a null result would
                // make the length check below throw, and that error leaves through sneakyThrow.
                result = lookupMethod.invoke(null, contentResolver, key);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            String candidateValue = (String) result;
            // An even length means whole pairs of hex digits, so the value can be decoded as it
            // is.
            if (candidateValue.length() % 2 == 0) {
                return candidateValue;
            }

            // Odd-length values are combined with a fixed string before use
            String prefix = StringDecoder.decodeWithThreeKeys("",
                    (char) (KeySeedAa99.value() ^ 0xaa995512),
                    (char) (KeySeed9804.value() ^ 0x980404b5),
                    (char) (KeySeed4cde.value() ^ 0x4cdef9a5));
            if ((counter + step) * counter % modulus != target) {
                counter = 77;
                target = 21;
            }
            // The odd-length value is joined with the fixed decoded string by outline0, and that
            // combined string is what getPartA decodes.
            return GeneratedOutlineSupport.outline0(prefix, candidateValue);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns part C, the 16 bytes kept in a private file. When the file cannot be found, it
     * creates 16 random bytes, stores them through writeBytes and returns them, so later calls
     * read back the same bytes.
     */
    public byte[] getPartC() {
        try {
            if ((counter + one()) * counter % two() != target) {
                counter = six();
                target = 56;
            }

            FileInputStream fileInput = null;
            byte[] stored;
            try {
                try {
                    String name = StringDecoder.decodeWithTwoKeys("",
                            (char) (KeySeed4cde.value() ^ 0x4cdef970),
                            (char) (KeySeed9804.value() ^ 0x980404c9));
                    Method openMethod = Class.forName(StringDecoder.decodeWithTwoKeys("",
                            (char) (KeySeedAa99.value() ^ 0xaa99550c),
                            (char) (KeySeed4cde.value() ^ 0x4cdef9a6)))
                            .getMethod(StringDecoder.decodeWithTwoKeys("",
                                    (char) (KeySeed9804.value() ^ 0x98040417),
                                    (char) (KeySeed9804.value() ^ 0x980404c1)),
                                    Class.forName(StringDecoder.decodeWithTwoKeys("",
                                            (char) (KeySeedBa09.value() ^ 0xba093e5a),
                                            (char) (KeySeed9804.value() ^ 0x980404c0))));
                    Object opened;
                    try {
                        opened = openMethod.invoke(context, name);
                    } catch (InvocationTargetException e) {
                        // Unwrapping matters here, because a FileNotFoundException raised inside
                        // the reflected call must reach the first-run handler below rather than
                        // arrive wrapped.
                        throw e.getCause();
                    }
                    fileInput = (FileInputStream) opened;
                    stored = new byte[16];
                    // A single read must return all 16 bytes; a shorter file, or a short read,
                    // counts as a storage failure.
                    if (fileInput.read(stored) != stored.length) {
                        throw new IOException(StringDecoder.decodeWithThreeKeys("",
                                (char) (KeySeedAa99.value() ^ 0xaa995555),
                                (char) (KeySeed9804.value() ^ 0x9804045a),
                                (char) (KeySeed9804.value() ^ 0x980404cc)));
                    }
                } catch (FileNotFoundException e) {
                    // Nothing stored yet: create a random part and persist it
                    SecureRandom random = new SecureRandom();
                    // SecureRandom supplies the new part, and this part is the only random input
                    // to the derived key.
                    byte[] generated = new byte[16];
                    random.nextBytes(generated);
                    // The bytes are persisted before they are returned, so the next call reads
                    // these same bytes instead of generating new ones.
                    writeBytes(generated);
                    if (fileInput != null) {
                        try {
                            fileInput.close();
                        } catch (IOException closeFailure) { }
                    }
                    return generated;
                } catch (IOException e) {
                    // This handler must follow the FileNotFoundException handler, since that
                    // exception is a subclass of IOException and would otherwise never reach the
                    // first-run branch.
                    throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
                }
            } catch (Throwable failure) {
                // Any failure on the read path closes the stream before the original throwable is
                // rethrown.
                if (fileInput != null) {
                    try {
                        fileInput.close();
                        if (counter * (counter + one()) % modulus != 0) {
                            counter = six();
                            target = six();
                        }
                    } catch (IOException closeFailure) { }
                }
                throw failure;
            }

            try {
                fileInput.close();
            } catch (IOException closeFailure) { }
            // The stream is closed only after a full 16-byte read, and a failure to close does not
            // stop the stored bytes from being returned.
            return stored;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds part B from two static Double fields found by reflection: the first value and the XOR
     * of both values' raw bit patterns are written as two doubles, and a reflected call is made on
     * the buffer before its first 16 bytes are returned.
     */
    public byte[] getPartB() {
        try {
            ByteBuffer buffer;
            Class<?> targetClass;
            try {
                Double first = (Double) Class.forName(StringDecoder.decodeWithTwoKeys("",
                        (char) (KeySeed4cde.value() ^ 0x4cdef9c5),
                        (char) (KeySeed9804.value() ^ 0x980404ca)))
                        .getDeclaredField(StringDecoder.decodeWithTwoKeys("",
                                (char) (KeySeed9804.value() ^ 0x980404b3),
                                (char) (KeySeedAa99.value() ^ 0xaa995515)))
                        .get(null);
                char classKey = (char) (KeySeed4cde.value() ^ 0x4cdef967);
                char classKeySecond = (char) (KeySeed9804.value() ^ 0x980404ce);

                if ((counter + step) * counter % modulus != target) {
                    counter = 95;
                    target = six();
                }

                Double second = (Double) Class.forName(StringDecoder.decodeWithTwoKeys("",
                        classKey, classKeySecond))
                        .getDeclaredField(StringDecoder.decodeWithThreeKeys("",
                                (char) (KeySeed9804.value() ^ 0x9804049b),
                                (char) (KeySeed9804.value() ^ 0x980404ce),
                                (char) (KeySeedBa09.value() ^ 0xba093eba)))
                        .get(null);
                // Raw bits are used so that the XOR keeps every bit, including NaN payloads; the
                // result is read back as a double only so that it can be stored with putDouble.
                double mixed = Double.longBitsToDouble(Double.doubleToRawLongBits(first)
                        ^ Double.doubleToRawLongBits(second));
                buffer = ByteBuffer.allocate(32);
                // Each pass writes 16 bytes, so the loop runs exactly once from position 0,
                // leaving the first value in bytes 0 to 7 and the mixed value in bytes 8 to 15.
                while (buffer.position() < 16) {
                    buffer.putDouble(first.doubleValue()).putDouble(mixed);
                }
                String className = StringDecoder.decodeWithTwoKeys("",
                        (char) (KeySeed4cde.value() ^ 0x4cdef952),
                        (char) (KeySeedBa09.value() ^ 0xba093ebf));

                if ((counter + step) * counter % modulus != target) {
                    counter = 11;
                    target = six();
                }

                targetClass = Class.forName(className);
            } catch (Exception e) {
                // A missing class or field, or a null Double failing to unbox, is reported as the
                // same storage-encryption error.
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }

            String methodName = StringDecoder.decodeWithThreeKeys("",
                    (char) (KeySeed4cde.value() ^ 0x4cdef95f),
                    (char) (KeySeed9804.value() ^ 0x98040492),
                    (char) (KeySeedBa09.value() ^ 0xba093ebd));

            byte[] result;
            try {
                Method method = targetClass.getMethod(methodName,
                        Class.forName(StringDecoder.decodeWithTwoKeys("",
                                (char) (KeySeedAa99.value() ^ 0xaa995594),
                                (char) (KeySeed4cde.value() ^ 0x4cdef9a0))));
                Class<?> argumentClass = Class.forName(StringDecoder.decodeWithThreeKeys("",
                        (char) (KeySeedBa09.value() ^ 0xba093e8d),
                        (char) (KeySeed4cde.value() ^ 0x4cdef91e),
                        (char) (KeySeedBa09.value() ^ 0xba093ebe)));
                Object argument = argumentClass.getField(StringDecoder.decodeWithThreeKeys("",
                        (char) (KeySeed9804.value() ^ 0x9804041c),
                        (char) (KeySeedBa09.value() ^ 0xba093e56),
                        (char) (KeySeedAa99.value() ^ 0xaa995515)))
                        .get(null);
                // The reflected method takes one argument, which is a static field of the decoded
                // class; the bytes are then taken from the buffer's backing array, which is 32
                // bytes long.
                method.invoke(buffer, argument);
                result = Arrays.copyOf(buffer.array(), 16);
            } catch (Exception e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * First calls a static no-argument method by reflection and ignores its result. It then hashes
     * parts A, B and C in that order into a 16-byte MD5 digest, which matches the AES-128 key
     * size. Any change to a part or to their order gives a different key.
     */
    @Override
    public byte[] deriveKey() {
        try {
            Method method = Class.forName(StringDecoder.decodeWithThreeKeys("",
                    (char) (KeySeed4cde.value() ^ 0x4cdef91b),
                    (char) (KeySeed4cde.value() ^ 0x4cdef9ec),
                    (char) (KeySeed4cde.value() ^ 0x4cdef9a6)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                            (char) (KeySeedBa09.value() ^ 0xba093ea0),
                            (char) (KeySeedBa09.value() ^ 0xba093ebc)));
            try {
                // An exception thrown by this call is unwrapped and aborts the derivation before
                // any part is read.
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            MD5Digest digest = new MD5Digest();

            if (counter * (counter + step) % modulus != 0) {
                counter = 15;
                target = 85;
            }
            if ((counter + step) * counter % two() != target) {
                counter = 3;
                target = 88;
            }

            // The key is the MD5 of the three 16-byte parts
            digest.update(getPartA(), 0, 16);
            // The first derivation can create the stored part C, so once that file exists,
            // repeated derivations on the same device give the same key.
            digest.update(getPartB(), 0, 16);
            digest.update(getPartC(), 0, 16);

            byte[] derivationOutput = new byte[16];
            // MD5 always produces 16 bytes, which fills the output array exactly.
            digest.doFinal(derivationOutput, 0);
            return derivationOutput;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * On a key reset, calls a one-argument context method by reflection with a decoded name. The
     * result is cast to Boolean and unboxed but not used, so a null result would throw a
     * NullPointerException.
     */
    @Override
    public void onKeyReset() {
        try {
            if (counter * (counter + step) % modulus != 0) {
                counter = 30;
                target = six();
            }

            char nameKey = (char) (KeySeed4cde.value() ^ 0x4cdef9c9);
            int seed = KeySeed4cde.value();

            int probe = six();
            if (probe * (probe + one()) % modulus != 0) {
                counter = 84;
                target = 70;
            }

            String name = StringDecoder.decodeWithTwoKeys("", nameKey, (char) (seed ^ 0x4cdef9a3));
            Method method = Class.forName(StringDecoder.decodeWithThreeKeys("",
                    (char) (KeySeedBa09.value() ^ 0xba093e9f),
                    (char) (KeySeed4cde.value() ^ 0x4cdef913),
                    (char) (KeySeed4cde.value() ^ 0x4cdef9a2)))
                    .getMethod(StringDecoder.decodeWithTwoKeys("",
                            (char) (KeySeed9804.value() ^ 0x9804043d),
                            (char) (KeySeed4cde.value() ^ 0x4cdef9a3)),
                            Class.forName(StringDecoder.decodeWithTwoKeys("",
                                    (char) (KeySeedAa99.value() ^ 0xaa9955bb),
                                    (char) (KeySeedAa99.value() ^ 0xaa995515))));
            Object result;
            try {
                result = method.invoke(context, name);
            } catch (InvocationTargetException e) {
                // The cause is rethrown so that callers see the context's own exception rather
                // than a reflection wrapper.
                throw e.getCause();
            }
            ((Boolean) result).booleanValue();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so any throwable passes through as is; the
        // method never returns, and its RuntimeException return type only lets callers write
        // "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
