package app.reflect

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.reflect.KClass

/**
 * A cached pool starts a thread when none is idle, so tasks never wait on one another and run in
 * no set order.
 */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

/** Runs [block] on a background thread. */
fun executeAsync(block: () -> Unit) {
    backgroundExecutor.execute(block)
}

/** Whether the device is interactive (screen on). */
fun isScreenOn(context: Context): Boolean = DeviceCapabilities.isDeviceInteractive(context)

/** The system service of class [serviceClass], or null. */
fun <T : Any> Context.getSystemServiceS(serviceClass: KClass<T>): T? = getSystemService(serviceClass.java)
