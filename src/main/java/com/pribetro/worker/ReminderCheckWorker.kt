/*
 * Periodic WorkManager job that repeats the reminder checks from a background thread. It reads the
 * live session from HeadsetStateHolder and the settings through SettingsRepository's blocking
 * calls. It posts notifications through NotificationHelper when thresholds are crossed. schedule
 * and cancel share the unique work name, so they always act on the same single job.
 */
package com.pribetro.worker

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pribetro.data.HeadsetRepository
import com.pribetro.model.HeadsetStateHolder
import com.pribetro.notification.NotificationHelper
import com.pribetro.preferences.SettingsRepository
import java.util.concurrent.TimeUnit

/**
 * Background reminder check, every 15 minutes while the monitor service runs: the same three checks
 * as the service's reminder loop, through the blocking repository calls.
 */
class ReminderCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        private const val WORK_NAME = "earcare_reminder_check"

        /**
         * KEEP leaves an already enqueued job and its timing alone, so calling schedule again does
         * not reset the period. Fifteen minutes is the shortest period WorkManager allows for
         * periodic work.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<ReminderCheckWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }

    /**
     * Worker runs doWork off the main thread, so the blocking repository queries can be called
     * directly. Every path returns success, which keeps the periodic job alive.
     */
    override fun doWork(): Result {
        val state = HeadsetStateHolder.currentState
        val settingsRepository = SettingsRepository.getInstance(applicationContext)
        val settings = settingsRepository.getSettingsSync()
        // With no headset or notifications switched off, nothing is checked.
        if (!state.isConnected || !settings.enableNotification) return Result.success()

        val headsetRepository = HeadsetRepository.getInstance(applicationContext)
        val sessionDuration = System.currentTimeMillis() - state.sessionStartTime
        // Integer division drops partial minutes: 2,999,999 ms gives 49 minutes.
        val sessionMinutes = (sessionDuration / 60_000L).toInt()

        // Example: an interval of 45 minutes means 2,700,000 ms, so a session of 47 minutes
        // (2,820,000 ms) posts a reminder with 47. No flag is kept for this reminder, so every run
        // past the interval posts it again.
        if (sessionDuration >= settings.warnIntervalMinutes * 60_000L) {
            NotificationHelper.sendReminderNotification(
                applicationContext, sessionMinutes, settings.restDurationMinutes, settings.enableVibrate)
        }

        val todayTotal = headsetRepository.getTotalMinutesForDateSync(HeadsetRepository.todayKey())
        // The open session is added to today's stored minutes, for example 150 + 31 = 181 ≥ 180.
        // The alerted-today marker then stops further daily alerts until it resets.
        if (todayTotal + sessionMinutes >= 180 && !settingsRepository.hasAlertedTodaySync()) {
            NotificationHelper.sendDailyLimitNotification(applicationContext, settings.enableVibrate)
            settingsRepository.markAlertedTodaySync()
        }

        val weekTotal = headsetRepository.getTotalMinutesForCurrentWeekSync()
        // The same scheme applies to the week: stored week minutes plus the open session are
        // compared with 2400, and the alert is guarded by its own weekly marker.
        if (weekTotal + sessionMinutes >= 2400 && !settingsRepository.hasAlertedThisWeekSync()) {
            NotificationHelper.sendWeeklyLimitNotification(applicationContext, settings.enableVibrate)
            settingsRepository.markAlertedThisWeekSync()
        }
        return Result.success()
    }
}
