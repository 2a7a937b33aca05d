/*
 * Implements the Mobile Keys network reader controller, returning the network parameters it was
 * given and running APDU exchanges over a socket. The asynchronous open just passes the
 * synchronous open to executeAsync. The synchronous path gets the SDK's mobile keys and builds a
 * labelled reader endpoint and a socket resource from the same URI. It then hands both to
 * SeosSessions on the network-reader channel.
 */
package app.reflect

import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

/**
 * Simple {@link NetworkReaderController} implementation.
 */
class NetworkReaderImpl(
    private val networkParameters: NetworkParameters,
    private val handlerProvider: HandlerProvider
) : NetworkReaderController {
    override fun networkConfiguration(): NetworkParameters = networkParameters

    override fun openNetworkReader(uri: Uri) {
        // The Boolean result of the synchronous exchange is not returned from this path.
        executeAsync { openNetworkReaderSynchronous(uri) }
    }

    override fun openNetworkReaderSynchronous(uri: Uri): Boolean {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        return SeosSessions.exchangeApdus(
            mobileKeys,
            ReaderEndpoint("${uri.host}${uri.path}:${uri.port}", handlerProvider),
            SocketResource(networkParameters, uri),
            SessionChannel.NETWORK_READER
        )
    }
}
