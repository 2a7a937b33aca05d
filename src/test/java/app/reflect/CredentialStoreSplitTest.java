/*
 * Calls CredentialStore's private splitRecords by reflection and checks the pages it makes from
 * hand-built blobs. The main blob starts with a 0x86-byte header and a 0 byte, then holds elements
 * tagged 0x61 mixed with other elements. contents parses a page back with Bouncy Castle's ASN.1
 * reader so payloads can be compared.
 */
package app.reflect;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The split of a legacy credential blob into vault pages when {@link CredentialStore} migrates it. */
@RunWith(RobolectricTestRunner.class)
public class CredentialStoreSplitTest {

    /**
     * Reflection is needed because splitRecords is private; the blob is cast to Object so invoke
     * takes it as the single argument.
     */
    private static byte[][] split(byte[] blob) throws Exception {
        Method splitRecords = CredentialStore.class.getDeclaredMethod("splitRecords", byte[].class);
        splitRecords.setAccessible(true);
        return (byte[][]) splitRecords.invoke(new CredentialStore(RuntimeEnvironment.getApplication()), (Object) blob);
    }

    private static byte[] contents(byte[] page) throws Exception {
        return ((ASN1ApplicationSpecific) new ASN1InputStream(page).readObject()).getContents();
    }

    @Test
    public void eachApplicationElementBecomesOnePageAfterThePaddedHeader() throws Exception {
        byte[] header = new byte[0x86];
        Arrays.fill(header, (byte) 0x11);
        byte[] large = new byte[300];
        Arrays.fill(large, (byte) 0x22);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(header);
        blob.write(0);
        byte[] small = {(byte) 0x80, 3, 1, 2, 3};
        blob.write(new byte[]{0x61, 5});
        blob.write(small);
        // A 0x61 element whose length uses the two-byte 0x82 form, 0x0130 = 304: an inner 0x04
        // element of 0x012c = 300 bytes plus its 4-byte header.
        blob.write(new byte[]{0x61, (byte) 0x82, 0x01, 0x30, 0x04, (byte) 0x82, 0x01, 0x2c});
        blob.write(large);
        blob.write(new byte[]{0x04, 1, 9, 0x61, 3, (byte) 0x80, 1, 7});

        byte[][] pages = split(blob.toByteArray());

        assertEquals(3, pages.length);
        // The header page is the 0x86 header bytes followed by zeros up to 512; each element page
        // is 32767 bytes long.
        assertEquals(512, pages[0].length);
        assertArrayEquals(header, Arrays.copyOf(pages[0], 0x86));
        assertArrayEquals(new byte[512 - 0x86], Arrays.copyOfRange(pages[0], 0x86, 512));
        assertEquals(32767, pages[1].length);
        assertArrayEquals(small, contents(pages[1]));
        assertEquals(32767, pages[2].length);
        // The inner 0x04 element's 4 header bytes come first, so the large payload sits at offsets
        // 4 to 304.
        assertArrayEquals(large, Arrays.copyOfRange(contents(pages[2]), 4, 304));
    }

    @Test
    public void aBlobWithoutElementsKeepsOnlyTheHeader() throws Exception {
        // 0x90 bytes cover the header but hold no 0x61 element, so only the header page remains.
        assertEquals(1, split(new byte[0x90]).length);
    }

    @Test
    public void aBlobShorterThanTheHeaderGivesNoPages() throws Exception {
        // 0x40 bytes are shorter than the 0x86 header.
        assertEquals(0, split(new byte[0x40]).length);
    }
}
