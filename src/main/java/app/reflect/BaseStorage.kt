/*
 * Routes storage encryption and decryption through wrapKeys and unwrapKey, packing an array of
 * byte arrays into one encoded buffer when storing and splitting it back when decrypting. Failures
 * are reported as analytics events to the MobileKeysApi error listener and then rethrown as
 * ApiException, so callers see a single exception type carrying a storage error code.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BaseStorage : Keys {

    private val logger: Logger = LoggerFactory.getLogger(BaseStorage::class.java)

    /**
     * Events are dropped silently unless the current mobileKeys object is a KeyCommandProcessor
     * with a non-null errorListener.
     */
    private fun sendEvent(errorEvent: AnalyticsEvent) {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        if (mobileKeys is KeyCommandProcessor) {
            val listener = mobileKeys.errorListener
            listener?.trackEvent(errorEvent)
        }
    }

    /**
     * Runs two stages, unwrapping and then splitting, and handles failures the same way in each.
     * Encoding and decoding errors become ApiException with DATA_STORAGE_DECRYPTION_FAILED, an
     * ApiException is rethrown unchanged, and every failure sends a DECRYPTION_FAILED event first.
     */
    override fun decrypt(encryptedData: EncryptedData): Array<ByteArray> {
        val data = try {
            unwrapKey(encryptedData)
        } catch (e: UnsupportedEncodingException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw e
        }

        return try {
            data.splitEncoded()
        } catch (e: UnsupportedEncodingException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            sendEvent(StorageEvent(StorageEvent.Action.DECRYPTION_FAILED, false))
            throw e
        }
    }

    /**
     * Works like decrypt in reverse: toEncodedBytes joins the certificate arrays before they are
     * wrapped under the given alias. Unlike decrypt, a DecoderException is not caught here.
     */
    override fun storeData(encodedCerts: Array<ByteArray>, alias: String?): EncryptedData {
        val result: EncryptedData

        try {
            result = wrapKeys(encodedCerts.toEncodedBytes(), alias)
        } catch (e: UnsupportedEncodingException) {
            sendEvent(StorageEvent(StorageEvent.Action.ENCRYPTION_FAILED, false))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            sendEvent(StorageEvent(StorageEvent.Action.ENCRYPTION_FAILED, false))

            throw e
        }

        return result
    }

    @Throws(ApiException::class)
    override fun loadData(encryptedData: EncryptedData): ByteArray {
        return try {
            unwrapKey(encryptedData)
        } catch (e: ApiException) {
            if (e.cause is InvalidKeyException) sendEvent(DefaultTimeSyncValidator())
            throw e
        }
    }

    companion object Zero{
        var limit2 = 50
        var stateZero = 0
        var stateOne = 1
        var stateTwo = 2

        fun getThree(): Int {
            return 3
        }
        fun getZero(): Int {
            return 0
        }
        fun getTwo(): Int {
            return 2
        }
    }
}
