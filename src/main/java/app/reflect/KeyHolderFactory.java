package app.reflect;

import java.security.SecureRandom;

import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * Builds empty card keys (as Java Card's KeyBuilder.buildKey): holder types 4..12, public or private by type.
 */
public final class KeyHolderFactory {

    private KeyHolderFactory() {
    }

    public static Object createHolder(byte type, short keySize, boolean keyEncryption) {
        // Types outside 4..12 are handed to CardException.fail with REASON_3.
        if (type < 4 || type > 12) {
            CardException.fail(CardException.REASON_3);
        }
        return new CardKey(type, keySize);
    }

    /** A card key of one holder type: empty until a pair is generated for it. */
    static final class CardKey implements CardPublicKey, CardPrivateKey, KeyContainer, KeyParamSource {
        private final byte type;
        private final short keySize;
        /**
         * Null until setKey is called with a generated key.
         */
        private AsymmetricKeyParameter key;

        CardKey(byte type, short keySize) {
            this.type = type;
            this.keySize = keySize;
        }

        @Override
        public byte getAlgorithmType() {
            return type;
        }

        @Override
        public short getKeySize() {
            return keySize;
        }

        @Override
        public void setKey(AsymmetricKeyParameter key) {
            this.key = key;
        }

        public AsymmetricKeyParameter getKey() {
            return key;
        }

        /** The default parameters of this key's algorithm, at this key's size. */
        @Override
        public KeyGenerationParameters createParameters(SecureRandom random) {
            // Types 4 to 6 take RSA parameters, 7 and 8 DSA, and the rest EC.
            switch (type) {
                case 4:
                case 5:
                case 6:
                    return RsaParameters.create(keySize, random);
                case 7:
                case 8:
                    return DsaParameters.create(keySize, random);
                default:
                    // The first argument is 4 for types 9 and 10 and 5 for 11 and 12; for example
                    // type 11 at size 256 calls EcParameters.create(5, 256, random).
                    return EcParameters.create(type < 11 ? (byte) 4 : (byte) 5, keySize, random);
            }
        }
    }
}
