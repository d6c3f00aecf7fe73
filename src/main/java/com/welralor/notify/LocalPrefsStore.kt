package com.welralor.notify

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * The last-known preferences, mirrored locally in SharedPreferences so they can be read
 * without a network call. A missing or unreadable mirror yields default preferences.
 */
class LocalPrefsStore(context: Context) {
    private val sp = context.getSharedPreferences("welralor.notify", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so a mirror holding fields this class lacks still decodes instead
     * of falling back to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun getPrefs(): NotifyPrefs =
        sp.getString(KEY_PREFS, null)?.let { runCatching { json.decodeFromString<NotifyPrefs>(it) }.getOrNull() }
            ?: NotifyPrefs()

    fun setPrefs(value: NotifyPrefs) {
        // apply() writes to disk in the background.
        sp.edit().putString(KEY_PREFS, json.encodeToString(value)).apply()
    }

    private companion object {
        const val KEY_PREFS = "prefs"
    }
}
