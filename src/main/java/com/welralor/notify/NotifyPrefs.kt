package com.welralor.notify

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing keys decodes as enabled with nothing muted.
 */
@Serializable
public data class NotifyPrefs(
    val enabled: Boolean = true,
    val muted_categories: List<String> = emptyList(),
    val quiet_start: Int? = null,
    val quiet_end: Int? = null,
    val timezone: String? = null,
    val updated_at: String? = null,
) {
    /** True when pushes must not be shown for [categoryId]. */
    fun isMuted(categoryId: String): Boolean =
        !enabled || categoryId in muted_categories

    public companion object {
        /** The one with the later `updated_at`, compared as strings; a missing timestamp loses, ties go to [a]. */
        fun newer(a: NotifyPrefs, b: NotifyPrefs): NotifyPrefs {
            // When both timestamps are missing, b is returned.
            val aAt = a.updated_at ?: return b
            val bAt = b.updated_at ?: return a
            // Lexicographic order matches time order only when both strings share one fixed-width
            // format.
            return if (aAt >= bAt) a else b
        }
    }
}
