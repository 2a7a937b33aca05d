// Replacement for R8's generated com.android.tools.r8.GeneratedOutlineSupport (not a published artifact): the one member called.
package com.android.tools.r8;

/**
 * Stand-in for the outline class that R8 generates when it shrinks an app (not a published artifact): only the
 * member this project calls. {@code outline0} is the string concatenation that R8 moved out of its callers.
 */
public final class GeneratedOutlineSupport {

    private GeneratedOutlineSupport() {
    }

    public static String outline0(String first, String second) {
        return new StringBuilder().append(first).append(second).toString();
    }
}
