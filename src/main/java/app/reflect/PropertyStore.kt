package app.reflect

import android.content.SharedPreferences

/**
 * Remembers, for one identity ([prefix]), the last timeout that was reported, so that it is reported once.
 */
class PropertyStore(private val prefix: String, private val preferences: SharedPreferences) {

    /** Whether the timeout differs from the one last reported; if so, it is stored as reported. */
    @Synchronized
    fun isNewTimeout(timeout: Int): Boolean {
        // contains() is checked first, so a first timeout of 0 still counts as new even though
        // getInt defaults to 0.
        if (preferences.contains(prefix) && preferences.getInt(prefix, 0) == timeout) {
            return false
        }
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putInt(prefix, timeout).apply()
        return true
    }
}
