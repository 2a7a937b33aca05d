/*
 * Represents a two-int analytics record: the constructor hands the base class the kind PAIR_DELTA
 * plus two key-value pairs built from decoded key names, then keeps the same ints in fields for
 * the getters.
 */
package app.reflect;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class PairDelta extends Record {
    private final int first;
    private final int second;

    public PairDelta(int first, int second) {
        // Each Pair holds a boxed Integer of its value.
        super(AnalyticsEvent.EventKind.PAIR_DELTA, new Pair[]{TuplesKt.to(StringDecoder.decodeString("", (char) (XorShiftRandom.nextInt() ^ 0xaa99556b), (char) (CharCodesA.nextKey() ^ 0xba093e1c), (char) (CharCodesD.nextKey() ^ 0x4cdef9a4)), first), TuplesKt.to(StringDecoder.decodeShortString("", (char) (CharCodesA.nextKey() ^ 0xba093e11), (char) (CharCodeProviderA.nextKey() ^ 0x980404cd)), second)});
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return this.first;
    }

    public final int getSecond() {
        return this.second;
    }
}
