/*
 * Tests Reminders against Robolectric's shadow AlarmManager and a synchronous test WorkManager,
 * with Notify set up with one "chat" category so that fired reminders can post. In these tests
 * exact reminders become RTC_WAKEUP alarms, while inexact ones, and exact ones when exact alarms
 * are refused, become unique work named "znotify-reminder-<id>". Each fired reminder shows a
 * notification tagged "reminder:<id>". Reminders.all reads back the stored reminders, which the
 * boot broadcast uses to re-arm.
 */
package com.welralor.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Jobs 8 and 9: reminders armed, fired through the host, cancelled, and re-armed after a reboot. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Read once per test instance; every trigger time below is built from it.
     */
    private val now = System.currentTimeMillis()
    private val day = 24 * 60 * 60 * 1000L

    @Before
    fun setUp() {
        // The synchronous executor runs work on the calling thread once its delay is marked as
        // met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Notify.init(app, NotifyConfig(listOf(NotifyCategory("chat", "Chat")), android.R.drawable.ic_dialog_info))
        // Each test starts with exact alarms allowed, and inexactOrRefusedExactRunsAsUniqueWork
        // turns them off partway through.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun reminder(id: String, at: Long, repeat: ReminderRepeat = ReminderRepeat.NONE, exact: Boolean = true) =
        Reminder(id, "chat", "Title $id", "Body $id", at, repeat, exact)

    private fun fireOnlyAlarm() {
        // Firing sends the alarm's PendingIntent, and idling the main looper lets the receiver
        // handle it before the assertions.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unique work is looked up by this name, and single() asserts that one request was enqueued
     * for the id.
     */
    private fun work(id: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("znotify-reminder-$id").get().single()

    private fun shownTags() = nm.activeNotifications.map { it.tag }.toSet()

    @Test
    fun exactReminderFiresThroughItsAlarmOnce() {
        Reminders.schedule(app, reminder("once", now + 60_000))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(now + 60_000, alarm.triggerAtMs)
        fireOnlyAlarm()
        val shown = nm.activeNotifications.single()
        assertEquals("reminder:once", shown.tag)
        assertEquals("Title once", shown.notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Body once", shown.notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // A one-shot reminder leaves the store once it has fired.
        assertTrue(Reminders.all(app).isEmpty())
    }

    @Test
    fun dailyReminderStaysMovedByWholeDays() {
        // Worked example: due is 2 days and 1 s in the past, so the first due + k days after now
        // needs k = 3, which is now + 1 day - 1 s, at the same time of day.
        val due = now - 2 * day - 1_000
        Reminders.schedule(app, reminder("daily", due, ReminderRepeat.DAILY))
        fireOnlyAlarm()
        assertEquals(due + 3 * day, Reminders.all(app).single().atEpochMillis)
    }

    @Test
    fun inexactOrRefusedExactRunsAsUniqueWork() {
        Reminders.schedule(app, reminder("soft", now + 60_000, exact = false))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Reminders.schedule(app, reminder("refused", now + 60_000))
        // Neither reminder set an alarm: one asked to be inexact, the other was refused an exact
        // alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shownTags().isEmpty())
        for (id in listOf("soft", "refused")) {
            // Marking the initial delay as met runs the work at once under the synchronous
            // executor.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work(id).id)
        }
        assertEquals(setOf("reminder:soft", "reminder:refused"), shownTags())
    }

    @Test
    fun cancelRemovesReminderAlarmAndWorkAndAllIsOrderedByTime() {
        Reminders.schedule(app, reminder("late", now + 120_000))
        Reminders.schedule(app, reminder("early", now + 60_000, exact = false))
        // all is ordered by trigger time, whatever the order of scheduling or the route each took.
        assertEquals(listOf("early", "late"), Reminders.all(app).map { it.id })
        Reminders.cancel(app, "late")
        Reminders.cancel(app, "early")
        assertTrue(Reminders.all(app).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Cancelled unique work stays queryable, in state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work("early").state)
    }

    @Test
    fun bootReArmsFutureExactAndFiresPastDueOnce() {
        // What the store held when the device went down; the alarms died with it.
        ReminderStore(app).put(reminder("future", now + 60_000))
        // ReminderStore.put only stores; no alarm is set for either reminder.
        ReminderStore(app).put(reminder("missed", now - 60_000))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // The future reminder is re-armed at its stored time, not shifted.
        assertEquals(now + 60_000, alarms.scheduledAlarms.single().triggerAtMs)
        // The missed reminder is shown at boot and, being one-shot, dropped from the store.
        assertEquals(setOf("reminder:missed"), shownTags())
        assertEquals(listOf("future"), Reminders.all(app).map { it.id })
    }
}
