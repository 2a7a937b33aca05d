package app.reflect;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamSearcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsAKeyThatFollowsANearMiss() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "ABAABAAA".getBytes());
        ByteKey[] keys = {new ByteKey("ABAAA".getBytes())};
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            assertEquals(0, StreamSearcher.findFirstMatch(in, keys, StreamSearcher.buildFailureTables(keys), file.length()));
        }
    }
}
