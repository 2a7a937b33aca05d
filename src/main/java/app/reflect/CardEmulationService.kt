/*
 * Answers NFC reader APDUs through host card emulation by passing each command to a reader session
 * controller and returning its response bytes. The first APDU opens a session if the reader
 * connection allows it. The companion transactionCount, shared by every instance, counts sessions
 * toward the number of NFC transactions that the parameters require. Each APDU re-arms a timeout
 * on the instance handler. That timeout, or onDeactivated, ends the session with a back-off. If
 * fewer sessions than required have run, a delayed reset on the main looper tracks the response,
 * posts a close event and zeroes the count, unless a new session cancels it first.
 */
package app.reflect

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
open class CardEmulationService : HostApduService(), SessionListener {

  private val logger: Logger = LoggerFactory.getLogger(CardEmulationService::class.java)!!
  private var lastReason: Int = -1
  private val handler = Handler()
  private lateinit var readerSession: ReaderSessionController

  private val attemptNfcWithScreenOff: Boolean
    get() = nfcParameters.attemptNfcWithScreenOff()

  private val attemptNfc: Boolean
    get() = nfcParameters.attemptNfcPredicate().attemptNfc()

  private val readerConnection: ReplayGuard
    get() = ((mobileKeys() as KeyManager).readerConnection())

  private val timeoutMillis: Long
    get() {
      val timeout = nfcParameters.timeout()
      // A timeout of zero or less means none: Integer.MAX_VALUE milliseconds is used instead.
      if (timeout > 0) {
        return timeout.toLong()
      } else {
        return Integer.MAX_VALUE.toLong()
      }
    }

  private val transactionBackOff: Long
    get() = nfcParameters.transactionBackOff()

  /**
   * With two transactions needed, the first session ends with no back-off and the second uses the
   * full transactionBackOff.
   */
  private val backOffDelay: Long
    get() = if (transactionCount < numberOfNfcTransactionsNeeded()) 0 else transactionBackOff

  private fun numberOfNfcTransactionsNeeded(): Int = nfcParameters.numberOfNfcTransactionsNeeded()

  private val apduResponse: ApduResponse
    get() {
      val mobileKeys = mobileKeys() as KeyCommandProcessor
      return ApduResponse(mobileKeys.errorListener)
    }

  private val hasPersonalizedKeys: Boolean
    get() {
      // Any exception while reading endpoint or key data counts as having no personalized keys.
      try {
        val endpointInfo = mobileKeys().endpointInfo
        if (!endpointInfo.isPersonalized) {
          return false
        } else if (mobileKeys().listMobileKeys().isEmpty()) {
          return false
        }
      } catch (e: Exception) {
        return false
      }

      return true
    }

  open val isNfcAvailable: Boolean
    get() = hasPersonalizedKeys && attemptNfc && (SdkVersionChecker.isDeviceInteractive(applicationContext) || attemptNfcWithScreenOff)

  override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
    if (isNfcAvailable) {
      if (!readerConnection.isSessionActive(this)) { // Check if session is already active
        // If no new session may start, null is returned and the count and session stay unchanged.
        if (!readerConnection.canStartSession(this)) { // Check if we can start a new one
          return null
        } else {
          transactionCount++
          mainHandler.removeCallbacksAndMessages(null)
          readerSession = createSessionController()
        }
      }

      // Clears the previous timeout so that only the one posted after this exchange stays pending.
      handler.removeCallbacksAndMessages(null)
      val response = readerSession.exchange(commandApdu).toBytes()

      // End the session if processCommandApdu isn't called again before the timeout
      handler.postDelayed({ onSessionEnded() }, timeoutMillis)
      return response
    } else {
      return null
    }
  }

  override fun onDeactivated(reason: Int) {
    lastReason = reason
    onSessionEnded()
  }

  private fun onSessionEnded() {
    // Close the session once the reader connection accepts the scheduled back-off
    if (readerConnection.endSession(this, backOffDelay)) {
      handler.removeCallbacksAndMessages(null)
      readerSession.close()

      // When the required count is reached, the count resets at once; otherwise a reset runs after
      // RESET_DELAY_MS.
      if (transactionCount == numberOfNfcTransactionsNeeded()) {
        transactionCount = 0
      } else {
        mainHandler.postDelayed({ resetTransaction() }, RESET_DELAY_MS)
      }
    }
  }

  private fun resetTransaction() {
    apduResponse.track()
    getEventBus().post(getCloseEvent(lastReason))
    transactionCount = 0

    // This extends the back-off so it totals transactionBackOff, e.g. 2000 ms minus 750 ms gives a
    // further 1250 ms.
    if (transactionBackOff > RESET_DELAY_MS && readerConnection.canStartSession(this)) {
      val delay = transactionBackOff - RESET_DELAY_MS
      readerConnection.endSession(this, delay)
    }
  }

  override fun getEventBus(): ConnectionController {
    return ConnectionController.getInstance(this)
  }

  override fun getLogger(): Logger {
    return logger
  }

  open fun mobileKeys(): MobileKeys {
    return MobileKeysApi.getInstance().mobileKeys
  }

  open val nfcParameters: NfcParameters
    get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

  override fun getDescription(): String {
    return StringCipher.decode("", (KeyStream.next() xor 0xba093e07.toInt()).toChar(), (KeyMask.value() xor 0x4cdef9a4).toChar())
  }

  /**
   * The opened event is sent only for the first session of a sequence.
   */
  override fun getOpenedEvent() = when (transactionCount) {
    1 -> openEvent
    else -> null
  }

  /**
   * The closed event is sent only when the count equals the required number, using the last
   * deactivation reason.
   */
  override fun getClosedEvent() = when (transactionCount) {
    numberOfNfcTransactionsNeeded() -> getCloseEvent(lastReason)
    else -> null
  }

  override fun handleStatusWord(statusWord: StatusWord): Any? {
    return getInfoEvent(ReaderConnectionInfoType.fromStatusWord(statusWord))
  }

  override fun dispatch(apduResponse: ApduResponse) {
    // Only the final session is tracked here; shorter sequences are tracked in resetTransaction.
    if (transactionCount == numberOfNfcTransactionsNeeded()) {
      apduResponse.track()
    }
  }

  open fun createSessionController(): ReaderSessionController {
    return ReaderSessionController(mobileKeys(), this, SessionChannel.NFC)
  }

  override fun onCreate() {
    super.onCreate()
  }

  companion object {
    // Delay before the transaction state is reset after a session has been closed
    private const val RESET_DELAY_MS = 750L

    /**
     * Kept in the companion so every service instance in the process sees the same count.
     */
    private var transactionCount = 0

    /**
     * A main-looper handler shared across instances that holds the pending reset callback.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
  }

}
