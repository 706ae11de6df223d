/*
 * Saves the chosen AppMode by its enum name in private shared preferences and reads it back,
 * giving null when nothing usable is stored.
 */
package net.torlabex.bridge

import android.content.Context

/** Remembers the chosen [AppMode] on-device. */
object AppModeStore {
    private const val PREFS = "dr_app_mode"
    private const val KEY = "mode"

    fun current(context: Context): AppMode? {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            ?: return null
        // A stored name that no longer matches any AppMode makes valueOf throw, and runCatching
        // turns that into null.
        return runCatching { AppMode.valueOf(raw) }.getOrNull()
    }

    fun set(context: Context, mode: AppMode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, mode.name).apply()
    }
}
