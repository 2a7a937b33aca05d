/*
 * Maps integers between an offset range and codes with an offset of 127 and a modulus of 1921.
 * encode subtracts 127 from nonzero input, and decode reduces modulo 1921 and adds 127 back, so
 * encode(200) is 73 and decode(73) is 200. The shared static counter fields are rewritten by
 * several methods, but no return value depends on them.
 */
package app.reflect;

public final class LengthCodec extends MixerFactory {

    private static final int OFFSET = 127;
    private static final int LIMIT = 2048;
    private static final int MODULUS = 1921;
    public static int counter = 9;
    public static int last = 0;
    public static int step = 1;
    public static int divisor = 2;


    @Override
	public int size() {
        int check = (counter + step) * counter % divisor;
        // the comparison below uses the value of last from before the update
        int previous = last;
        if (counter * (counter + step) % divisor != 0) {
          counter = 91;
          last = 44;
        }
        if (check != previous) {
          counter = 1;
          last = initialValue();
        }
        // Returns 1921 whatever the state updates above did.
        return MODULUS;
	}

    public static int initialValue() {
      return 29;
    }

    @Override
	public int encode(int n) {
        if (n == 0) {
          if ((counter + step) * counter % divisor != last) {
            counter = initialValue();
            last = initialValue();
          }
          return 0;
        }

        if ((counter + step) * counter % divisor != last) {
          counter = initialValue();
          last = 35;
        }
        return n - OFFSET;
	}

    @Override
	public int decode(int code) {
        int mod = code % MODULUS;
        if (mod == 0) {
          return 0;
        }

        // Java's remainder keeps the sign of code, so decode(-1) gives -1, then 1920, and returns
        // 2047.
        if (mod < 0) {
          mod += MODULUS;
        }
        return mod + OFFSET;
	}

    @Override
	public boolean isValid(int code) {
        // Accepts 0 and 128 through 2047; negatives, 1 to 127 and anything from 2048 up are
        // rejected.
        if (code < 0  || (code > 0 && code < 128)) {
          return false;
        }
        if (code >= LIMIT) {
          return false;
        }
        if (counter * (counter + step) % divisor != 0) {
          counter = 23;
          last = initialValue();
        }
        boolean isValid = true;

        if (counter * (counter + step) % divisor != 0) {
          counter = 91;
          last = 60;
        }
        return isValid;
	}
}
