/*
 * Holds a copy of a 5-to-16-byte key identifier and offers byte-level comparison and copying
 * against buffers or other instances. Every comparison and copy goes through ByteOps, and
 * comparisons count as a match only when arrayCompare returns 0.
 */
package app.reflect;

public class KeyData {

    public byte[] data;

    /**
     * Copies length bytes from src at srcOffset, so later changes to src do not touch this
     * instance.
     */
    public KeyData(byte[] src, short srcOffset, byte length)
        throws SystemFailure, NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        // Lengths outside 5 to 16 are signalled through SystemFailure with reason 1.
        if (length < 5 || length > 16) {
            SystemFailure.throwIt((short) 1);
        }
        this.data = new byte[length];
        ByteOps.arrayCopy(src, srcOffset, this.data, (short) 0, length);
    }

    /**
     * Returns the stored length, so callers learn how many bytes were written at offset.
     */
    public final byte copyTo(byte[] handle, short offset) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        ByteOps.arrayCopy(this.data, (short) 0, handle, offset, (short) this.data.length);
        return (byte)this.data.length;
    }

    @Override
	public final boolean equals(Object obj) throws SecurityException {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof KeyData)) {
            return false;
        }
        byte[] cmp = ((KeyData)obj).data;
        if (cmp.length != this.data.length) {
            return false;
        }
        return ByteOps.arrayCompare(cmp, (short) 0, this.data, (short)0, (short) this.data.length) == 0;
    }

    /**
     * Needs an exact length match first, then compares length bytes of handle from offset.
     */
    public final boolean matches(byte[] handle, short offset, byte length) throws ArrayIndexOutOfBoundsException, SecurityException {
        if (length != this.data.length) {
            return false;
        }
        return ByteOps.arrayCompare(handle, offset, this.data, (short) 0,  length) == 0;
    }

    /**
     * Compares the first len2 bytes of the stored data, so a shorter buffer can match as a prefix.
     */
    public final boolean prefixMatches(byte[] arr2, short off2, byte len2) throws ArrayIndexOutOfBoundsException, SecurityException {
        if (len2 > this.data.length) {
            return false;
        }
        return ByteOps.arrayCompare(arr2, off2, this.data, (short) 0, (short) len2) == 0;
    }

    /**
     * Compares only the first five bytes, the constructor's minimum length.
     */
    public final boolean matchesFirstFive(KeyData other) throws SecurityException {
        if (other == null) {
            return false;
        }

        return ByteOps.arrayCompare(
            this.data, (short)0,
            other.data, (short)0, (short) 5
        ) == 0;
    }

    public final byte copyRange(short srcOffset, byte[] dest, short destOffset, byte length) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        short actualLength = (short) length;
        // A length of 0 means copy the rest of the data: with 16 stored bytes and srcOffset 4, 12
        // bytes are copied and 12 returned.
        if (length == 0) {
            actualLength = (short) (this.data.length - srcOffset);
        }
        ByteOps.arrayCopy(this.data, srcOffset, dest, destOffset, actualLength);
        return (byte) actualLength;
    }
}
