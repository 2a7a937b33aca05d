package app.reflect

import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

/** The AIDs a reader may select on the phone, and the answer to such a SELECT. */
object AidUtils {
    // Shortest AID a reader may select by: the 5-byte registered application provider id
    private const val RID_LENGTH = 5

    /** An AID is answered when it is the Seos applet's AID or a partial (ISO 7816-4) form of it. */
    @JvmStatic
    fun isValid(aid: ByteArray): Boolean {
        val appletAid = SeosConstants.getSeosAppletAid()
        // A partial AID matches the applet AID's leading bytes; shorter than 5 bytes or longer
        // than the applet AID is refused.
        return aid.size >= RID_LENGTH && aid.size <= appletAid.size &&
                aid.contentEquals(appletAid.copyOf(aid.size))
    }

    /** The answer to a SELECT of [aid]: its FCI template (6F, with the AID as DF name 84) and 9000. */
    @JvmStatic
    fun selectApplet(aid: ByteArray): ApduResult {
        // One-byte BER lengths: a 9-byte AID gives 84 09 <aid>, wrapped as 6F 0B ahead of it, then
        // 90 00.
        val dfName = byteArrayOf(0x84.toByte(), aid.size.toByte()) + aid
        val fci = byteArrayOf(0x6F, dfName.size.toByte()) + dfName
        return ApduResult(fci + StatusWord.NO_ERROR.toBytes())
    }
}
