/*
 * Sends analytics events and super properties to a Mixpanel client. Construction builds a
 * PropertyStore from the settings prefix and the device prefs, creates the Mixpanel client and
 * reads the debuggable flag, then registers the baseline super properties. Tracked events pass
 * through every EventTracker in list order, and each resulting event is sent under its category
 * name with hours since start and network availability added. setSuperProperty also tracks an
 * IntervalEvent when PropertyStore reports that the timeout has changed.
 */
package app.reflect

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventManagerImpl(
    context: Context,
    private val settingsStore: SettingsStore,
    private val transactionObserver: TransactionObserver,
    private val projectToken: String,
    private val eventParameters: EventParameters,
    private val eventTrackers: List<EventTracker>,
) : AnalyticsListener{

    /**
     * Uses the same manufacturer|userId|deviceId prefix that updateSuperProperties registers, so
     * timeout history is kept apart for each user and device.
     */
    private val propertyStore = PropertyStore(
        formatPrefix(settingsStore),
        DeviceInfoStore.getDefaultPrefs(context),
    )

    private val mixpanel = createMixpanel(context)
    private val isDebuggable = checkDebuggable(context)
    private val logger: Logger = LoggerFactory.getLogger(EventManagerImpl::class.java)!!

    private fun createMixpanel(context: Context): MixpanelAPI = MixpanelAPI.getInstance(context, StringDecoder.decodePair("", (KeySeedDelta.seed() xor 0x4cdef9da).toChar(), (KeySeedGamma.seed() xor 0xba093eba.toInt()).toChar()))
    private fun checkDebuggable(context: Context): Boolean = context.applicationInfo.flags hasFlag FLAG_DEBUGGABLE
    /**
     * True if any bit of flag is set, e.g. flags 0b0110 with flag 0b0010 gives 0b0010, so the
     * result is true.
     */
    infix fun Int.hasFlag(flag: Int): Boolean = (this and flag) != 0
    /**
     * Joins the three settings with pipes, e.g. manufacturer "m", userId "u" and deviceId "d" give
     * "m|u|d".
     */
    private fun formatPrefix(settings: SettingsStore): String = "${settings.manufacturer}|${settings.userId}|${settings.deviceId}"

    /**
     * Runs after every property initializer above, so mixpanel, isDebuggable and propertyStore are
     * already set when updateSuperProperties reads them.
     */
    init {
        updateSuperProperties()
    }


    override fun setUserSuperProperty(name: String) {
        mixpanel.registerSuperPropertiesMap(buildPropertiesMap(name))
    }

    override fun updateSuperProperties() {
        // The map accepts null values, and one key is registered with null on purpose. The prefix
        // is recomputed from settingsStore on each call, so later changes to the settings show up.
        val values = mutableMapOf<String, Any?>(
            StringDecoder.decodeTriple("", (KeySeedAlpha.seed() xor 0x980404db.toInt()).toChar(), (KeySeedBeta.seed() xor 0xaa995541.toInt()).toChar(), (KeySeedDelta.seed() xor 0x4cdef9a0).toChar()) to projectToken,

            StringDecoder.decodeTriple("", (KeySeedGamma.seed() xor 0xba093eda.toInt()).toChar(), (KeySeedDelta.seed() xor 0x4cdef9ca).toChar(), (KeySeedDelta.seed() xor 0x4cdef9a1).toChar()) to null,
            StringDecoder.decodeTriple("", (KeySeedGamma.seed() xor 0xba093eb6.toInt()).toChar(), (KeySeedGamma.seed() xor 0xba093e0e.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404ce.toInt()).toChar()) to formatPrefix(settingsStore),
            StringDecoder.decodeTriple("", (KeySeedGamma.seed() xor 0xba093e70.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x9804046d.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404ca.toInt()).toChar()) to settingsStore.isHceActivated(),
            StringDecoder.decodeTriple("", (KeySeedBeta.seed() xor 0xaa9955d7.toInt()).toChar(), (KeySeedBeta.seed() xor 0xaa995599.toInt()).toChar(), (KeySeedGamma.seed() xor 0xba093eba.toInt()).toChar()) to isDisabled(),
            StringDecoder.decodeTriple("", (KeySeedBeta.seed() xor 0xaa99559c.toInt()).toChar(), (KeySeedGamma.seed() xor 0xba093e83.toInt()).toChar(), (KeySeedGamma.seed() xor 0xba093ebe.toInt()).toChar()) to isDebuggable,
        )

        // The lambda ends in an assignment and so returns Unit, which means the elvis branch runs
        // only when customEventValue() is null. Otherwise the value is narrowed with toShort
        // before it is stored.
        eventParameters.customEventValue()?.let { values[StringDecoder.decodePair("", (KeySeedBeta.seed() xor 0xaa9955c5.toInt()).toChar(), (KeySeedBeta.seed() xor 0xaa995513.toInt()).toChar())] = it.toShort() }
            ?: mixpanel.unregisterSuperProperty(StringDecoder.decodePair("", (KeySeedAlpha.seed() xor 0x98040490.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404c9.toInt()).toChar()))
        // Registered only after the optional entry has been added, so a present custom value goes
        // out in the same call.
        mixpanel.registerSuperPropertiesMap(values)
    }

    override fun timeEvent(event: AnalyticsEvent.Timed) {
        mixpanel.timeEvent(event.name)
    }

    override fun setSuperProperty(deviceName: String, timeout: Int) {
        mixpanel.registerSuperPropertiesMap(buildPropertiesMap(deviceName))

        // The IntervalEvent goes through trackEvent, so it passes through the same tracker chain
        // and gets the same added properties as any other event.
        if (propertyStore.isNewTimeout(timeout)) {
            trackEvent(IntervalEvent(timeout))
        }
    }

    override fun trackEvent(event: AnalyticsEvent) {
        dispatch(event) {
            // toMutableMap gives a new map, so the added keys do not change the event's own
            // properties.
            val values = it.properties.toMutableMap()
            values[StringDecoder.decodePair("", (KeySeedAlpha.seed() xor 0x98040446.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404c0.toInt()).toChar())] =
                TimeUnit.MILLISECONDS.toHours(settingsStore.timeSinceStart)
            values[StringDecoder.decodeTriple("", (KeySeedDelta.seed() xor 0x4cdef984).toChar(), (KeySeedAlpha.seed() xor 0x9804043d.toInt()).toChar(), (KeySeedDelta.seed() xor 0x4cdef9a1).toChar())] =
                transactionObserver.isNetworkAvailable()
            // The event is sent under its category name, not under its own name.
            mixpanel.trackMap(it.category.name, values)
        }


    }

    private fun buildPropertiesMap(name: String?): MutableMap<String, Any> {
        val values = mutableMapOf<String, Any>()

        // When name is null, this entry is skipped, but the empty-string entry below is still set.
        if (name != null) {
            values[StringDecoder.decodeTriple("", (KeySeedGamma.seed() xor 0xba093e5d.toInt()).toChar(), (KeySeedDelta.seed() xor 0x4cdef9fa).toChar(), (KeySeedGamma.seed() xor 0xba093eb9.toInt()).toChar())] = name
        }
        values[StringDecoder.decodeTriple("", (KeySeedBeta.seed() xor 0xaa99557c.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404ab.toInt()).toChar(), (KeySeedAlpha.seed() xor 0x980404cf.toInt()).toChar())] = ""

        return values
    }

    // Runs the event through every tracker in turn, then hands each resulting event to the action.
    private fun dispatch(event: AnalyticsEvent, action: (AnalyticsEvent) -> Unit) {
        // Each tracker receives the output of the one before it. With no trackers, the action runs
        // on whatever event.asIterable() yields.
        val queue = eventTrackers.fold(event.asIterable()) { res, tracker -> tracker.process(res) }
        for (item in queue) action(item)
    }

    companion object {
        /**
         * Always returns false, so the super property built from it is always false.
         */
        private fun isDisabled(): Boolean = false
    }
}
