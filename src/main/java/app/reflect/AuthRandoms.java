/*
 * Holds four byte arrays produced during authentication. The constructor rejects any null or empty
 * array and stores copies of the rest. Each getter returns a new copy, so no caller can change the
 * stored arrays.
 */
package app.reflect;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

public class AuthRandoms {
    
     private final byte[] randomIfd;
    private final byte[] randomIcc;
    private final byte[] third;
    private final byte[] fourth;

    public AuthRandoms(byte[] randomIfd, byte[] randomIcc, byte[] third, byte[] fourth) {
		// The checks run before any copy is made, so a null array raises the descriptive exception
		// instead of a NullPointerException from Arrays.copyOf.
		requireNonEmpty("randomIfd", randomIfd);
		requireNonEmpty("randomIcc", randomIcc);
		requireNonEmpty("", third);
		requireNonEmpty("", fourth);
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.third = Arrays.copyOf(third, third.length);
        this.fourth = Arrays.copyOf(fourth, fourth.length);
    }

	private static void requireNonEmpty(String name, byte[] value) {
		if (value == null || value.length == 0) {
			throw new SeosException(name + " generated during authentication is empty");
		}
	}

	public byte[] getRandomIfd() {
		return Arrays.copyOf(randomIfd, randomIfd.length);
	}

	public byte[] getRandomIcc() {
		return Arrays.copyOf(randomIcc, randomIcc.length);
	}

	public byte[] getThird() {
		return Arrays.copyOf(third, third.length);
	}

	public byte[] getFourth() {
		return Arrays.copyOf(fourth, fourth.length);
	}

}
