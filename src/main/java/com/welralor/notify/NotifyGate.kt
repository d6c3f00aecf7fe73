package com.welralor.notify

/**
 * Decides whether a received push should be surfaced to the user. Quiet hours
 * suppress display.
 */
object NotifyGate {
    /** True iff [minute] falls inside the [start, end) window. Handles midnight crossing. */
    fun inWindow(minute: Int, start: Int, end: Int): Boolean {
        if (start == end) return false // zero-length window (disabled)
        // A wrapping window, e.g. start 1320 and end 420, makes minutes 1380 and 419 quiet but not
        // 420.
        return if (start < end) minute in start until end else minute >= start || minute < end
    }

    fun isQuiet(prefs: NotifyPrefs, minute: Int): Boolean {
        // Quiet hours need both bounds, so either one null means never quiet.
        val s = prefs.quiet_start ?: return false
        val e = prefs.quiet_end ?: return false
        return inWindow(minute, s, e)
    }

    /** False when the category is muted or currently inside quiet hours. */
    fun shouldShow(prefs: NotifyPrefs, categoryId: String, minute: Int): Boolean {
        if (prefs.isMuted(categoryId)) return false
        return !isQuiet(prefs, minute)
    }
}
