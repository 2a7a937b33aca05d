/*
 * Bridges APDU commands from a secure-channel caller to a Mobile Keys reader session. initialize
 * opens the session once. exchange then answers select-AID commands itself or through the Seos
 * applet, and passes every other command to the session. transceive and openChannel wrap these
 * calls for SecureChannel and turn ReaderException into SecureChannelException. close or
 * closeSession ends the session, after which canReopen reports true and next supplies a fresh
 * instance.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

import java.io.Closeable

import org.slf4j.LoggerFactory

class ReaderChannel(
        private val mobileKeys: MobileKeys,
        private val channel: SessionChannel
) : SecureChannel, Link, Closeable {
    private val logger = LoggerFactory.getLogger(ReaderChannel::class.java)

    /**
     * True only after a successful initialize once the session has stopped being open; a
     * never-opened instance returns false.
     */
    override fun canReopen(): Boolean = !isSessionOpen() && opened

    /**
     * Null until initialize succeeds; exchange throws ReaderException while it is null.
     */
    private var readerSession: ReaderSession? = null

    /**
     * Set only after openReaderSession returns, so a failed open leaves it false and a later
     * initialize retries; nothing here clears it.
     */
    private var opened = false

    /**
     * Reads the session's own state, so a closed session still held in readerSession counts as not
     * open.
     */
    override fun isSessionOpen(): Boolean = readerSession?.isSessionOpen ?: false

    override fun getStatusCode() = 0

    override fun getErrorMessage(): String? = null

    fun exchange(bytes: ByteArray): Response {
        val hexBytes = StringBuilder().append(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9d0).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a7).toChar())
        ).append(HexUtils.toHex(bytes)).toString()

        readerSession?.let { session ->
            try {
                // Parsing sits inside the try, so malformed bytes that raise a RuntimeException
                // end in the WRONG_LENGTH reply below.
                val command = ApduCommand.parse(bytes)

                val response =
                        if (command.isSelectAid) {
                            val appletAid = command.data
                            // Unsupported AIDs are answered directly; supported ones go through the Seos applet.
                            if (!AidUtils.isValid(appletAid)) {
                                val aidString = HexUtils.toHex(appletAid)
                                // The session is not contacted; the data holds only the
                                // FILE_NOT_FOUND status bytes, which transceive returns as the
                                // whole reply.
                                return Response(
                                        StatusWord.FILE_NOT_FOUND.toBytes(),
                                        StatusWord.FILE_NOT_FOUND
                                )
                            } else {
                                // The requested AID is not forwarded: the session always selects
                                // the Seos applet, and only its NO_ERROR lets AidUtils produce the
                                // reply for the requested AID.
                                val cmd = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())

                                val res = session.process(cmd)
                                when (res.status()) {
                                    StatusWord.NO_ERROR -> {
                                        AidUtils.selectApplet(appletAid)
                                    }
                                    else -> {
                                        // A failed Seos select is returned unchanged, so the
                                        // caller sees the session's status word.
                                        res
                                    }
                                }
                            }
                        } else {
                            session.process(command)
                        }
                val hexResponse = StringBuilder().append(
                        u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804042c.toInt()).toChar(),
                                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef998).toChar(),
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cb.toInt()).toChar())
                ).append(response.toHexString()).toString()

                return Response(response.toBytes(), response.status())
            } catch (e: RuntimeException) {
                // The failure is posted as a ChannelFailure event with this channel; mobileKeys
                // must be a KeyManager for the cast to succeed.
                val requestHex = HexUtils.toHex(bytes)
                (mobileKeys as KeyManager).events.post(ChannelFailure(channel, e))
                // The caller gets WRONG_LENGTH as an ordinary response, whatever the underlying
                // error was.
                return Response(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH)
            }
        }

        throw ReaderException(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040492.toInt()).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e2e.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a6).toChar()),
                StatusWord.FILE_NOT_FOUND
        )
    }

    /**
     * Later calls return at once even if the session has since closed, so a new session needs a
     * new instance from next.
     */
    fun initialize() {
        if (opened) {
            return
        }
        try {
            readerSession = mobileKeys.openReaderSession()
            opened = true
        } catch (e: MobileKeysException) {
            // Both failure kinds are wrapped with StatusWord.UNKNOWN and keep the original
            // exception as cause.
            throw ReaderException(
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404e9.toInt()).toChar(),
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99558b.toInt()).toChar(),
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb9.toInt()).toChar()),
                    e, StatusWord.UNKNOWN)
        } catch (e: RuntimeException) {
            throw ReaderException(
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804043f.toInt()).toChar(),
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()),
                    e, StatusWord.UNKNOWN)
        }
    }

    /**
     * Closes the session if there is one but keeps the reference and the opened flag, so canReopen
     * becomes true; a readback is scheduled even when no session existed.
     */
    fun closeSession() {
        readerSession?.close()
        mobileKeys.scheduleReadback()
    }

    /**
     * Success always yields null; only the message of a ReaderException carries over.
     */
    override fun openChannel(): ByteArray? {
        try {
            initialize()
            return null
        } catch (e: ReaderException) {
            throw SecureChannelException(e.message)
        }
    }

    /**
     * Only the data part is passed on; the separate statusWord field is dropped.
     */
    override fun transceive(command: ByteArray): ByteArray {
        try {
            val response = exchange(command)
            return response.data
        } catch (e: ReaderException) {
            throw SecureChannelException(e.message)
        }
    }

    fun readback() {
        mobileKeys.scheduleReadback()
    }

    /**
     * The new instance shares mobileKeys and channel but starts with no session and opened false.
     */
    override fun next(): SecureChannel {
        return ReaderChannel(mobileKeys, channel)
    }

    class Response(
            val data: ByteArray,
            val statusWord: StatusWord
    )

    /**
     * Same effect as closeSession, so Kotlin's use blocks end the session.
     */
    override fun close() {
        closeSession()
    }
}
