package com.pribetro.preferences

/**
 * 应用设置数据类
 */
data class AppSettings(
    val warnIntervalMinutes: Int = 40,
    val restDurationMinutes: Int = 5,
    val enableNotification: Boolean = true,
    val enableVibrate: Boolean = true
)
