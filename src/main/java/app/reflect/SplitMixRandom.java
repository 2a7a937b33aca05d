/*
 * Produces one fixed int that BleScanner2 XORs with constants to build characters. nextLong() adds
 * a fixed increment to the seed and mixes it with three shift-xor and two multiply steps. On first
 * use, nextInt() runs it ten times under a lock.
 */
package app.reflect;

public class SplitMixRandom {

    public static long seed = -1597009475292877139L;

    public static long nextLong() {
        seed += -7046029254386353131L;
        long state = seed;
        long mixed = state ^ state >> 30;
        long product = mixed * -4658895280553007687L;
        mixed = product ^ product >> 27;
        product = mixed * -7723592293110705685L;
        return product ^ product >> 31;
    }

    public static boolean initialized = false;
    public static long cachedValue = 1;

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

        // Returns the low 32 bits of the tenth result, unchanged on later calls; charKey() returns
        // the same value.
        return (int)cachedValue;
    }

    public static int charKey() {
        return nextInt();
    }
}
