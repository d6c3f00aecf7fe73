package com.welralor.notify

import android.content.Intent
import androidx.annotation.DrawableRes

/**
 * Per-app configuration for the UI layer.
 */
class NotifyConfig(
    /** The app's notification categories, in the order they should be displayed. */
    val categories: List<NotifyCategory>,

    /** Resource id of the small status-bar icon drawable, supplied by the app. */
    @param:DrawableRes val smallIcon: Int,

    /**
     * Build the [Intent] to launch when a push is tapped, receiving the payload `data` map.
     * Null leaves notifications non-tappable.
     */
    val tapIntent: ((Map<String, String>) -> Intent)? = null,
)
