/*
 * Reads one-time-password data from a mobile key on a secure element. Each read opens its own
 * session that selects the key's application by its identifier OID, with the privacy keyset
 * disabled on key number 0. It then fetches one object, checks the command status, and closes the
 * session in a finally block. The two read methods differ only in which object they request and
 * how they unpack it.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

public class OtpReader {
    private final MobileKey mobileKey;
    /**
     * Only opens sessions. Inside each method a local Session variable shadows this name, so
     * this.session means this field.
     */
    private final SeosSecureElementSession session;


    /**
     * Returns the formatted OTP value. It throws SessionException if opening the session or
     * executing the command fails, and SecureElementException if the success check passes but the
     * card returns no data.
     */
    public String readOtpValue() throws SessionException {
        // Set to null first so the finally block closes only a session that actually opened.
        Session session = null;
        try {
            SessionParameters sessionParameters = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(this.mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0)).build();

            session = this.session.openSession(sessionParameters);
            CommandResult getOtpValueResponse = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));

            // Runs before the response data is read, so a failed status never reaches the cast
            // below.
            CommandResultChecker.checkSuccess(getOtpValueResponse, StringDecoder.decodeString("", (char) (CharCodesD.nextCodeB() ^ 0x4cdef9d7), (char) (CharCodesA.nextCodeA() ^ 0xba093eb9)));

            if (getOtpValueResponse.hasResponseData()) {
                return ((OtpValue) getOtpValueResponse.responseData()).formatted();
            } else {
                // The message ends with the key's string form to identify which key returned
                // nothing.
                throw new SecureElementException(StringDecoder.decodeStringB("", (char) (CharCodesD.nextCodeB() ^ 0x4cdef938), (char) (CharCodesD.nextCodeB() ^ 0x4cdef962), (char) (SplitMixRandom.nextInt() ^ 0x980404cc)) + this.mobileKey);
            }
        } finally {
            // Closing in finally releases the session on both the return path and the throw path.
            if (session != null)
                session.close();
        }
    }

    public OtpReader(SeosSecureElementSession session, MobileKey mobileKey) {
        this.session = session;
        this.mobileKey = mobileKey;
    }

    /**
     * Same sequence as readOtpValue, but it requests the counter object and returns its numeric
     * value as a long.
     */
    public long readOtpCounter() throws SessionException {
        Session session = null;
        try {
            SessionParameters sessionParameters = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(this.mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0)).build();

            session = this.session.openSession(sessionParameters);
            CommandResult getOtpCounterResponse = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));

            CommandResultChecker.checkSuccess(getOtpCounterResponse, StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa9955b5), (char) (CharCodesD.nextCodeB() ^ 0x4cdef9a3)));

            if (getOtpCounterResponse.hasResponseData()) {
                // The cast is chosen to match the requested object type. Requesting a different
                // object here would fail with a ClassCastException.
                return ((OtpCounter) getOtpCounterResponse.responseData()).counter();
            } else {
                throw new SecureElementException(StringDecoder.decodeString("", (char) (CharCodesD.nextCodeB() ^ 0x4cdef947), (char) (CharCodesD.nextCodeB() ^ 0x4cdef9a7)) + this.mobileKey);
            }
        } finally {
            if (session != null)
                session.close();
        }
    }
}
