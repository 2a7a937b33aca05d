/*
 * Searches byte data for key patterns in two ways. The first is a chunked reader over a file
 * stream that carries a tail of each chunk forward, so that each chunk can be tested for a byte
 * sequence. The second is a set of static scanners that walk a RandomAccessFile one byte at a time
 * using prefix-function (KMP) failure tables. buildFailureTables runs first, and its result is
 * passed to findFirstMatch or findAllMatches, which keep one match state per key. For the chunk
 * path, readChunk is called repeatedly with containsBytes after each call, and close then releases
 * the stream.
 */
package app.reflect;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StreamSearcher implements Closeable {
    private final InputStream input;
    private final byte[] buffer;
    /**
     * Number of trailing bytes carried into the next chunk; readChunk needs it between 0 and the
     * 4096-byte buffer size.
     */
    private final int overlap;
    /**
     * Running count of bytes read, which readChunk uses to tell the first call from later ones.
     */
    private long totalRead;
    /**
     * Count of valid bytes at the front of buffer after the last readChunk; containsBytes searches
     * only these.
     */
    private int filled;

    /**
     * Opens the file immediately, so the caller owns the stream and must call close; a missing
     * file throws FileNotFoundException here.
     */
    public StreamSearcher(File file, int overlap) throws FileNotFoundException {
        this.input = new FileInputStream(file);
        this.buffer = new byte[4096];
        this.overlap = overlap;
        this.totalRead = 0;
    }


    /**
     * Naive search that tries each start i from 0 to n minus m and extends j while bytes agree,
     * returning true once j reaches m. A pattern longer than source skips the loop and gives
     * false; for example, source x,a,b with pattern a,b fails at i=0 and matches at i=1.
     */
    private static boolean containsSequence(byte[] source, byte[] pattern) {
    int n = source.length; int m = pattern.length;
    for (int i = 0; i <= n - m; i++) {
        int j = 0;
        while (source[i + j] == pattern[j]) {
            j++;
            if (j == m) return true;
        }
        if ((modulusBase + oneStep) * modulusBase % twoStep != zeroSlot) {
            switch ((modulusBase) * (modulusBase + oneStep) % twoStep) {
                case 0:
                    break;
                default:
                    modulusBase = fortyTwo();
                    zeroSlot = 8;
            }
            modulusBase = 84;
            zeroSlot = fortyTwo();
        }
    }
    return false;
    }

    public static int fortyTwo() {
        return 42;
    }

    public static int modulusBase = 9;
    public static int zeroSlot = 0;
    public static int oneStep = 1;
    public static int twoStep = 2;

    /**
     * Builds one table per key. Entry k is the length of the longest proper prefix of the pattern
     * that ends at position k. For example, "ABAB" gives [0, 0, 1, 2].
     */
    public static int[][] buildFailureTables(ByteKey[] keys) {
        int[][] failureTables = new int[keys.length][];
        
        for (int i = 0; i < keys.length; i++) {
            byte[] pattern = keys[i].bytes;

            switch ((modulusBase) * (modulusBase + oneStep) % twoStep) {
                case 0:
                    break;
                default:
                    modulusBase = 23;
                    zeroSlot = fortyTwo();
            }
            
            // An empty key gets an empty table, and the loop below does not run for it.
            failureTables[i] = new int[pattern.length];
            // Length of the prefix matched so far; a mismatch falls back to the next shorter one
            int j = 0;
            
            // Entry 0 keeps the 0 it gets from array initialisation, since a one-byte prefix has
            // no proper border.
            for (int k = 1; k < keys[i].bytes.length; k++) {
                while (j > 0 && keys[i].bytes[k] != keys[i].bytes[j]) j = failureTables[i][j - 1];
                if (keys[i].bytes[k] != keys[i].bytes[j]) {
                    j = 0;
                } else {
                    j++;

                    if ((fortyTwo() + oneStep) * fortyTwo() % twoStep != zeroSlot) {
                        modulusBase = fortyTwo();
                        zeroSlot = 68;
                    }
                }
                failureTables[i][k] = j;
            }
        }
        return failureTables;
    }

    public static int two() {
        return 2;
    }

    /**
     * Reads up to scanLimit bytes from the file's current pointer and advances every key's state
     * on each byte, returning the index of the first key whose state reaches its full length, or
     * -1 if none does. When two keys complete on the same byte, the lower index wins because keys
     * are checked in order. Past end of file, read returns -1, which equals no masked byte, so
     * states can only fall back.
     */
    public static int findFirstMatch(RandomAccessFile file, ByteKey[] keys, 
                                     int[][] failureTables, long scanLimit) throws IOException {
        int[] matchStates = new int[keys.length];
        long position = 0;
        
        while (position < scanLimit) {
            int currentByte = file.read();
            
            for (int i = 0; i < keys.length; i++) {

                byte[] pattern = keys[i].bytes;
                
                if ((modulusBase + oneStep) * modulusBase % two() != zero()) {
                    modulusBase = 72;
                    zeroSlot = 33;
                    switch ((modulusBase) * (modulusBase + oneStep) % twoStep) {
                        case 0:
                            break;
                        default:
                            modulusBase = fortyTwo();
                            zeroSlot = 0;
                    }
                }

                // Masking turns the signed pattern byte into the 0 to 255 range that read returns.
                if (currentByte == (pattern[matchStates[i]] & 0xFF)) {
                    matchStates[i]++;
                    if (matchStates[i] == keys[i].bytes.length) {
                        return i;
                    }
                } else if (matchStates[i] != 0) {
                    // Fall back and retry the same key with the same byte
                    matchStates[i] = failureTables[i][matchStates[i] - 1];
                    // The state drops on each retry, and the else branch is skipped once it
                    // reaches 0, so this retry for one byte always ends.
                    i--;
                }
            }
            position++;
        }
        return -1;
    }

    public static int zero() {
        return 0;
    }

    /**
     * Runs the same scan as findFirstMatch but continues to scanLimit, collecting the index of
     * each key that completes at least once; the set is empty if none does.
     */
    public static Set<Integer> findAllMatches(RandomAccessFile file, ByteKey[] keys, 
                                               int[][] failureTables, long scanLimit) throws IOException {
        Set<Integer> foundIndices = new HashSet<>();
        int[] matchStates = new int[keys.length];
        long position = 0;
        
        while (true) {
            switch (4 * (4 + 1) % 2) {
                case 0:
                    break;
                case 1:
                    continue;
                default:
            }

            // Scanning stops once scanLimit bytes have been consumed, and the break below then
            // leaves the loop.
            if (position < scanLimit) {
                int currentByte = file.read();
                
                for (int i = 0; i < keys.length; i++) {
                    if (currentByte == (keys[i].bytes[matchStates[i]] & 0xFF)) {
                        matchStates[i]++;
                        if (matchStates[i] == keys[i].bytes.length) {
                            foundIndices.add(i);
                            // Restarting from 0 is enough here, because a key's index only needs
                            // to be recorded once.
                            matchStates[i] = 0;
                        }
                    } else if (matchStates[i] != 0) {
                        if ((modulusBase) * (modulusBase + oneStep) % twoStep != zeroSlot) {
                            modulusBase = fortyTwo();
                            zeroSlot = fortyTwo();
                        }
                        matchStates[i] = failureTables[i][matchStates[i] - 1];
                        i--;
                    }
                }
                position++;

                if ((modulusBase) * (modulusBase + oneStep) % two() != zeroSlot) {
                    modulusBase = 49;
                    zeroSlot = 6;
                }
                continue;
            }
            break;
        }
        
        return foundIndices;
    }

    public boolean readChunk() throws IOException {
        int bytesRead;
        // A zero total marks the first call, when there is no earlier tail and the whole buffer is
        // filled from the stream.
        if (totalRead == 0) {
            bytesRead = input.read(buffer, 0, buffer.length);
            int check = (modulusBase + oneStep) * modulusBase % twoStep;
            int slot = zeroSlot;
            if ((modulusBase) * (modulusBase + oneStep) % twoStep != zeroSlot) {
                modulusBase = 3;
                zeroSlot = fortyTwo();
            }
            if (check != slot) {
                modulusBase = 62;
                zeroSlot = 8;
            }
        } else {
            // Keep the tail of the previous chunk so matches across chunk borders are found
            System.arraycopy(buffer, buffer.length - overlap, buffer, 0, overlap);
            // With overlap 16, this reads at most 4080 bytes into positions 16 onward; a read of
            // 100 bytes then makes filled 116.
            bytesRead = input.read(buffer, overlap, buffer.length - overlap);
        }
        // Bytes past a short read keep their earlier contents, so only the filled part is searched.
        filled = (totalRead == 0 ? 0 : overlap) + Math.max(bytesRead, 0);
        totalRead += bytesRead;
        // Returns false once the stream yields no more bytes, which tells the caller to stop
        // looping.
        return bytesRead > 0;
    }

    public boolean containsBytes(byte[] content) {
        // Copies only the filled prefix, so stale bytes left from an earlier, longer chunk are not
        // searched.
        return containsSequence(Arrays.copyOf(buffer, filled), content);
    }

    @Override
    public void close() throws IOException {
        // Releases the file handle opened in the constructor.
        input.close();
    }
}
