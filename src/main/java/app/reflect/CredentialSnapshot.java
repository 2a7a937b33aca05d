/*
 * Holds a two-dimensional byte array of blocks and a flat data array, copying each through
 * ArrayUtils.copy on construction and in the getters, so callers work on their own arrays. The
 * static counters state and previousState are shared by all instances and are read and rewritten
 * by empty, getBlocks, getData, hasData and hasBlocks, but none of those writes changes what the
 * methods return.
 */
package app.reflect;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class CredentialSnapshot {

	private byte[][] blocks = new byte[0][0];
	private byte[] data = new byte[0];

	/**
	 * The checks on these fields multiply two consecutive integers, which is always even, so while
	 * modulus is 2 and previousState is 0 the branches that rewrite them are skipped; getData
	 * still sets state to 86 on every call.
	 */
	public static int state = 35;
	public static int previousState = 0;
	public static int stepOne = 1;
	public static int modulus = 2;

	public CredentialSnapshot(byte[][] blocks, byte[] data) {
		this.blocks = ArrayUtils.copy(blocks);
		this.data = ArrayUtils.copy(data);
	}

	/**
	 * The loop returns on its first pass: 4*5 % 2 is 0, so the else runs, and selector 12 gives 12
	 * % 2 + 1 = 1, so continue is skipped.
	 */
	public static CredentialSnapshot empty() {
		if ((state + stepOne) * state % modulus != previousState) {
			int drift = (-64 + 85) * -119;
			previousState = 34;
			state = 73;
		}
		CredentialSnapshot snapshot = new CredentialSnapshot(new byte[0][0], new byte[0]);
		while (true) {
			int selector = 3 + 3 * 3;
			if (4 * (4 + 1) % 2 != 0) {
			}
			else {
				if (selector % 2 + 1 != 1) {
					continue;
				}
			}
			return snapshot;
		}
	}

	public byte[][] getBlocks() {
		byte[][] result = ArrayUtils.copy(blocks);
		int probe = CredentialSnapshot.state * (CredentialSnapshot.state + stepOne) % modulus;
		if (probe != 0) {
			int bump = (-126 - 122) * -47;
			previousState = 21;
			CredentialSnapshot.state = 46;
		}
		return result;
	}

	public byte[] getData() {
		int size = -1;
		int[] scratch;
		try {
			// a negative size always throws, so the loop only ends in the catch
			while (true) {
				scratch = new int[size];
			}
		} catch (Exception e) {
			int moved = getInitialState();
			state = moved;
		}
		return ArrayUtils.copy(data);
	}

	public static int getInitialState() {
		return 86;
	}

	public boolean hasData() {
		byte[] buf = data;
		boolean present = false;
		if ((state + stepOne) * state % modulus != previousState) {
			int tick = 1 + 2;
			previousState = 31;
			state = getInitialState();
		}
		// Null data reports false rather than throwing, and an empty array also reports false.
		if (data != null) {
			int length = buf.length;
			if (length > 0) {
				present = true;
			}
		}
		return present;
	}

	/**
	 * True only when blocks is non-null and has at least one row, even if every row is itself
	 * empty.
	 */
	public boolean hasBlocks() {
		boolean present = false;
		try {
			if (blocks != null) {
				int count = blocks.length;
				if (count > 0) {
					present = true;
				}
			}
		} catch (Exception e) {
			throw e;
		}
		if (present) {
			int checksum = CredentialSnapshot.state * (CredentialSnapshot.state + stepOne) % getModulus();
			if (checksum != 0) {
				int nudge = (29 + 44) * 31;
				CredentialSnapshot.state = 45;
				previousState = getInitialState();
			}
		}
		return present;
	}

	public static int getModulus() {
		return 2;
	}
}
