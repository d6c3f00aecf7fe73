package com.welralor.notify

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Channel setup. Channels bind SOUND + IMPORTANCE to a delivery, and that binding is immutable
 * once a channel exists (Android only lets the user override it, never us). So sound and importance
 * cannot be governed by runtime preference toggles — the channel already decided before any toggle
 * is consulted.
 *
 * Consequence the app must design around: anything whose volume differs must live on its own
 * category, because one toggle can only govern the sounds sharing its channel.
 */
object NotifyChannels {
    /** Channel for a push that carries no recognised category. */
    const val FALLBACK_CHANNEL = "notify.other"

    /** (Re)create every channel from [categories] plus the fallback. Idempotent. */
    fun ensure(context: Context, categories: List<NotifyCategory>) {
        val nm = NotificationManagerCompat.from(context)
        // Re-creating an existing id adds no duplicate, which keeps repeated calls safe.
        for (category in categories) {
            nm.createNotificationChannel(
                NotificationChannelCompat.Builder(category.id, importanceOf(category.defaultImportance))
                    .setName(category.label)
                    .setDescription(category.description)
                    .build(),
            )
        }
        // Always created, even for an empty list, so a push with no recognised category still has
        // somewhere to post.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(FALLBACK_CHANNEL, importanceOf(NotifyImportance.DEFAULT))
                .setName("Other")
                .build(),
        )
    }

    /**
     * The when is exhaustive, so a new NotifyImportance value won't compile until it is mapped
     * here.
     */
    private fun importanceOf(importance: NotifyImportance): Int = when (importance) {
        NotifyImportance.LOW -> NotificationManager.IMPORTANCE_LOW
        NotifyImportance.DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
        NotifyImportance.HIGH -> NotificationManager.IMPORTANCE_HIGH
    }
}
