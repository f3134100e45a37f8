/*
 * Stores app settings and alert markers in one Preferences DataStore, offering both suspend calls
 * and blocking Sync wrappers. Reads map missing keys to the same defaults as AppSettings, and
 * writes clamp the two minute values. Daily and weekly alerts are de-duplicated by storing a date
 * or year-week string and comparing it with the current one, so callers check a has… method,
 * alert, then call the matching mark… method. The Sync variants run the same work under
 * runBlocking and turn any exception into a default, false or a silent no-op.
 */
package com.pribetro.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

// 应用设置使用的 Preferences DataStore
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "pribetro_settings")

class SettingsRepository(private val context: Context) {

    companion object {
        /**
         * Volatile plus the second null check inside synchronized keeps concurrent first calls to
         * getInstance from building two instances.
         */
        @Volatile
        private var INSTANCE: SettingsRepository? = null

        fun getInstance(context: Context): SettingsRepository {
            return INSTANCE ?: synchronized(this) {
                // Holding the application context means the shared instance does not keep the
                // caller's activity or service alive.
                INSTANCE ?: SettingsRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Emits a fresh AppSettings on every DataStore change; absent keys fall back to 40, 5, true
    // and true, matching AppSettings' own defaults.
    val settingsFlow: Flow<AppSettings> = context.settingsDataStore.data.map { preferences ->
        AppSettings(
            warnIntervalMinutes = preferences[SettingsKeys.WARN_INTERVAL_MIN] ?: 40,
            restDurationMinutes = preferences[SettingsKeys.REST_DURATION_MIN] ?: 5,
            enableNotification = preferences[SettingsKeys.ENABLE_NOTIFICATION] ?: true,
            enableVibrate = preferences[SettingsKeys.ENABLE_VIBRATE] ?: true
        )
    }

    // Clamps to 1..240 before writing, so 0 is stored as 1 and 300 as 240; returns the preferences
    // snapshot after the edit.
    suspend fun setWarnInterval(minutes: Int): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.WARN_INTERVAL_MIN] = minutes.coerceIn(1, 240) }

    // Same pattern with a 1..30 range, so 45 is stored as 30.
    suspend fun setRestDuration(minutes: Int): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.REST_DURATION_MIN] = minutes.coerceIn(1, 30) }

    suspend fun setEnableNotification(enable: Boolean): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.ENABLE_NOTIFICATION] = enable }

    suspend fun setEnableVibrate(enable: Boolean): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.ENABLE_VIBRATE] = enable }

    private fun todayKey(): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Calendar.getInstance().time)
    }

    private fun weekKey(): String {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        // Week numbering follows the default locale's Calendar rules, and the number is not
        // zero-padded, so week 7 yields "<year>-W7".
        val week = cal.get(Calendar.WEEK_OF_YEAR)
        return "$year-W$week"
    }

    suspend fun hasAlertedToday(): Boolean {
        val pref = context.settingsDataStore.data.firstOrNull()
        // An empty store or a missing key compares null with today's string, giving false.
        return pref?.get(SettingsKeys.LAST_DAILY_ALERT_DATE) == todayKey()
    }

    suspend fun markAlertedToday(): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.LAST_DAILY_ALERT_DATE] = todayKey() }

    suspend fun hasAlertedThisWeek(): Boolean {
        val pref = context.settingsDataStore.data.firstOrNull()
        return pref?.get(SettingsKeys.LAST_WEEKLY_ALERT_WEEK) == weekKey()
    }

    suspend fun markAlertedThisWeek(): Preferences =
        context.settingsDataStore.edit { it[SettingsKeys.LAST_WEEKLY_ALERT_WEEK] = weekKey() }

    fun getSettingsSync(): AppSettings {
        return try {
            // Blocks the calling thread until the first DataStore snapshot has been read.
            runBlocking {
                val preferences = context.settingsDataStore.data.firstOrNull()
                AppSettings(
                    warnIntervalMinutes = preferences?.get(SettingsKeys.WARN_INTERVAL_MIN) ?: 40,
                    restDurationMinutes = preferences?.get(SettingsKeys.REST_DURATION_MIN) ?: 5,
                    enableNotification = preferences?.get(SettingsKeys.ENABLE_NOTIFICATION) ?: true,
                    enableVibrate = preferences?.get(SettingsKeys.ENABLE_VIBRATE) ?: true
                )
            }
        } catch (e: Exception) {
            // Any read failure yields the all-default AppSettings instead of propagating.
            AppSettings()
        }
    }

    fun hasAlertedTodaySync(): Boolean {
        return try {
            runBlocking {
                val pref = context.settingsDataStore.data.firstOrNull()
                pref?.get(SettingsKeys.LAST_DAILY_ALERT_DATE) == todayKey()
            }
        } catch (e: Exception) {
            // A failure reads as "not alerted", so a caller may alert again rather than skip.
            false
        }
    }

    fun markAlertedTodaySync() {
        try {
            runBlocking {
                // Errors from this write are swallowed below, so a failed mark leaves the stored
                // date unchanged.
                context.settingsDataStore.edit { 
                    it[SettingsKeys.LAST_DAILY_ALERT_DATE] = todayKey() 
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun hasAlertedThisWeekSync(): Boolean {
        return try {
            runBlocking {
                val pref = context.settingsDataStore.data.firstOrNull()
                pref?.get(SettingsKeys.LAST_WEEKLY_ALERT_WEEK) == weekKey()
            }
        } catch (e: Exception) {
            false
        }
    }

    fun markAlertedThisWeekSync() {
        try {
            runBlocking {
                context.settingsDataStore.edit {
                    it[SettingsKeys.LAST_WEEKLY_ALERT_WEEK] = weekKey()
                }
            }
        } catch (e: Exception) {
            // Ignore
        }
    }
}
