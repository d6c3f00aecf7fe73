/*
 * WorkManager entry point that reads the reminder id from input data and passes it to
 * Reminders.onFired, as the alarm receiver does.
 */
package com.welralor.notify

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker 触发路径，与闹钟路径共用同一处理流程 [Reminders.onFired]。
 */
class ReminderWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        // A missing id still returns success, so WorkManager does not retry the work.
        val id = inputData.getString(KEY_ID) ?: return Result.success()
        Reminders.onFired(applicationContext, id)
        return Result.success()
    }

    companion object {
        const val KEY_ID = "reminder_id"
    }
}
