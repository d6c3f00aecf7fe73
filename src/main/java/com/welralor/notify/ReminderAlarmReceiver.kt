/*
 * Broadcast entry point that checks the action and hands the reminder id to Reminders.onFired, the
 * same call ReminderWorker makes.
 */
package com.welralor.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 闹钟触发后的入口。仅负责派发到统一处理流程 [Reminders.onFired]（与 Worker 共用）。
 */
class ReminderAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action, or without the id extra, are dropped and never reach
        // onFired.
        if (intent.action != ACTION) return
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        Reminders.onFired(context, id)
    }

    companion object {
        const val ACTION = "com.welralor.notify.REMINDER"
        const val EXTRA_ID = "id"
    }
}
