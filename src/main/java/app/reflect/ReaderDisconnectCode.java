/*
 * Parses a byte message whose first byte is a status code and whose remaining bytes are a payload,
 * and maps the code to an OpeningStatus. Codes 1, 2 and 3 are success, rejected and anti-passback,
 * 4 to 6 are timed out, and anything else is reader failure.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

public class ReaderDisconnectCode {

    private final byte code;

    private final OpeningStatus status;

    private final byte[] payload;

    public ReaderDisconnectCode(byte[] data) {
        this.code = this.firstByte(data);
        this.payload = this.extractPayload(data);
        // Must come after code is assigned, because parseStatus is given this.code.
        this.status = this.parseStatus(this.code);
    }

    /**
     * This constructor leaves payload null, while the array constructor always gives at least an
     * empty array. getPayload can return either.
     */
    public ReaderDisconnectCode(byte code) {
        this.code = code;
        this.payload = null;
        this.status = this.parseStatus(this.code);
    }

    private OpeningStatus parseStatus(byte value) {
        if (value == 1) {
            return OpeningStatus.SUCCESS;
        } else {
            if (value == 2) {
                return OpeningStatus.REJECTED;
            } else {
                if (value == 3) {
                    return OpeningStatus.READER_ANTI_PASSBACK;
                } else {
                    // Bytes are signed, so a wire value such as 0x80 arrives as -128 and falls
                    // here with 7 and -1, giving READER_FAILURE.
                    if ((value < 4) || (value > 6)) {
                        if (value == 7) {
                            return OpeningStatus.READER_FAILURE;
                        } else {
                            return OpeningStatus.READER_FAILURE;
                        }
                    } else {
                        return OpeningStatus.TIMED_OUT;
                    }
                }
            }
        }
    }

    private byte firstByte(byte[] data) {
        // Null or empty data gives -1, which parseStatus maps to READER_FAILURE.
        byte result = -1;
        if ((data != null) && (data.length > 0)) {
            result = data[0];
        }
        return result;
    }

    private byte[] extractPayload(byte[] data) {
        byte emptyLength = 0;
        byte[] result = new byte[emptyLength];
        // Everything after the first byte is copied. For example, {2, 9, 8} gives code 2 and
        // payload {9, 8}, while a single byte gives an empty payload.
        if ((data != null) && (data.length > 1)) {
            result = new byte[(data.length - 1)];
            int index = 1;
            while (index < data.length) {
                int target = (index - 1);
                result[target] = data[index];
                index++;
            }
        }
        return result;
    }

    public boolean isTimeoutStatus() {
        boolean result;
        // Uses the same 4 to 6 range as parseStatus, so this is true exactly when the status is
        // TIMED_OUT.
        if ((this.code > 6) || (this.code < 4)) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    public OpeningStatus getStatus() {
        return this.status;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // For example, code 5 prints as "5 (TIMED_OUT)".
        return this.code + " (" + this.status + ")";
    }
}
