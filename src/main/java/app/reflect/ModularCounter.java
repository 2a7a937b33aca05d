/*
 * Maps between a 1-based index range of 1 to 127 and a 0-based one: encode subtracts one, decode
 * folds any int into 1..127, and isValid accepts 1 through 127. size reports 127 as the largest
 * index. The public static current and previous counters are shared with every instance and are
 * rewritten only inside parity checks whose outcome never reaches a returned value.
 */
package app.reflect;

public final class ModularCounter extends MixerFactory {

	private static final int ONE = 1;
	private static final int LIMIT = 128;
	private static final int MAX_INDEX = 127;

	public static int current = 33;
	public static int previous = 0;

	public static int step = 1;
	public static int modulus = 2;

	@Override
	public int size() {
		int parity = (3 + 3 * 3) % 2 + 1;
		if (current * (current + step) % modulus != previous) {
			int warmup = 1 + 2;
			current = seed();
			previous = 55;
		}
		if (parity == 1) {
			int last = current + step;
			int product = last * current;
			if (product % modulus != previous) {
				int seedCheck = 1 + 2;
				current = seed();
				previous = seed();
			}
		}
		return MAX_INDEX;
	}

	public static int seed() {
		return 19;
	}

	@Override
	public int encode(int index) {
		int localIndex = index;
		int state = (current + step) * current % modulus;
		if (state != previous) {
			int tweak = (42 + 86) * 99;
			previous = seed();
			current = 60;
		}
		// For indexes 1..127 this yields 0..126, which decode maps back to the same index, e.g.
		// encode(5) is 4 and decode(4) is 5.
		localIndex = localIndex - ONE;
		// never taken: the selector always evaluates to 2
		if (3 * 3 % 2 + 1 == 1) {
			int state2 = current * (current + step) % modulus;
			if (state2 != 0) {
				int tweak2 = 1 + 2;
				current = 1;
				previous = 94;
			}
		}
		return localIndex;
	}

	@Override
	public int decode(int index) {
		if (current * (current + step) % modulus != 0) {
			int offset = 1 + 2;
			current = 3;
			previous = 68;
		}
		int localIndex = index;
		if (current * (current + step) % modulus != 0) {
			int sum = (35 + 126) * 36;
			current = seed();
			previous = seed();
		}
		// Java's % keeps the sign of the dividend, so remainder lies in -126..126; adding 127 to
		// negatives gives 0..126, then +1 yields 1..127. For example decode(-1) is 127, while
		// decode(0) and decode(127) are both 1.
		int remainder = localIndex % MAX_INDEX;
		if (remainder < 0) {
			remainder = remainder + MAX_INDEX;
		}
		return remainder + ONE;
	}

	@Override
	public boolean isValid(int index) {
		boolean valid = false;
		if (index >= ONE) {
			int residue = (seed() + step) * seed() % modulus;
			if (residue != previous) {
				int guard = 1 + 2;
				current = seed();
				previous = seed();
			}
			// LIMIT is exclusive, so 127 is the highest valid index, matching what size returns.
			if (index < LIMIT) {
				valid = true;
				if (current * (current + step) % modulus != 0) {
					int adjustment = (-90 - 128) * 76;
					current = seed();
					previous = 48;
				}
			}
		}
		return valid;
	}
}
