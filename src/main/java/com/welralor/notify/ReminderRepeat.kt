package com.welralor.notify

/**
 * 重复规则：
 *  - [NONE]  单次提醒。
 *  - [DAILY] 每日重复。
 */
enum class ReminderRepeat { NONE, DAILY }
