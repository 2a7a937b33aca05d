/*
 * Runs a started, unbound Android service that keeps a scan session and its PropertyReceiver
 * alive, optionally in the foreground. Each onStartCommand first sets the foreground state from
 * the intent's extras. It then checks that the MobileKeysApi singleton is initialised and that BLE
 * permission and support are present, and stops itself if any check fails. A companion-level
 * AtomicBoolean, shared by every instance, lets only the first start build a session and scanner;
 * onDestroy and the static disable clear it. Every step reports a message through the lazily
 * obtained eventLogger.
 */
package app.reflect

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmField

abstract class ScanService : Service() {
    private var session: ScanSession? = null
    private var scanner: PropertyReceiver? = null
    /**
     * Kept across starts so that a later intent without extras can return the service to the
     * foreground with the same notification; it is cleared whenever the foreground is dropped.
     */
    var notification: Notification? = null
    /**
     * Resolved on the first use of eventLogger, so LazyKeyHandler.handler is not read before
     * onCreate.
     */
    private val lazyHolder = lazy { LazyKeyHandler.handler }
    private val eventLogger: BroadcastSender get() = lazyHolder.value

    companion object {
        private val log: Logger = LoggerFactory.getLogger(Companion::class.java)!!
        /**
         * Intent extra key whose Parcelable Notification value puts the service in the foreground;
         * it is computed once when the companion loads and, as a plain static field, can be
         * reassigned from Java.
         */
        @JvmField var notificationExtra: String = StringDecoder.decodeWithThreeKeys("",
                (MaskWest.seed() xor 0xba093e85.toInt()).toChar(),
                (MaskSouth.seed() xor 0x980404bb.toInt()).toChar(),
                (MaskWest.seed() xor 0xba093ebb.toInt()).toChar())
        /**
         * Intent extra key whose mere presence takes the service out of the foreground; it is
         * checked only when no notification extra was sent.
         */
        @JvmField var stopExtra: String = StringDecoder.decodeWithTwoKeys("",
                (MaskWest.seed() xor 0xba093e8b.toInt()).toChar(),
                (MaskNorth.seed() xor 0x4cdef9a3).toChar())
        /**
         * The same id is passed to both startForeground calls, so a repeated call replaces the
         * shown notification instead of adding another.
         */
        private const val notificationId = 432
        // True while a scan session is running; guards against starting it twice.
        private val running = AtomicBoolean(false)

        @JvmStatic
        fun disable(context: Context) {
            // Only the caller that flips running from true to false goes on; if nothing is
            // running, or another caller already disabled it, this returns without touching the
            // service.
            if (!running.compareAndSet(true, false)) {
                return
            }
            LazyKeyHandler.handler.sendMessage(StringDecoder.decodeWithTwoKeys("",
                    (MaskEast.seed() xor 0xaa9955a4.toInt()).toChar(),
                    (MaskEast.seed() xor 0xaa995515.toInt()).toChar()))
            // Stops BleScanService, then passes false to toggleComponent for that same class.
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
        }
    }

    /**
     * The service is start-only: returning null refuses any bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        eventLogger.sendMessageWithIntent(StringDecoder.decodeWithThreeKeys("",
                (MaskSouth.seed() xor 0x980404e8.toInt()).toChar(),
                (MaskNorth.seed() xor 0x4cdef9ab).toChar(),
                (MaskEast.seed() xor 0xaa995511.toInt()).toChar()), null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        eventLogger.sendMessageWithIntent(StringDecoder.decodeWithThreeKeys("",
                (MaskSouth.seed() xor 0x980404c8.toInt()).toChar(),
                (MaskNorth.seed() xor 0x4cdef989).toChar(),
                (MaskWest.seed() xor 0xba093ebc.toInt()).toChar()), intent)
        if (intent != null) {
            // Extras are checked in priority order. A notification extra wins over stopExtra, and
            // with neither the stored notification decides. For example, a first intent carrying a
            // notification starts the foreground, a later bare intent re-enters it with the stored
            // notification, and an intent with only stopExtra drops it.
            intent.getParcelableExtra<Notification>(notificationExtra)?.let {
                notification = it
                eventLogger.sendMessageWithIntent(StringDecoder.decodeWithTwoKeys("",
                        (MaskSouth.seed() xor 0x9804045e.toInt()).toChar(),
                        (MaskWest.seed() xor 0xba093ebd.toInt()).toChar()), intent)
                startForeground(notificationId, it)
            } ?: if (intent.hasExtra(stopExtra)) {
                eventLogger.sendMessageWithIntent(StringDecoder.decodeWithThreeKeys("",
                        (MaskWest.seed() xor 0xba093ee1.toInt()).toChar(),
                        (MaskEast.seed() xor 0xaa9955de.toInt()).toChar(),
                        (MaskSouth.seed() xor 0x980404cb.toInt()).toChar()), intent)
                stopForeground(true)
                notification = null
            } else if (notification != null) {
                eventLogger.sendMessageWithIntent(StringDecoder.decodeWithTwoKeys("",
                        (MaskNorth.seed() xor 0x4cdef960).toChar(),
                        (MaskEast.seed() xor 0xaa99551c.toInt()).toChar()), intent)
                startForeground(notificationId, notification)
            } else {
                stopForegroundWithLog(StringDecoder.decodeWithThreeKeys("",
                        (MaskSouth.seed() xor 0x980404f5.toInt()).toChar(),
                        (MaskEast.seed() xor 0xaa995548.toInt()).toChar(),
                        (MaskNorth.seed() xor 0x4cdef9a6).toChar()), intent)
            }
        } else {
            // A null intent is treated like one with no usable extras: the foreground is dropped
            // and the stored notification forgotten.
            stopForegroundWithLog(StringDecoder.decodeWithThreeKeys("",
                    (MaskNorth.seed() xor 0x4cdef934).toChar(),
                    (MaskNorth.seed() xor 0x4cdef9b1).toChar(),
                    (MaskWest.seed() xor 0xba093ebf.toInt()).toChar()), intent)
        }
        // Set before the checks below, so a start that then fails still leaves running true until
        // onDestroy. Only the start that flips the flag from false to true may build a scanner;
        // later starts while running keep the existing one.
        val started = running.compareAndSet(false, true)

        // This local shadows the managerApi property; the singleton's isInitialized gates
        // everything below.
        val managerApi = MobileKeysApi.getInstance()
        if (!managerApi.isInitialized) {
            eventLogger.sendMessageWithIntent(StringDecoder.decodeWithTwoKeys("",
                    (MaskWest.seed() xor 0xba093eb3.toInt()).toChar(),
                    (MaskEast.seed() xor 0xaa995514.toInt()).toChar()), intent)
            stopSelf()
        } else if (!BleSupportHelper.hasBlePermission(this, scanConfiguration.bluetoothMode())) {
            eventLogger.sendMessageWithIntent(StringDecoder.decodeWithThreeKeys("",
                    (MaskEast.seed() xor 0xaa9955a6.toInt()).toChar(),
                    (MaskNorth.seed() xor 0x4cdef9bf).toChar(),
                    (MaskWest.seed() xor 0xba093ebe.toInt()).toChar()), intent)
            stopSelf()
        } else if (!BleSupportHelper.supportsBle(this)) {
            eventLogger.sendMessageWithIntent(StringDecoder.decodeWithThreeKeys("",
                    (MaskNorth.seed() xor 0x4cdef96d).toChar(),
                    (MaskSouth.seed() xor 0x9804042f.toInt()).toChar(),
                    (MaskNorth.seed() xor 0x4cdef9a0).toChar()), intent)
            stopSelf()
        } else if (started) {
            eventLogger.sendMessageWithIntent(StringDecoder.decodeWithTwoKeys("",
                    (MaskNorth.seed() xor 0x4cdef9a8).toChar(),
                    (MaskWest.seed() xor 0xba093eb9.toInt()).toChar()), intent)
            // The session is stored before the scanner is built, so that onDestroy can stop and
            // release it.
            val newSession = ScanSession.create(StringDecoder.decodeWithTwoKeys("",
                    (MaskSouth.seed() xor 0x980404b3.toInt()).toChar(),
                    (MaskWest.seed() xor 0xba093ebd.toInt()).toChar())).also { session = it }

            // On the new scanner, applyCurrentMode runs before restartMode, and the scanner goes
            // into the field only after both.
            createScanner(scanConfiguration, newSession).apply {
                applyCurrentMode()
                restartMode()
                scanner = this
            }
        }
        eventLogger.sendMessageWithIntent(StringDecoder.decodeWithTwoKeys("",
                (MaskSouth.seed() xor 0x9804044f.toInt()).toChar(),
                (MaskSouth.seed() xor 0x980404cb.toInt()).toChar()), intent)
        // Asks the system to recreate the service and redeliver the last intent if the process is
        // killed, so the extras above are applied again.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session is released only inside stop's callback, and running is cleared only in
        // release's callback. Until then, a new start finds running true and builds no scanner.
        scanner?.release {
            session?.let { activeSession -> activeSession.stop { activeSession.release() } }
            running.set(false)
        }
        // A start stopped by the checks above leaves no scanner; without this the flag would block every later start
        if (scanner == null) {
            running.set(false)
        }
    }

    /**
     * These are getters, not cached values: each read goes back to the MobileKeysApi singleton,
     * and subclasses may override them.
     */
    open val scanConfiguration: ScanConfiguration
        get() = reader.scanConfiguration
    open val reader: ReaderConnectionController
        get() = MobileKeysApi.getInstance().readerConnectionController
    open val managerApi: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    /**
     * Override point for the receiver built for a new session; the default binds it to the
     * application context rather than to the service.
     */
    open fun createScanner(configuration: ScanConfiguration, session: ScanSession): PropertyReceiver {
        return PropertyReceiver(applicationContext, configuration, session, managerApi)
    }

    /**
     * Both paths that leave the foreground share this, so the log message, stopForeground and the
     * clearing of notification stay in step.
     */
    private fun stopForegroundWithLog(message: String, intent: Intent?) {
        eventLogger.sendMessageWithIntent(message, intent)
        stopForeground(true)
        notification = null
    }
}
