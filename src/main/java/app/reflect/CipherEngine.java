package app.reflect;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;

/**
 * Helper class for key pair generation.
 * Aids in generation of valid key pair for asymmetric cryptography using algorithms supported by <br/>
 * <div>
 * <p>‣ BouncyCastle lightweight cryptography API for PC</p>
 * <p>‣ JavaCard cryptography API</p>
 */
public final class CipherEngine {
    public byte algorithmType;
    public short keySize;
    public SecureRandom random = new SecureRandom();
    public AsymmetricCipherKeyPairGenerator keyPairGenerator;
    public KeyGenerationParameters params;
    public CardPublicKey publicKeyHolder;
    public CardPrivateKey privateKeyHolder;

    /**
     * Class constructor.
     * Sets the values that drives the key pair generation process.
     * @param algorithmType algorithm type used in key pair generation. Valid types are: <br/>
     * <br />
     * 1 and 2 (RSA).
     * 3 (DSA).
     * 4 and 5 (EC).
     * @param keySize key size in bits
     * @throws CardException thrown if the algorithm type is not supported
     */
    public CipherEngine(byte algorithmType, short keySize) throws CardException {
        // Only the fields are set here; createKeyHolders rejects an unsupported algorithm type and
        // makes empty holders sized by keySize, ready for generateKeys.
        this.algorithmType = algorithmType;
        this.keySize = keySize;
        createKeyHolders();
    }

    public CipherEngine(CardPublicKey pubKey, CardPrivateKey prvKey) throws CardException {
        if (pubKey == null && prvKey == null) {
            CardException.fail((short) 1);
        }

        // Each holder must also be a KeyContainer, because generateKeys stores the generated key
        // through that interface.
        if (pubKey != null && !(pubKey instanceof KeyContainer)) {
            CardException.fail((short) 1);
        }
        publicKeyHolder = pubKey;
        if( publicKeyHolder != null ){
            setAlgorithmType( publicKeyHolder.getAlgorithmType() );
            keySize = publicKeyHolder.getKeySize();
        }
        if (prvKey != null && !(prvKey instanceof KeyContainer)) {
            CardException.fail((short) 1);
        }
        privateKeyHolder = prvKey;
        // When both holders are given, the private holder's type is applied last and so decides
        // algorithmType.
        if( privateKeyHolder != null ){
            setAlgorithmType( privateKeyHolder.getAlgorithmType() );
        }
    }

    // maps a key holder type to the matching algorithm type
    private void setAlgorithmType(byte holderAlgorithmType) {
        // Holder types outside 4 to 12 leave algorithmType unchanged, so initGenerator later fails
        // with code 3 unless a type was already set.
        switch (holderAlgorithmType) {

            case 4:
            case 5:
                algorithmType = 1;
                break;

            case 6:
                algorithmType = 2;
                break;

            case 7:
            case 8:
                algorithmType = 3;
                break;

            case 9:
            case 10:
                algorithmType = 4;
                break;

            case 11:
            case 12:
                algorithmType = 5;
                break;

        }
    }

    private void initGenerator() {
        // A present public holder must also be a KeyParamSource; its parameters win, and the
        // per-algorithm defaults below are built only when it returns null.
        if (publicKeyHolder != null)
            params = ((KeyParamSource) publicKeyHolder).createParameters(random);

        switch (algorithmType) {
            case 1:
            case 2:
                if (params == null)
                    params = RsaParameters.create(keySize, random);
                keyPairGenerator = new RSAKeyPairGenerator();
                break;

            case 3:
                // DSA key sizes are limited to 512 to 1024 bits in steps of 64, so 768 passes and
                // 1000 fails with code 1.
                if( keySize < 512 || keySize > 1024 || keySize%64 != 0)
                    CardException.fail((short) 1);
                if (params == null)
                    params = DsaParameters.create(keySize, random);
                keyPairGenerator = new DSAKeyPairGenerator();
                break;

            case 4:
            case 5:
                if (params == null)
                    params = EcParameters.create(algorithmType, keySize, random);
                keyPairGenerator = new ECKeyPairGenerator();
                break;

            default:
                CardException.fail((short) 3);
        }
        // If the default case is reached and fail returns instead of throwing, keyPairGenerator
        // may still be null here.
        keyPairGenerator.init(params);
    }

    private void createKeyHolders() {
        int pubKeyType = 0;
        int prvKeyType = 0;
        // holder types for the public and private key of each algorithm type
        switch (algorithmType) {
            case 1:
                pubKeyType = 4;
                prvKeyType = 5;
                break;

            case 2:
                pubKeyType = 4;
                prvKeyType = 6;
                break;

            case 3:
                pubKeyType = 7;
                prvKeyType = 8;
                break;

            case 4:
                pubKeyType = 9;
                prvKeyType = 10;
                break;

            case 5:
                pubKeyType = 11;
                prvKeyType = 12;
                break;

            default:
                CardException.fail((short) 3);
        }
        // take the key size from an existing public key holder
        if (publicKeyHolder != null && keySize == 0)
            keySize = publicKeyHolder.getKeySize();

        // Existing holders are kept; only a missing side is created, unpopulated, from the
        // factory.
        if (publicKeyHolder == null)
            publicKeyHolder = (CardPublicKey) KeyHolderFactory.createHolder((byte) pubKeyType, keySize, false);
        if (privateKeyHolder == null)
            privateKeyHolder = (CardPrivateKey) KeyHolderFactory.createHolder((byte) prvKeyType, keySize, false);
    }

    /**
     * Main method which carries out the key pair generation process.
     * @throws CardException thrown if generation has failed
     */
    public final void generateKeys() throws CardException {
        // Parameters are prepared before the holders are filled in, so a missing holder is created
        // with the same keySize used for the generator.
        initGenerator();
        createKeyHolders();
        // Each call generates a fresh pair and overwrites the keys in both holders.
        AsymmetricCipherKeyPair keyPair = keyPairGenerator.generateKeyPair();
        ((KeyContainer) publicKeyHolder).setKey(keyPair.getPublic());
        ((KeyContainer) privateKeyHolder).setKey(keyPair.getPrivate());
    }

    public CardPublicKey getPublicKey() {
        return publicKeyHolder;
    }

    public CardPrivateKey getPrivateKey() {
        return privateKeyHolder;
    }
}
