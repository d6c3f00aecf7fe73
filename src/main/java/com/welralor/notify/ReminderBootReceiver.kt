package com.welralor.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Entry after a reboot: AlarmManager forgets its alarms, so exact reminders are re-armed through
 * [Reminders.rearmAfterBoot].
 */
class ReminderBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Reminders.rearmAfterBoot(context)
    }
}
