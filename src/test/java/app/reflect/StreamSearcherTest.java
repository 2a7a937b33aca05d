package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamSearcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsAKeyThatFollowsANearMiss() throws Exception {
        File file = folder.newFile();
        // At byte 0, "ABAA" matches four bytes and then fails at byte 4. The key itself starts at
        // byte 3, inside that partial match, so the search must fall back instead of restarting
        // after it.
        Files.write(file.toPath(), "ABAABAAA".getBytes());
        ByteKey[] keys = {new ByteKey("ABAAA".getBytes())};
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            assertEquals(0, StreamSearcher.findFirstMatch(in, keys, StreamSearcher.buildFailureTables(keys), file.length()));
        }
    }

    @Test
    public void aShortLastReadIsSearchedOnlyInWhatItRead() throws Exception {
        File file = folder.newFile();
        // The file is one byte longer than 4096, so the second read gets only the final B. The
        // stale A bytes left from the first read must not be searched.
        byte[] data = new byte[4097];
        Arrays.fill(data, (byte) 'A');
        data[4096] = 'B';
        Files.write(file.toPath(), data);
        try (StreamSearcher searcher = new StreamSearcher(file, 0)) {
            assertTrue(searcher.readChunk() && searcher.readChunk());
            assertFalse(searcher.containsBytes("AA".getBytes()));
        }
    }
}
