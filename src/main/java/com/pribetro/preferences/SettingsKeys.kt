/*
 * Typed DataStore keys for the four user settings, plus two string markers recording the last
 * daily and weekly alert.
 */
package com.pribetro.preferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object SettingsKeys {
    /**
     * The key holds any Int; the repository's setters are where the minute ranges are applied.
     */
    val WARN_INTERVAL_MIN = intPreferencesKey("warn_interval_minutes")
    val REST_DURATION_MIN = intPreferencesKey("rest_duration_minutes")
    val ENABLE_NOTIFICATION = booleanPreferencesKey("enable_notification")
    val ENABLE_VIBRATE = booleanPreferencesKey("enable_vibrate")
    /** 上次每日提醒日期 */
    val LAST_DAILY_ALERT_DATE = stringPreferencesKey("last_daily_alert_date")
    /** 上次每周提醒的周标识 */
    val LAST_WEEKLY_ALERT_WEEK = stringPreferencesKey("last_weekly_alert_week")
}
