/*
 * Second source of a fixed int for BleScanner2's character keys, using the same lazy ten-step
 * caching as SplitMixRandom. nextLong() returns the sum of its two state words before stepping.
 * The old second word becomes the first, and the new second word mixes both with shifts of 23, 18
 * and 5.
 */
package app.reflect;

public class XorShiftRandom {

    public static long stateA = 6483297684288618979L;
    public static long stateB = 5744203910591059962L;
    public static boolean initialized = false;
    public static long cachedValue = 2;

    public static long nextLong() {
        long a = stateA;
        long b = stateB;
        long sum = a + b;
        stateA = b;
        long shifted = a ^ a << 23;
        stateB = shifted ^ b ^ shifted >> 18 ^ b >> 5;
        return sum;
    }

    public static Object lock = new Object();

    public static int nextInt() {
        if (!initialized) {
            synchronized(lock) {
                if (!initialized) {
                    long i = 0L;

                    for(i = i; i < (long)10; ++i) {
                        cachedValue = nextLong();
                    }

                    initialized = true;
                }
            }
        }

        // The narrowing keeps only the low 32 bits of the tenth sum.
        return (int)cachedValue;
    }

    public static int charKey() {
        return nextInt();
    }
}
