package com.welralor.notify

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * In-process reminders.
 *
 * Every reminder is persisted to [ReminderStore]. At arm time the object
 * decides between two timing paths:
 *
 * - **Exact** — an AlarmManager alarm delivered to [ReminderAlarmReceiver].
 *
 * - **Inexact** — a [ReminderWorker] one-shot, used for inexact requests
 *   and chosen automatically when exact alarms are not available.
 */
object Reminders {

    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** Persists and arms a reminder. Re-scheduling an id replaces it. */
    fun schedule(context: Context, reminder: Reminder) {
        store(context).put(reminder)
        arm(context, reminder)
    }

    /** Cancels a reminder everywhere: store, alarm path, and work path. */
    fun cancel(context: Context, id: String) {
        store(context).remove(id)
        // Both paths are cancelled because the path used depended on permission at arm time.
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
        alarmManager(context).cancel(alarmIntent(context, id))
    }

    /** Current persisted reminders. */
    fun all(context: Context): List<Reminder> = store(context).all()

    /**
     * True when exact alarms are usable: the manifest permission is
     * declared and, on API 31+, the user/OS has granted it.
     */
    fun exactAvailable(context: Context): Boolean {
        if (!declaresExactAlarm(context)) return false
        // Below S, declaring the permission is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return alarmManager(context).canScheduleExactAlarms()
    }

    // ---- Arming -----------------------------------------------------------

    private fun arm(context: Context, reminder: Reminder) {
        // A reminder that asked for exact but falls back to work keeps exact = true in the store,
        // so rearmAfterBoot arms it exactly if permission has been granted since.
        if (reminder.exact && exactAvailable(context)) {
            // Wakes the device and delivers to the receiver.
            alarmManager(context).setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                reminder.atEpochMillis,
                alarmIntent(context, reminder.id),
            )
        } else {
            // One-shot WorkManager job. Used for inexact requests and as the
            // fallback when exact alarms are not permitted.
            val delay = (reminder.atEpochMillis - System.currentTimeMillis())
                .coerceAtLeast(0L)
            // A past due time gives a zero delay and runs promptly. REPLACE drops any pending job
            // for this id.
            WorkManager.getInstance(context).enqueueUniqueWork(
                workName(reminder.id),
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ReminderWorker>()
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf(ReminderWorker.KEY_ID to reminder.id))
                    .build(),
            )
        }
    }

    // ---- Firing -----------------------------------------------------------

    /** Fires one reminder, then reschedules DAILY or retires NONE. */
    internal fun onFired(context: Context, id: String) {
        val reminder = store(context).get(id) ?: return // cancelled meanwhile
        Notify.display(
            context,
            reminder.categoryId,
            reminder.title,
            reminder.body,
            emptyMap(),
            "reminder:${reminder.id}",
        )
        if (reminder.repeat == ReminderRepeat.DAILY) {
            // Advances whole days until strictly in the future. E.g. due at T and now is T + 2.5
            // days gives T + 3 days, skipping two missed days.
            var next = reminder.atEpochMillis
            // Skip days already past rather than firing a burst.
            while (next <= System.currentTimeMillis()) {
                next += DAY_MS
            }
            val rescheduled = reminder.copy(atEpochMillis = next)
            // Stored before arming so a restart re-arms from the advanced time.
            store(context).put(rescheduled)
            arm(context, rescheduled)
        } else {
            store(context).remove(id)
        }
    }

    /**
     * Restores arms lost across reboot. WorkManager re-arms its own
     * jobs; AlarmManager does not, so exact reminders are re-armed here.
     * Past-due exact reminders fire immediately.
     */
    internal fun rearmAfterBoot(context: Context) {
        for (reminder in store(context).all()) {
            if (!reminder.exact) continue
            // For DAILY, onFired shows one notification and moves the time forward. NONE is
            // removed.
            if (reminder.atEpochMillis <= System.currentTimeMillis()) {
                onFired(context, reminder.id)
            } else {
                arm(context, reminder)
            }
        }
    }

    // ---- Internals --------------------------------------------------------

    @Suppress("DEPRECATION")
    private fun declaresExactAlarm(context: Context): Boolean = runCatching {
        val info = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS,
        )
        // A null list or a failed lookup counts as not declared, so arming falls back to work.
        info.requestedPermissions?.contains(Manifest.permission.SCHEDULE_EXACT_ALARM) == true
    }.getOrDefault(false)

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * PendingIntent identity ignores extras, so the request code is what separates ids;
     * FLAG_UPDATE_CURRENT refreshes the id extra when the same intent is reused.
     */
    private fun alarmIntent(context: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            // Stable per id so cancel() compares-equal to schedule().
            id.hashCode(),
            Intent(context, ReminderAlarmReceiver::class.java)
                .setAction(ReminderAlarmReceiver.ACTION)
                .putExtra(ReminderAlarmReceiver.EXTRA_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun workName(id: String) = "znotify-reminder-$id"

    private fun store(context: Context) = ReminderStore(context)
}
