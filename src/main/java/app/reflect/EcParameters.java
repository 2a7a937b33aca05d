/*
 * Builds EC key generation parameters from a SEC named curve picked by algorithm type and key
 * size, pairing its domain (curve, G, n, h) with the caller's random source. A pair with no
 * matching curve fails with CardException REASON_1.
 */
package app.reflect;

import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

/**
 * Default EC key generation parameters: the SEC 2 curve of the key size, over F2m (algorithm type 4) or
 * Fp (algorithm type 5).
 */
public final class EcParameters {

    private EcParameters() {
    }

    public static KeyGenerationParameters create(byte algorithmType, short keySize, SecureRandom random) {
        X9ECParameters curve = SECNamedCurves.getByName(curveName(algorithmType, keySize));
        // curveName gives a name no curve has for an unlisted size, and getByName then returns
        // null; fail always throws, so curve is non-null past this check.
        if (curve == null) {
            CardException.fail(CardException.REASON_1);
        }
        return new ECKeyGenerationParameters(
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()), random);
    }

    private static String curveName(byte algorithmType, short keySize) {
        if (algorithmType == 4) {
            switch (keySize) {
                case 113: return "sect113r1";
                case 131: return "sect131r1";
                case 163: return "sect163r2";
                case 193: return "sect193r1";
                case 233: return "sect233r1";
                case 283: return "sect283r1";
                case 409: return "sect409r1";
                case 571: return "sect571r1";
                default: return "";
            }
        }
        // Any type other than 4 lands here; for example type 5 with 256 gives secp256r1, but 163,
        // valid for type 4, matches nothing.
        switch (keySize) {
            case 112: return "secp112r1";
            case 128: return "secp128r1";
            case 160: return "secp160r1";
            case 192: return "secp192r1";
            case 224: return "secp224r1";
            case 256: return "secp256r1";
            case 384: return "secp384r1";
            case 521: return "secp521r1";
            default: return "";
        }
    }
}
