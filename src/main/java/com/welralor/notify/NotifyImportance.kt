package com.welralor.notify

/** Notification importance levels ordered low → high. */
enum class NotifyImportance { LOW, DEFAULT, HIGH }
