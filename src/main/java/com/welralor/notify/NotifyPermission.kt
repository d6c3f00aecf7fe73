/*
 * Decides how the app may still obtain notification permission by combining the OS enabled flag,
 * the API level and a persisted ask counter. The counter only grows through recordAsk(), so
 * callers must call it after each OS prompt for state() to advance, and settingsIntent() serves
 * the SETTINGS_ONLY case.
 */
package com.welralor.notify

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Notification-permission state machine, with the once-only second ask.
 */
public object NotifyPermission {
    public const val PERMISSION = "android.permission.POST_NOTIFICATIONS"
    private const val KEY_ASKS = "permission_asks"

    public enum class State {
        GRANTED,
        /** Never asked. */
        ASK,
        /** Asked once and denied, rationale available — one more careful ask is allowed. */
        SECOND_ASK_AVAILABLE,
        /** Full denial, or API 32 and below: OS prompt unavailable, Settings only. */
        SETTINGS_ONLY,
    }

    public fun isGranted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    public fun state(activity: Activity): State {
        if (isGranted(activity)) return State.GRANTED
        // Below API 33 there is no runtime prompt, so a disabled state can only be changed in
        // Settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return State.SETTINGS_ONLY
        val asks = askCount(activity)
        return when {
            asks == 0 -> State.ASK
            // Example: a count of 1 with rationale false, or any count of 2 or more, falls to
            // SETTINGS_ONLY.
            asks == 1 && activity.shouldShowRequestPermissionRationale(PERMISSION) ->
                State.SECOND_ASK_AVAILABLE
            else -> State.SETTINGS_ONLY
        }
    }

    /**
     * Increments the counter that state() reads; nothing here resets it, even after a grant.
     */
    public fun recordAsk(context: Context) {
        context.getSharedPreferences("welralor.notify", Context.MODE_PRIVATE)
            .edit().putInt(KEY_ASKS, askCount(context) + 1).apply()
    }

    public fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    private fun askCount(context: Context): Int =
        context.getSharedPreferences("welralor.notify", Context.MODE_PRIVATE)
            .getInt(KEY_ASKS, 0)
}
