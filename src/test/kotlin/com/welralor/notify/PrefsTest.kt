/*
 * Unit checks of the prefs plumbing: the LocalPrefsStore round trip and its fallback to defaults,
 * NotifyPrefs.newer picking by updated_at, and NotifyGate's window arithmetic in minutes after
 * midnight. A new LocalPrefsStore is built for each read and write, so values reach the reader
 * through storage and not through an instance.
 */
package com.welralor.notify

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 5 and 6: the local mirror, the newer copy, quiet hours and muting. */
@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun localMirrorRoundTripsAndGivesDefaultsWhenUnreadable() {
        val prefs = NotifyPrefs(muted_categories = listOf("news"), quiet_start = 60, quiet_end = 120, updated_at = "x")
        LocalPrefsStore(app).setPrefs(prefs)
        assertEquals(prefs, LocalPrefsStore(app).getPrefs())
        // Writes unparseable JSON under the store's own file and key, and commit makes it visible
        // before the next read.
        app.getSharedPreferences("welralor.notify", Context.MODE_PRIVATE).edit().putString("prefs", "{broken").commit()
        // An unreadable mirror gives defaults instead of throwing.
        assertEquals(NotifyPrefs(), LocalPrefsStore(app).getPrefs())
    }

    @Test
    fun newerPicksTheLaterUpdatedAtAndAMissingOneLoses() {
        val old = NotifyPrefs(updated_at = "2026-12-17T09:05:00.000Z")
        val new = NotifyPrefs(enabled = false, updated_at = "2026-12-17T10:00:00.000Z")
        val undated = NotifyPrefs(quiet_start = 1)
        // Argument order does not matter, and assertSame shows that one input is returned as it
        // is, not merged.
        assertSame(new, NotifyPrefs.newer(old, new))
        assertSame(new, NotifyPrefs.newer(new, old))
        // A missing updated_at loses to a dated copy on either side.
        assertSame(old, NotifyPrefs.newer(undated, old))
        assertSame(old, NotifyPrefs.newer(old, undated))
    }

    @Test
    fun quietHoursWindowWrapsMidnightAndNeedsBothBounds() {
        // 1320 to 420 is 22:00 to 07:00, which wraps midnight: 23:00 (1380) and 06:59 (419) are
        // inside, 07:00 (420) is outside because the end is exclusive, and 10:00 (600) is outside.
        assertTrue(NotifyGate.inWindow(1380, 1320, 420))
        assertTrue(NotifyGate.inWindow(419, 1320, 420))
        assertFalse(NotifyGate.inWindow(420, 1320, 420))
        assertFalse(NotifyGate.inWindow(600, 1320, 420))
        // A plain window includes its start and excludes its end; equal bounds make it empty.
        assertTrue(NotifyGate.inWindow(60, 60, 120))
        assertFalse(NotifyGate.inWindow(120, 60, 120))
        assertFalse(NotifyGate.inWindow(60, 60, 60))
        // With only quiet_start set there are no quiet hours.
        assertFalse(NotifyGate.isQuiet(NotifyPrefs(quiet_start = 0), 10))
    }

    @Test
    fun shouldShowRefusesMutedDisabledAndQuiet() {
        assertTrue(NotifyGate.shouldShow(NotifyPrefs(muted_categories = listOf("news")), "chat", 0))
        assertFalse(NotifyGate.shouldShow(NotifyPrefs(muted_categories = listOf("news")), "news", 0))
        assertFalse(NotifyGate.shouldShow(NotifyPrefs(enabled = false), "chat", 0))
        // Minute 30 lies in 0 to 60, so quiet hours alone refuse it.
        assertFalse(NotifyGate.shouldShow(NotifyPrefs(quiet_start = 0, quiet_end = 60), "chat", 30))
    }
}
