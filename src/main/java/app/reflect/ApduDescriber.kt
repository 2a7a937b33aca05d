/*
 * Turns APDU command and response bytes into short readable descriptions for logs. The public
 * entry points are layered. Byte arrays are parsed into ApduCommand or ApduResult and then handed
 * to the object-level describers. An exception at either level is caught and turned into fallback
 * text that carries the exception and the hex of the input, instead of reaching the caller. A
 * command is identified by building reference commands with SeosApduFactory and comparing headers
 * in a fixed order; the first match chooses the label, and the payload is then decoded with
 * SeosInputStream or with the tag map from parse. A response is described from the status word's
 * own text, its hex and the length of its data.
 */
package app.reflect

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.Arrays

/**
 * Its fields are set once at initialization and never changed, so each function's result depends
 * only on its arguments and calls need no set-up or ordering.
 */
object ApduDescriber {

    private val logger: Logger = LoggerFactory.getLogger(ApduDescriber::class.java)

    /**
     * Applet file id passed to every factory template that takes one. Templates are compared by
     * header only, after copyWithoutData strips their data, so this value affects a match only
     * where the factory puts it into the header.
     */
    private val appletFileId: Byte = 0x01
    /**
     * Empty ADF name list, used only as the argument that builds the select-ADF and admin-select
     * templates.
     */
    private val adfNames: Array<ByteArray> = arrayOf()

    /**
     * Oid over an empty byte array, used as the argument for the remove-application template and,
     * through seosData(), for the activate- and deactivate-ADF templates.
     */
    private val emptyOid = Oid(byteArrayOf())
    /**
     * First data byte of a get-data command for which the description skips two leading bytes
     * before the hex dump.
     */
    private const val fileTagA = 0x5C
    /**
     * First data byte of a get-data command for which only one leading byte is skipped.
     */
    private const val fileTagB = 0x4D
    /**
     * Zero-length data used only to build the get-data template.
     */
    private val emptyData = ByteArray(0)

    /**
     * Entry point for raw command bytes. Failures of ApduCommand.parse are caught here, because
     * describeCommand already catches its own errors. The fallback joins fixed text, e.format() of
     * the exception and the hex of the original bytes, so malformed input still yields a log line.
     */
    @JvmStatic
    fun describeCommandBytes(bytes: ByteArray): String {
        return try {
            describeCommand(ApduCommand.parse(bytes))
        } catch (e: Exception) {
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e6c.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eba.toInt()).toChar()) +
                    e.format() +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ed.toInt()).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb9.toInt()).toChar()) +
                    HexUtils.toHex(bytes) +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995598.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995534.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a0).toChar())
        }
    }

    /**
     * Wraps the header matching so that any exception from it becomes fallback text. Examples are
     * a range error while slicing a short payload, or a truncation of a value shorter than 8
     * bytes. The fallback carries the exception and command.toHexString() rather than letting the
     * error escape.
     */
    @JvmStatic
    fun describeCommand(command: ApduCommand): String {
        return try {
            describeSeosCommand(command)
        } catch (e: Exception) {
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99557b.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebe.toInt()).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995513.toInt()).toChar()) +
                    e.format() +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955cb.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040487.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995515.toInt()).toChar()) +
                    command.toHexString() +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9b8).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c7.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995512.toInt()).toChar())
        }
    }

    /**
     * Counterpart of describeCommandBytes for responses. Failures of the ApduResult constructor
     * are caught and reported together with the hex of the raw bytes.
     */
    @JvmStatic
    fun describeResponseBytes(bytes: ByteArray): String {
        return try {
            describeResponse(ApduResult(bytes))
        } catch (e: Exception) {
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040499.toInt()).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9aa).toChar()) +
                    e.format() +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995543.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040475.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995514.toInt()).toChar()) +
                    HexUtils.toHex(bytes) +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e77.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99551e.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995516.toInt()).toChar())
        }
    }

    /**
     * Catches everything thrown by describeResultStatus. For example, when the status text lacks
     * one of the two markers searched for there, substring throws and this fallback text is
     * returned instead.
     */
    @JvmStatic
    fun describeResponse(result: ApduResult): String {
        return try {
            describeResultStatus(result)
        } catch (e: Exception) {
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e6b.toInt()).toChar(),
                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404eb.toInt()).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar()) +
                    e.format() +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e9c.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef962).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eba.toInt()).toChar())
        }
    }

    /**
     * Joins three parts in this order: a message cut out of the status word's toString(), the
     * status word in hex between fixed texts, and a data-length part.
     */
    private fun describeResultStatus(result: ApduResult): String {
        // A response with data fills the template with data().size; a 12-byte payload, for
        // example, passes 12. A response without data leaves this part empty.
        val resultDataDescription: String = when (result.hasData()) {
            true -> java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093edf.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804044a.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cd.toInt()).toChar()),
                result.data().size
            )
            else -> ""
        }

        // The message is not taken from a dedicated field. It is cut out of StatusWord.toString(),
        // so any change to that string's layout changes or breaks the result.
        val statusDescription = result.status().toString()
        // Start of the cut. indexOf returns -1 when the marker is absent.
        val prefixIndex = statusDescription.indexOf(
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B(" ",
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e3e.toInt()).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955c1.toInt()).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995515.toInt()).toChar())
        )
        // End of the cut, searched in the same string. substring throws when either index is -1 or
        // when the end lies before the start. describeResponse then returns its fallback text.
        val startOfMessage = statusDescription.indexOf(
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ab.toInt()).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955a4.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb9.toInt()).toChar())
        )
        // The cut text has two fragments deleted and then one fragment replaced. Each replace
        // works on the result of the previous one, so reordering the steps can change the output
        // when the fragments overlap.
        val statusMessage = statusDescription.substring(prefixIndex, startOfMessage)
            .replace(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040402.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995513.toInt()).toChar()), ""
            )
            .replace(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9cc).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99550d.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar()), ""
            )
            .replace(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e09.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995517.toInt()).toChar()),
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040435.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040481.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995513.toInt()).toChar())
            )
        // The status hex comes from StatusWord.toHexString(), so it is present even when the
        // message part comes out empty.
        return statusMessage +
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e43.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995516.toInt()).toChar()) +
                result.status().toHexString() +
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef90b).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb0.toInt()).toChar()) +
                resultDataDescription
    }

    /**
     * Each block builds a reference command and returns as soon as the subject matches it, so
     * order decides the result. sameFileHeader accepts a match on the first three header bytes
     * alone. An earlier template that shares those bytes with a later one therefore captures the
     * later one's commands. The five activate and deactivate blocks use sameCommandHeader, which
     * also requires the fourth byte to match. A command matching nothing reaches the final return,
     * which prints its full hex.
     */
    private fun describeSeosCommand(command: ApduCommand): String {
        // Prefix placed in front of every label: one text for secure messaging with chaining, one
        // text for either flag alone, and empty for neither. The combined case must stay first,
        // because each single-flag branch would also be true for it.
        val bitUsesSecureMessaging = when {
            command.usesSecureMessaging() && command.isChained() -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040449.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebe.toInt()).toChar())
            command.isChained() -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef928).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a7).toChar())
            command.usesSecureMessaging() -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef90a).toChar(),
                (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a7).toChar())
            else -> ""
        }

        // Applet AID select, built from SeosConstants.getSeosAppletAid(). The data is printed as
        // plain hex without decoding.
        val selectAidCommand = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
        if (sameFileHeader(selectAidCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404b8.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c8.toInt()).toChar()) +
                    HexUtils.toHex(command.data)
        }

        // ADF select. Its data is read as a run of Seos objects, and only the OIDs among them are
        // listed, through describeObjects.
        val selectAdfCommand = SeosApduFactory.selectAdfCommand(appletFileId, adfNames)
        if (sameFileHeader(selectAdfCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e0f.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cc.toInt()).toChar()) +
                    describeObjects(command.data)
        }

        // listAdfCommand(false, false) only supplies the header shape for matching. The subject's
        // real options are read back from its own fourth header byte.
        val listAdfCommand = SeosApduFactory.listAdfCommand(false, false)
        if (sameFileHeader(listAdfCommand, command)) {
            val selectionControl = command.getHeader()[3]
            // Bits 0 and 1 are numbered as BitOperation.isBitSet numbers them. The case with both
            // bits set must come first, because each single-bit branch would also be true for it.
            // With neither bit set the option text is empty.
            val selectionDescription = when {
                BitOperation.isBitSet(selectionControl, 0) && BitOperation.isBitSet(selectionControl, 1) ->
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955b8.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955eb.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995510.toInt()).toChar())
                BitOperation.isBitSet(selectionControl, 0) ->
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9fc).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99551c.toInt()).toChar())
                BitOperation.isBitSet(selectionControl, 1) ->
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995563.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9aa).toChar())
                else -> ""
            }
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e29.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a7).toChar()) +
                    selectionDescription
        }

        // Global ADF select that asks for a response. The template receives the prefix and the raw
        // fourth header byte, which String.format renders through the template's own placeholder.
        val selectGlobalAdfWithResponseCommand =
            SeosApduFactory.selectGlobalAdfWithResponseCommand(appletFileId)
        if (sameFileHeader(selectGlobalAdfWithResponseCommand, command)) {
            val selectionControl = command.getHeader()[3]
            return java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef95f).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()),
                bitUsesSecureMessaging, selectionControl
            )
        }
        // Plain global ADF select, for which only a label is printed.
        val selectGlobalAdfCommand = SeosApduFactory.selectGlobalAdfCommand()
        if (sameFileHeader(selectGlobalAdfCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e65.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995557.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar())
        }
        // Get-challenge: the parsed payload decides the mode text. A payload that does not parse
        // gives an empty mode rather than an error, because readSeosFile turns the exception into
        // null.
        val challengeCommand = SeosApduFactory.getChallengeCommand(appletFileId, ByteArray(0))
        if (sameFileHeader(challengeCommand, command)) {
            val parsed: SeosObjectMap? = readSeosFile(command)
            val mode = when {
                parsed == null -> ""
                // TAG_A is checked before TAG_B, so a payload that carries both gets the TAG_A
                // text.
                parsed.contains(TAG_A) -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef92c).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a3).toChar())
                parsed.contains(TAG_B) -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e2b.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar())
                else -> ""
            }
            // Four values fill the template in this order: the prefix, the mode, the fourth header
            // byte and the whole data in hex.
            return java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404eb.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb0.toInt()).toChar()),
                bitUsesSecureMessaging,
                mode,
                command.getHeader()[3],
                HexUtils.toHex(command.getData())
            )
        }

        // Get-data: the first data byte chooses how many leading bytes to skip before the
        // remaining bytes are printed in hex.
        val dataCommand = SeosApduFactory.getDataCommand(emptyData)
        if (sameFileHeader(dataCommand, command)) {
            // Absent or empty data gives an empty file part, so data[0] below is never read from
            // an empty array.
            val fileData: String = if (hasData(command)) {
                val data = command.data
                // toInt() sign-extends, so bytes of 0x80 and above become negative numbers. Both
                // constants are below 0x80, so a first byte of 0x5C compares as 92 and matches
                // fileTagA as intended.
                val firstByte = data[0].toInt()
                when (firstByte) {
                    // Skips the first byte and the byte after it: data 5C 02 AB CD prints ABCD.
                    // With only one byte, copyOfRange(2, 1) throws, and describeCommand's fallback
                    // takes over.
                    fileTagA -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040454.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a3).toChar()) + HexUtils.toHex(
                        data.copyOfRange(2, data.size)
                    )
                    // Skips only the first byte: data 4D AB CD prints ABCD. A single byte 4D gives
                    // copyOfRange(1, 1), an empty array, so an empty hex string.
                    fileTagB -> u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ec6.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef932).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eba.toInt()).toChar()) + HexUtils.toHex(
                        data.copyOfRange(1, data.size)
                    )
                    else -> ""
                }
            } else {
                ""
            }
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9d9).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ce.toInt()).toChar()) +
                    fileData
        }

        // Put-data: only the first object in the data is described. The suffix, together with its
        // leading text, is added only when that object could be read.
        val putDataCommand = SeosApduFactory.putDataCommand()
        if (sameFileHeader(putDataCommand, command)) {
            val seosObjectDescription = describeSeosObject(command)
            var seosObjectSuffix = ""
            if (!seosObjectDescription.isEmpty()) {
                seosObjectSuffix = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995504.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar()) + seosObjectDescription
            }
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404e6.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99551d.toInt()).toChar()) +
                    seosObjectSuffix
        }

        // AMR command: the data is printed as hex without parsing.
        val amrCommand = SeosApduFactory.amrCommand()
        if (sameFileHeader(amrCommand, command)) {
            return (bitUsesSecureMessaging
                    + u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e57.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995500.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c8.toInt()).toChar())
                    + HexUtils.toHex(command.data))
        }

        // Remove-application: the data is listed as its OIDs.
        val removeApplicationCommand = SeosApduFactory.removeApplicationCommand(emptyOid)
        if (sameFileHeader(removeApplicationCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404f2.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar()) +
                    describeObjects(command.data)
        }

        // Get-response. StatusWord.BYTES_REMAINING only shapes the template; the header match does
        // not depend on the subject's expected length.
        val responseCommand = SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)
        if (sameFileHeader(responseCommand, command)) {
            var responseLength = ""
            // When le is null, no length part is appended. Otherwise le is formatted into the
            // template, for example 256.
            if (command.le != null) {
                responseLength = java.lang.String.format(
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404f6.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a3).toChar()),
                    command.le
                )
            }
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cf.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99550c.toInt()).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebf.toInt()).toChar()) +
                    responseLength
        }

        // From here on, matching uses sameCommandHeader, so the fourth header byte must also equal
        // the template's. A command with the same first three bytes but a different fourth byte
        // falls through to the later blocks.
        val activateAdfCommand = SeosApduFactory.activateAdfCommand(emptyOid.seosData(), false)
        if (sameCommandHeader(activateAdfCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040497.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar()) +
                    describeObjects(command.data)
        }

        // Global activation, matched on the full header; only a label is printed.
        val activateGlobalCommand = SeosApduFactory.activateGlobal()
        if (sameCommandHeader(activateGlobalCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef950).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995516.toInt()).toChar())
        }

        // One-time global activation. Its full header must differ from the previous template's for
        // this branch to be reachable.
        val activateGlobalOneTimeCommand = SeosApduFactory.activateGlobalOneTime()
        if (sameCommandHeader(activateGlobalOneTimeCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995586.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a4).toChar())
        }

        // ADF deactivation: the data is listed as its OIDs, as in the activate-ADF block.
        val deactivateAdfCommand = SeosApduFactory.deactivateAdfCommand(emptyOid.seosData(), false)
        if (sameCommandHeader(deactivateAdfCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e52.toInt()).toChar(),
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebd.toInt()).toChar()) +
                    describeObjects(command.data)
        }

        // Global deactivation, matched on the full header; only a label is printed.
        val deactivateGlobalCommand = SeosApduFactory.deactivateGlobalCommand()
        if (sameCommandHeader(deactivateGlobalCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c8.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar())
        }

        // AKE command: a mode is shown only when the parsed payload holds both SeosTag(160) and
        // TAG_A. Otherwise the mode is empty.
        val akeCommand = SeosApduFactory.akeCommand(appletFileId)
        if (sameFileHeader(akeCommand, command)) {
            val parsed: SeosObjectMap? = readSeosFile(command)
            val mode = when {
                parsed != null && parsed.contains(SeosTag(160)) && parsed.contains(
                    TAG_A
                ) -> {
                    // Only the first 16 hex characters, which is the first 8 bytes, of each value
                    // are kept. A value shorter than 8 bytes makes substring throw, and
                    // describeCommand's fallback handles it.
                    val epkIfdShort = HexUtils.toHex(
                        parsed[SeosTag(160)]
                    ).substring(0, 16)
                    val idIfShort = HexUtils.toHex(
                        parsed[TAG_A]
                    ).substring(0, 16)

                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef91a).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cf.toInt()).toChar()) +
                            epkIfdShort +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040413.toInt()).toChar(),
                                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()) +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955ef.toInt()).toChar(),
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040452.toInt()).toChar(),
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ce.toInt()).toChar()) +
                            idIfShort +
                            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804049b.toInt()).toChar(),
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804048b.toInt()).toChar(),
                                (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ce.toInt()).toChar())
                }
                else -> ""
            }

            // The template receives the prefix, the mode and the fourth header byte, in that
            // order.
            return java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x98040473.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995514.toInt()).toChar()),
                bitUsesSecureMessaging, mode, command.getHeader()[3]
            )
        }

        // ECC general authenticate: TAG_A is checked before TAG_C, and each value is cut to its
        // first 8 bytes in hex.
        val generalAuthenticateEcc = SeosApduFactory.generalAuthenticateEcc(appletFileId)
        if (sameFileHeader(generalAuthenticateEcc, command)) {
            val parsed: SeosObjectMap? = readSeosFile(command)
            val mode: String
            if (parsed == null) {
                mode = ""
            } else if (parsed.contains(TAG_A)) {
                val challengeShort = HexUtils.toHex(parsed[TAG_A]).substring(0, 16)
                mode = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e7d.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb0.toInt()).toChar()) +
                        challengeShort +
                        u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995597.toInt()).toChar(),
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404b8.toInt()).toChar(),
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995513.toInt()).toChar())
            } else if (parsed.contains(TAG_C)) {
                // Same 16-character truncation as above. A TAG_C value shorter than 8 bytes throws
                // instead.
                val rshort = HexUtils.toHex(parsed[TAG_C])
                    .substring(0, 16)
                mode = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef939).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e6d.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995516.toInt()).toChar()) +
                        rshort +
                        u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                            (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804040c.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a0).toChar())
            } else {
                mode = ""
            }

            return java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e44.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995515.toInt()).toChar()),
                bitUsesSecureMessaging,
                mode,
                command.getHeader()[3]
            )
        }

        // Terminal-mode variant. The checks run in this order: the payload must parse, then the
        // whole data hex is compared with a fixed text, then TAG_A is looked up, then TAG_C.
        val generalAuthenticateEccTerminalMode =
            SeosApduFactory.generalAuthenticateEccTerminalMode(appletFileId)
        if (sameFileHeader(generalAuthenticateEccTerminalMode, command)) {
            val parsed: SeosObjectMap? = readSeosFile(command)
            val mode: String
            if (parsed == null) {
                mode = ""
            } else if (u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995578.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebb.toInt()).toChar()) ==
                HexUtils.toHex(command.data)
            ) {
                mode = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995545.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e96.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebe.toInt()).toChar())
            } else if (parsed.contains(TAG_A)) {
                // Value truncated to its first 8 bytes in hex, as in the other authentication
                // blocks.
                val signatureCertShort = HexUtils.toHex(
                    parsed[TAG_A]
                ).substring(0, 16)
                mode = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e17.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()) +
                        signatureCertShort +
                        u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                            (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e9e.toInt()).toChar(),
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995513.toInt()).toChar())

            } else if (parsed.contains(TAG_C)) {
                // TAG_C is consulted only when TAG_A is absent, and it is truncated in the same
                // way.
                val challengeShort = HexUtils.toHex(
                    parsed[TAG_C]
                ).substring(0, 16)
                mode = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404f6.toInt()).toChar(),
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa99551d.toInt()).toChar()) +
                        challengeShort +
                        u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                            (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955f9.toInt()).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a2).toChar(),
                            (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a5).toChar())
            } else {
                mode = ""
            }

            return java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x9804046b.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a4).toChar()),
                bitUsesSecureMessaging, mode, command.getHeader()[3]
            )
        }


        // Admin select: the data is listed as its OIDs.
        val adminSelectAdfCommand = SeosApduFactory.adminSelectAdfCommand(adfNames)
        if (sameFileHeader(adminSelectAdfCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9c6).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404c0.toInt()).toChar()) +
                    describeObjects(command.data)
        }

        // Clear-file-system: only a label is printed.
        val clearFileSystemCommand = SeosApduFactory.clearFileSystemCommand()
        if (sameFileHeader(clearFileSystemCommand, command)) {
            return bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955f3.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995571.toInt()).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a6).toChar())
        }

        // Last reference command. If the subject does not match it either, the final branch prints
        // the prefix, a fixed label and the command's full hex.
        val initializeFileSystemCommand = SeosApduFactory.initializeFileSystemCommand(ByteArray(0))
        return if (sameFileHeader(
                initializeFileSystemCommand,
                command
            )
        ) {
            bitUsesSecureMessaging +
                    u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef95e).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef91f).toChar(),
                        (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a1).toChar()) +
                    HexUtils.toHex(command.data)
        } else bitUsesSecureMessaging +
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e7f.toInt()).toChar(),
                    (u3bfu3bfu3aeu3bfu3bfu3bfu3bf.ГГ04130413ГГ0413() xor 0x4cdef9a6).toChar()) +
                command.toHexString()
    }

    /**
     * Parses the payload with parse into a SeosObjectMap. Absent or empty data, or any Exception
     * thrown by the parse, gives null, which callers turn into an empty mode.
     */
    private fun readSeosFile(command: ApduCommand): SeosObjectMap? {
        if (hasData(command)) {
            return try {
                parse(command.data)
            } catch (e: Exception) {
                null
            }
        }
        return null
    }

    /**
     * Formats the tag number and the data hex of the first object in the data. It returns an empty
     * string when nothing could be read, which put-data uses to leave out its suffix.
     */
    private fun describeSeosObject(command: ApduCommand): String {
        val readObject: SeosObject? = readSeosObject(command)
        return if (readObject != null) {
            java.lang.String.format(
                u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995592.toInt()).toChar(),
                    (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093ebc.toInt()).toChar()),
                readObject.seosTag().tag(), HexUtils.toHex(
                    readObject.seosData()
                )
            )
        } else ""
    }


    /**
     * Only IOException becomes null here. Any other exception from SeosInputStream propagates up
     * to describeCommand's fallback.
     */
    private fun readSeosObject(command: ApduCommand): SeosObject? {
        if (hasData(command)) {
            try {
                val inputStream = SeosInputStream(command.data)
                return inputStream.readObject()
            } catch (e: IOException) {
                return null
            }
        }
        return null
    }

    /**
     * The null check runs before the size check, so a command without a data field returns false
     * rather than throwing.
     */
    private fun hasData(command: ApduCommand): Boolean {
        return command.data != null && command.data.isNotEmpty()
    }

    // Matches the whole header, or else only its first three bytes.
    private fun sameFileHeader(
        expecting: ApduCommand,
        subject: ApduCommand,
    ): Boolean {
        // The template is copied without its data and with the subject's own secure-messaging and
        // chaining flags. Template and subject are therefore compared with the same flag settings.
        val expectingCopy = expecting.copyWithoutData(subject.usesSecureMessaging(), subject.isChained)
        val expectedHeader = expectingCopy.header
        val actualHeader = subject.header
        if (Arrays.equals(actualHeader, expectedHeader)) {
            return true
        }
        // copyOf keeps the first three bytes and pads a shorter header with zeros. Two headers
        // that differ only in their fourth byte, such as 80 A5 04 00 and 80 A5 04 01, match here.
        val expectedClpIns: ByteArray = Arrays.copyOf(expectedHeader, 3)
        val actualClpIns: ByteArray = Arrays.copyOf(actualHeader, 3)
        return Arrays.equals(actualClpIns, expectedClpIns)
    }


    /**
     * Strict variant: every header byte must be equal, including the fourth. The activate and
     * deactivate blocks use it.
     */
    private fun sameCommandHeader(expecting: ApduCommand, subject: ApduCommand): Boolean {
        val expectingCopy =
            expecting.copyWithoutData(subject.usesSecureMessaging(), subject.isChained)
        val expectedHeader = expectingCopy.getHeader()
        val actualHeader = subject.getHeader()
        return Arrays.equals(actualHeader, expectedHeader)
    }

    /**
     * Keeps only Oid objects. Other objects are mapped to null and dropped by the filter, so the
     * element type stays Oid? even though no nulls remain.
     */
    private val Sequence<SeosObject?>.OIDs: Sequence<Oid?>
        get() = this.map { seosObject ->
            when (seosObject) {
                is Oid -> seosObject
                else -> null
            }
        }.filter { oid ->
            when (oid) {
                null -> false
                else -> true
            }
        }

    /**
     * Re-encodes the Oid as TLV and lets Bouncy Castle parse that encoding. Its id is the
     * dotted-decimal form, for example 1.2.3.
     */
    private fun oidToString(oid: Oid): String {
        return ASN1ObjectIdentifier
            .getInstance(oid
                .tlvEncode())
            .id
    }

    // Reads the objects in the data and joins the OIDs among them; other objects are skipped.
    private fun describeObjects(bytes: ByteArray): String {
        // Errors other than IOException, including failures inside oidToString, propagate to the
        // caller's own handler.
        return try {
            val inputStream = SeosInputStream(bytes)
            // generateSequence stops at the first null that readObject returns. The sequence is
            // lazy, so objects are read only as joinToString pulls them. An IOException partway
            // through throws away any OIDs already joined. Data containing no OIDs gives an empty
            // string.
            generateSequence { inputStream.readObject() }
                .OIDs
                .joinToString(
                    separator = u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                        (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093e4d.toInt()).toChar(),
                        (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404f8.toInt()).toChar(),
                        (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995510.toInt()).toChar())
                ) { oid: Oid? ->
                    oid?.let { oidToString(it) }.toString()
                }
        } catch (e: IOException) {
            // Fallback text returned in place of the whole list when reading fails with an
            // IOException.
            u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫ046B046B046Bѫ046B("",
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995582.toInt()).toChar(),
                (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa9955f6.toInt()).toChar(),
                (u3bfu3bfu3bfu3aeu3bfu3bfu3bf.ГГ0413Г0413Г0413() xor 0xba093eb9.toInt()).toChar())
        }
    }

}
