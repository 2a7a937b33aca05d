/*
 * Builds strings at run time by passing masked character values to StringDecoder. KEY_PREFIX is
 * decoded once when the class loads, and getUrl decodes afresh on each call without using its
 * context.
 */
package app.reflect;

import android.content.Context;

public class UrlProvider {

    private static final String KEY_PREFIX = StringDecoder.decode("",
            (char) (CharMaskHolder.mask() ^ 0x4cdef9ba),
            (char) (CharMaskTable.mask() ^ 0xaa995580),
            (char) (CharMaskStore.mask() ^ 0xba093ebc));

    private UrlProvider() {
    }
    
    public static String getUrl(Context ctx) {
        return StringDecoder.decode("",
                (char) (CharMaskTable.mask() ^ 0xaa995579),
                (char) (CharMaskSeed.mask() ^ 0x980404cd));
    }

}
