/*
 * Walks NotifyPermission through its states in one Robolectric activity. The shadow
 * NotificationManager's enabled flag is switched off to deny notifications and on to grant them.
 * The shadow package manager's rationale flag opens the second ask. Each recordAsk call moves the
 * state forward one step: ASK, then SECOND_ASK_AVAILABLE, then SETTINGS_ONLY.
 */
package com.welralor.notify

import android.app.Activity
import android.app.NotificationManager
import android.provider.Settings
import com.welralor.notify.NotifyPermission.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: the permission state machine with its once-only second ask. */
@RunWith(RobolectricTestRunner::class)
class NotifyPermissionTest {
    @Test
    fun askThenSecondAskThenSettingsOnlyUntilGranted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java)!!)
        nm.setNotificationsEnabled(false)
        assertEquals(State.ASK, NotifyPermission.state(activity))
        NotifyPermission.recordAsk(activity)
        // The rationale flag is set only after the first recorded ask, the order in which the
        // system would report it.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(NotifyPermission.PERMISSION, true)
        assertEquals(State.SECOND_ASK_AVAILABLE, NotifyPermission.state(activity))
        NotifyPermission.recordAsk(activity)
        // Once a second ask has been recorded, only the settings route is left.
        assertEquals(State.SETTINGS_ONLY, NotifyPermission.state(activity))
        // The settings intent carries this app's package, so the system opens its notification
        // page.
        assertEquals(activity.packageName, NotifyPermission.settingsIntent(activity).getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Enabling notifications yields GRANTED even though both asks were recorded.
        nm.setNotificationsEnabled(true)
        assertTrue(NotifyPermission.isGranted(activity))
        assertEquals(State.GRANTED, NotifyPermission.state(activity))
    }
}
