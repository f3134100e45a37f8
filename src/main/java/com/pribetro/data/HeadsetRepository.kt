/*
 * Turns raw headset start and end times into stored sessions and reads usage totals back for a
 * day, the last N days, or the current week. Instance methods read and write through the
 * HeadsetDao that getInstance takes from the database singleton. Dates are reduced to yyyy-MM-dd
 * keys by formatDateKey in the default time zone, and every range query sends two such keys as
 * inclusive bounds. Suspend and Sync variants share the same logic but differ in whether the
 * caller may block.
 */
package com.pribetro.data

import android.content.Context
import kotlinx.coroutines.flow.Flow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Repository for managing headset usage data.
 */
class HeadsetRepository private constructor(private val dao: HeadsetDao) {

    fun getSessionsForDate(dateKey: String): Flow<List<HeadsetSession>> {
        return dao.getSessionsForDate(dateKey)
    }

    fun getTotalMinutesForDate(dateKey: String): Flow<Int> {
        return dao.getTotalMinutesForDate(dateKey)
    }

    /**
     * With days = 7 the start moves back 6 days, so the range covers today and the six days before
     * it; days = 1 gives only today.
     */
    fun getDailyTotalsForLastDays(days: Int = 7): Flow<List<DailyTotal>> {
        val calendar = Calendar.getInstance()
        val endDate = formatDateKey(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, -(days - 1))
        val startDate = formatDateKey(calendar.time)
        return dao.getDailyTotalsForRange(startDate, endDate)
    }

    /**
     * The week bounds are fixed when this is called, so a Flow collected across a week change
     * keeps reporting the old week.
     */
    fun getTotalMinutesForCurrentWeek(): Flow<Int> {
        val calendar = Calendar.getInstance()
        // Set to beginning of week (Sunday in US, Monday elsewhere based on locale)
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        
        val startDate = formatDateKey(calendar.time)
        
        // End of week is 6 days after start (Sunday start) or Sunday (Monday start)
        calendar.add(Calendar.DAY_OF_YEAR, 6)
        val endDate = formatDateKey(calendar.time)
        
        return dao.getTotalMinutesForDateRange(startDate, endDate)
    }

    /**
     * Computes the same week range as getTotalMinutesForCurrentWeek but blocks for the result.
     */
    fun getTotalMinutesForCurrentWeekSync(): Int {
        val calendar = Calendar.getInstance()
        // Set to beginning of week (Sunday in US, Monday elsewhere based on locale)
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        
        val startDate = formatDateKey(calendar.time)
        
        // End of week is 6 days after start (Sunday start) or Sunday (Monday start)
        calendar.add(Calendar.DAY_OF_YEAR, 6)
        val endDate = formatDateKey(calendar.time)
        
        return dao.getTotalMinutesForDateRangeSync(startDate, endDate)
    }

    fun getTotalMinutesForDateSync(dateKey: String): Int {
        return dao.getTotalMinutesForDateSync(dateKey)
    }

    fun getRecentSessions(limit: Int = 50): Flow<List<HeadsetSession>> {
        return dao.getRecentSessions(limit)
    }

    suspend fun recordSession(
        deviceType: String,
        deviceName: String?,
        startTime: Long,
        endTime: Long
    ): Long {
        // Integer division truncates: 119,999 ms becomes 1 minute and 59,999 ms becomes 0, which
        // is skipped; an end before the start also gives a non-positive value.
        val durationMs = endTime - startTime
        val durationMinutes = (durationMs / 60000).toInt()
        // The whole session is filed under the day it started, even when it ends after midnight.
        val dateKey = formatDateKey(Date(startTime))
        
        if (durationMinutes <= 0) {
            return 0 // Don't record sessions less than 1 minute
        }
        
        // Returns the new row id from the insert, whereas the early exit above returns 0 without
        // writing.
        return dao.insertSession(
            HeadsetSession(
                deviceType = deviceType,
                deviceName = deviceName,
                startTime = startTime,
                endTime = endTime,
                durationMinutes = durationMinutes,
                dateKey = dateKey
            )
        )
    }

    suspend fun clearAll() {
        dao.clearAllSessions()
    }

    // Synchronous version
    fun recordSessionSync(
        deviceType: String,
        deviceName: String?,
        startTime: Long,
        endTime: Long
    ): Long {
        // Same rounding, date filing and skip rule as recordSession, but the insert runs on the
        // calling thread.
        val durationMs = endTime - startTime
        val durationMinutes = (durationMs / 60000).toInt()
        val dateKey = formatDateKey(Date(startTime))
        
        if (durationMinutes <= 0) {
            return 0 // Don't record sessions less than 1 minute
        }
        
        return dao.insertSessionSync(
            HeadsetSession(
                deviceType = deviceType,
                deviceName = deviceName,
                startTime = startTime,
                endTime = endTime,
                durationMinutes = durationMinutes,
                dateKey = dateKey
            )
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: HeadsetRepository? = null

        fun getInstance(context: Context): HeadsetRepository {
            return INSTANCE ?: synchronized(this) {
                val database = HeadsetDatabase.getInstance(context)
                val instance = HeadsetRepository(database.headsetDao())
                INSTANCE = instance
                instance
            }
        }

        fun formatDateKey(date: Date): String {
            // A new formatter per call keeps threads from sharing SimpleDateFormat state; keys
            // follow the default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            return format.format(date)
        }

        /**
         * Today's key comes from the current system time.
         */
        fun todayKey(): String = formatDateKey(Date())
    }
}
