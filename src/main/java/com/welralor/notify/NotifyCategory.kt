package com.welralor.notify

/**
 * A notification category. [defaultImportance] is the importance used when
 * none is given for the category.
 */
data class NotifyCategory(
    val id: String,
    val label: String,
    val description: String? = null,
    val defaultImportance: NotifyImportance = NotifyImportance.DEFAULT,
)
