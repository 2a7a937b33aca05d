/*
 * Runs a network reader's session over one TCP socket. open connects with the configured connect
 * timeout and sets the read timeout; read returns the next framed command, or null at the end;
 * write sends one framed response; close drops the socket. I/O and address errors surface as
 * SeosResourceException, and read and write need a prior successful open.
 */
package app.reflect

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The commands of a network reader, over a TCP connection to the reader's host and port. Each command and each
 * response is one frame: a two-byte big-endian length, then the APDU. The end of the connection, or an empty
 * frame, ends the session.
 */
class SocketResource(
    private val networkParameters: NetworkParameters,
    private val uri: Uri
) : SeosResource {
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null

    override fun open() {
        try {
            val connection = Socket()
            // The socket is stored before connecting, so close() releases it even when connect
            // fails.
            socket = connection
            connection.connect(InetSocketAddress(uri.host, uri.port), networkParameters.connectTimeout())
            connection.soTimeout = networkParameters.readTimeout()
            input = DataInputStream(connection.getInputStream())
            output = DataOutputStream(connection.getOutputStream())
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        } catch (e: IllegalArgumentException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun read(): ApduCommand? {
        try {
            val length = try {
                // End of stream before a length byte means the peer closed, and that ends the
                // session instead of failing it.
                input!!.readUnsignedShort()
            } catch (e: EOFException) {
                return null
            }
            if (length == 0) {
                return null
            }
            val command = ByteArray(length)
            // Blocks until all bytes arrive or the read timeout fires; EOF inside a frame is an
            // IOException here, so it fails the session.
            input!!.readFully(command)
            return ApduCommand.parse(command)
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun write(response: ApduResult) {
        try {
            val bytes = response.toBytes()
            // The length goes out as two big-endian bytes, so a 5-byte response is sent as 00 05
            // followed by the APDU.
            output!!.writeShort(bytes.size)
            output!!.write(bytes)
            output!!.flush()
        } catch (e: IOException) {
            throw SeosResourceException(e.message, e)
        }
    }

    override fun close() {
        socket?.close()
        socket = null
    }
}
