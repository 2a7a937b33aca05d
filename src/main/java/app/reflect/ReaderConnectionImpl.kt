/*
 * Connects an app-facing reader controller to BLE scanning, HCE and network openings, using the
 * scan, NFC and network settings given at construction. Each scan start goes through a foreground
 * check that is retried on one shared Handler. Both stopScanning and each new start clear that
 * Handler's queue, so an old retry cannot restart a scan. The HCE and network-via-NFC methods
 * switch those features on or off, and listing and opening readers are passed to the scan
 * configuration's root opening trigger.
 */
package app.reflect

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Process

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ReaderConnectionImpl(context: Context,
                           private val scanConfig: ScanConfiguration,
                           private val nfcConfig: NfcParameters,
                           val networkController: NetworkReaderController) : ReaderConnectionController {

    /**
     * Keeps the application context, so the context passed in (an Activity, for example) is not
     * held by this object.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Created on first use and bound to the Looper of the thread that first touches it, so that
     * thread must have a Looper.
     */
    private val handler by lazy { Handler() }
    private val logger: Logger = LoggerFactory.getLogger(ReaderConnectionImpl::class.java)!!

    override fun getScanConfiguration(): ScanConfiguration = scanConfig

    override fun getNfcParameters(): NfcParameters = nfcConfig

    override fun getNetworkParameters(): NetworkParameters? {
        return networkController.networkConfiguration()
    }

    // Retries every 200 ms until the app is in the foreground or the retries run out.
    private fun startScanWithRetries(retries: Int) {
        // Example: startScanWithRetries(3) checks up to four times, at 0, 200, 400 and 600 ms. If
        // the app never reaches the foreground, it stops without starting a scan and without
        // reporting an error.
        if(isAppForeground()) {
            BleScanService.startScanning(appContext)
        } else if(retries > 0) {
            handler.postDelayed({ startScanWithRetries(retries - 1) }, 200)
        }
    }

    private fun isAppForeground(): Boolean {
        val runningAppProcessInfo = appContext.getSystemServiceS(ActivityManager::class)?.runningAppProcesses
        // Finds this process in the running list. A lower importance value means more important,
        // so anything at or below IMPORTANCE_FOREGROUND counts as foreground. A missing list or a
        // missing process gives false.
        return runningAppProcessInfo?.find { it.pid == Process.myPid() }?.let {
            it.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } ?: false
    }

    override fun startScanning() {
        // Refuses to start at all when the configuration forbids background scanning, before any
        // foreground check runs.
        if(!scanConfiguration.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3aeu3bfu3bfu3bfu3bf.Г0413Г04130413Г0413() xor 0xaa995507.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404ca.toInt()).toChar()))
        }

        // Drops retries still queued from an earlier call, so two retry chains never run at once.
        handler.removeCallbacksAndMessages(null)
        startScanWithRetries(3)
    }

    override fun startForegroundScanning(notification: Notification?) {
        // A null notification is rejected with IllegalArgumentException instead of starting the
        // service.
        if(notification != null) {
            BleScanService.startForegroundScanning(appContext, notification)
        } else {
            throw IllegalArgumentException(u3d6u3d2u3d6u3d2u3d6u3d6u3d6.ѫѫѫ046B046Bѫ046B("",
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404f4.toInt()).toChar(),
                    (u3bfu3aeu3bfu3bfu3bfu3bfu3bf.ГГГ0413ГГ0413() xor 0x980404cf.toInt()).toChar()))
        }
    }

    override fun stopScanning() {
        // Clears queued retries first, so a pending retry cannot start scanning again after this
        // stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

    override fun enableHce() {
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
    }

    override fun disableHce() {
        AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
    }

    override fun enableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    override fun isScanning(): Boolean {
        // Reports only whether BleScanService is running, not whether a start retry is still
        // waiting in the Handler.
        return AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)
    }


    /**
     * Builds the full reader list from the trigger just to take its size.
     */
    override fun countReaders() = scanConfiguration.rootOpeningTrigger.listReaders().size

    override fun listReaders(): MutableList<Reader> {
        return scanConfiguration.rootOpeningTrigger.listReaders()
    }

    override fun openReader(reader: Reader, openingType: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, openingType)
    }

    override fun openNetworkReader(regionUrl: String) {
        networkController.openNetworkReader(Uri.parse(regionUrl))
    }
}
