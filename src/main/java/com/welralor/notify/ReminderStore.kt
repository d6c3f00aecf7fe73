/*
 * Keeps each reminder as a JSON string in a private SharedPreferences file under its id, so
 * putting an existing id overwrites it.
 */
package com.welralor.notify

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * 提醒的持久化存储：以提醒 id 为键，把 [Reminder] 的 JSON 保存在 SharedPreferences 中。
 */
class ReminderStore(context: Context) {

    private val sp = context.getSharedPreferences("welralor.notify.reminders", Context.MODE_PRIVATE)
    /**
     * Unknown keys are ignored, so stored JSON with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun put(reminder: Reminder) {
        sp.edit().putString(reminder.id, json.encodeToString(reminder)).apply()
    }

    fun get(id: String): Reminder? {
        val raw = sp.getString(id, null) ?: return null
        // A stored value that fails to decode yields null instead of throwing.
        return runCatching { json.decodeFromString<Reminder>(raw) }.getOrNull()
    }

    fun remove(id: String) {
        sp.edit().remove(id).apply()
    }

    /**
     * Skips entries that don't decode and sorts by fire time, earliest first.
     */
    fun all(): List<Reminder> =
        sp.all.keys.mapNotNull { get(it) }.sortedBy { it.atEpochMillis }
}
