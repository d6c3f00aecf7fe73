package com.welralor.notify

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicInteger

/**
 * The library's entry point. The app calls [init] once, from Application.onCreate; the messaging
 * service and [Reminders] show their notifications through [display].
 */
object Notify {
    @Volatile
    private var config: NotifyConfig? = null

    /** Set by the app to receive each new push token. */
    @Volatile
    var onNewToken: ((String) -> Unit)? = null

    /** Untagged notifications each get their own id, so a push never replaces an earlier one. */
    private val nextId = AtomicInteger(System.currentTimeMillis().toInt())

    fun init(context: Context, config: NotifyConfig) {
        this.config = config
        NotifyChannels.ensure(context, config.categories)
    }

    fun deliverNewToken(token: String) {
        onNewToken?.invoke(token)
    }

    /**
     * Posts on the category's channel, or the fallback one for a category the app doesn't know,
     * unless the mirrored prefs mute it or it is quiet hours there. Shows nothing before [init].
     * One notification is kept per [tag].
     */
    fun display(
        context: Context,
        categoryId: String,
        title: String,
        body: String,
        data: Map<String, String>,
        tag: String? = null,
    ) {
        val config = config ?: return
        val prefs = LocalPrefsStore(context).getPrefs()
        val now = LocalTime.now(prefs.timezone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault())
        if (!NotifyGate.shouldShow(prefs, categoryId, now.hour * 60 + now.minute)) return
        val channel = if (config.categories.any { it.id == categoryId }) categoryId else NotifyChannels.FALLBACK_CHANNEL
        val id = tag?.hashCode() ?: nextId.incrementAndGet()
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(config.smallIcon)
            .setContentTitle(title)
            .setContentText(body)
        config.tapIntent?.let { tapIntent ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    id,
                    tapIntent(data),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        NotificationManagerCompat.from(context).notify(tag, id, builder.build())
    }
}
