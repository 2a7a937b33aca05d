package app.reflect;

public final class KeyContext {

    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;

    private CipherEngine engine;

    /**
     * The type and size are handed straight to the engine; no keys exist until generateKeys runs.
     */
    public KeyContext(byte type, short size) throws CardException {
        engine = new CipherEngine(type, size);
    }

    public KeyContext(CardPublicKey publicKey, CardPrivateKey privateKey)
            throws CardException {
        engine = new CipherEngine(publicKey, privateKey);
    }

    /**
     * Must run before getPublicKey or getPrivateKey return generated keys when built from a type and size.
     */
    public final void generateKeys() throws CardException {
        engine.generateKeys();
    }

    /**
     * Returns whatever the engine currently holds as the public key.
     */
    public CardPublicKey getPublicKey() {
        return engine.getPublicKey();
    }

    public CardPrivateKey getPrivateKey() {
        return engine.getPrivateKey();
    }
}
