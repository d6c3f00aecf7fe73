/*
 * Serializable reminder record that ReminderStore saves as JSON under its id; repeat and exact
 * have defaults.
 */
package com.welralor.notify

import kotlinx.serialization.Serializable

@Serializable
data class Reminder(
    val id: String,
    val categoryId: String,
    val title: String,
    val body: String,
    val atEpochMillis: Long,
    val repeat: ReminderRepeat = ReminderRepeat.NONE,
    val exact: Boolean = false
)
