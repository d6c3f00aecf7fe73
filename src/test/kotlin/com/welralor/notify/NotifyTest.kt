/*
 * Drives Notify end to end through a NotifyMessagingService built by Robolectric. @Before calls
 * Notify.init with two categories and a tap intent that copies the "thread" data key into an
 * extra. Pushes then arrive as data-only RemoteMessages, and the tests read what the
 * NotificationManager holds. Notify is an object, so init runs again before each test and replaces
 * the config left by the previous one.
 */
package com.welralor.notify

import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3: set-up, a push shown through the messaging service, a new token handed on. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A new service instance is built for each test, from the same application context.
     */
    private val service = Robolectric.buildService(NotifyMessagingService::class.java).create().get()

    @Before
    fun init() {
        val categories = listOf(
            NotifyCategory("news", "News", defaultImportance = NotifyImportance.LOW),
            NotifyCategory("chat", "Chat", "Messages", NotifyImportance.HIGH),
        )
        // The tap lambda receives the push's data map, so a key missing from the push gives a null
        // extra.
        Notify.init(app, NotifyConfig(categories, android.R.drawable.ic_dialog_info) { data ->
            Intent(Intent.ACTION_VIEW).putExtra("thread", data["thread"])
        })
    }

    /**
     * The data map carries category, title, body and any extra keys, all as strings.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun initCreatesAChannelPerCategoryPlusTheFallback() {
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("news").importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("chat").importance)
        // The fallback channel gets default importance, which neither category asked for.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(NotifyChannels.FALLBACK_CHANNEL).importance)
    }

    @Test
    fun pushIsPostedOnItsChannelWithTitleBodyAndTapIntent() {
        push("category" to "chat", "title" to "Ann", "body" to "hi", "thread" to "7")
        // This second push has no tag, and both notifications stay active, so neither replaced the
        // other.
        push("category" to "chat", "title" to "Bob", "body" to "yo")
        // Sorted by title so the checks do not depend on the order in which the manager lists
        // active notifications.
        val posted = nm.activeNotifications.map { it.notification }.sortedBy { it.extras.getString(NotificationCompat.EXTRA_TITLE) }
        assertEquals(listOf("Ann", "Bob"), posted.map { it.extras.getString(NotificationCompat.EXTRA_TITLE) })
        assertEquals("hi", posted[0].extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("chat", posted[0].channelId)
        // The saved intent of the PendingIntent is the one the tap lambda built from the "thread"
        // key.
        assertEquals("7", shadowOf(posted[0].contentIntent).savedIntent.getStringExtra("thread"))
    }

    @Test
    fun untitledDroppedAndUnknownCategoryFallsBack() {
        push("category" to "chat", "body" to "no title")
        // A push without a title shows nothing at all.
        assertEquals(0, nm.activeNotifications.size)
        push("category" to "promo", "title" to "Sale", "body" to "now")
        // "promo" is not a configured category, so display posts it on the fallback channel.
        assertEquals(NotifyChannels.FALLBACK_CHANNEL, nm.activeNotifications.single().notification.channelId)
    }

    @Test
    fun mutedCategoryAndQuietHoursShowNothing() {
        // setPrefs replaces the whole stored prefs, so the later calls below drop this mute.
        LocalPrefsStore(app).setPrefs(NotifyPrefs(muted_categories = listOf("chat")))
        push("category" to "chat", "title" to "Ann", "body" to "hi")
        assertEquals(0, nm.activeNotifications.size)
        // An offset that puts local time at about midnight: inside 23:00-01:00, outside 01:00-23:00.
        val utc = LocalTime.now(ZoneOffset.UTC).let { it.hour * 60 + it.minute }
        // Worked example: at 10:00 UTC, utc is 600 and the offset is -600 minutes, or -10:00; at
        // 20:00 UTC it is 1440-1200 = 240 minutes, or +04:00; either way local time is 00:00.
        // Splitting at 1080 keeps the offset within the ±18 hours that ZoneOffset allows.
        val zone = ZoneOffset.ofTotalSeconds((if (utc <= 1080) -utc else 1440 - utc) * 60).id
        // 1380 to 60 is 23:00 to 01:00, a window across midnight that holds local midnight.
        LocalPrefsStore(app).setPrefs(NotifyPrefs(quiet_start = 1380, quiet_end = 60, timezone = zone))
        push("category" to "news", "title" to "Ann", "body" to "hi")
        assertEquals(0, nm.activeNotifications.size)
        // 01:00 to 23:00 excludes midnight, and "news" is not muted, so this push is shown.
        LocalPrefsStore(app).setPrefs(NotifyPrefs(quiet_start = 60, quiet_end = 1380, timezone = zone))
        push("category" to "news", "title" to "Ann", "body" to "hi")
        assertEquals(1, nm.activeNotifications.size)
    }

    @Test
    fun newTokenReachesTheAppsListener() {
        var received: String? = null
        Notify.onNewToken = { received = it }
        // Calling the service's onNewToken hands the token to the listener set on Notify.
        service.onNewToken("token-1")
        assertEquals("token-1", received)
    }
}
