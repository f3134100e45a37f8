/*
 * Declares the Room queries over the headset_sessions table: inserts, per-day and date-range
 * minute sums, per-day totals and deletions. Flow-returning queries re-emit whenever the table
 * changes, while the Sync variants run once on the calling thread. Range filters compare dateKey
 * strings with BETWEEN, which matches calendar order for zero-padded yyyy-MM-dd keys.
 */
package com.pribetro.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for headset session operations.
 */
@Dao
interface HeadsetDao {
    /**
     * Returns the generated row id of the new session.
     */
    @Insert
    suspend fun insertSession(session: HeadsetSession): Long

    @Query("""
        SELECT * FROM headset_sessions 
        WHERE dateKey = :dateKey 
        ORDER BY startTime DESC
    """)
    fun getSessionsForDate(dateKey: String): Flow<List<HeadsetSession>>

    @Query("""
        SELECT COALESCE(SUM(durationMinutes), 0) 
        FROM headset_sessions 
        WHERE dateKey = :dateKey
    """)
    /**
     * COALESCE turns the NULL sum of a day with no sessions into 0.
     */
    fun getTotalMinutesForDate(dateKey: String): Flow<Int>

    @Query("""
        SELECT dateKey, SUM(durationMinutes) as total 
        FROM headset_sessions 
        WHERE dateKey BETWEEN :startDate AND :endDate 
        GROUP BY dateKey 
        ORDER BY dateKey
    """)
    /**
     * Days without sessions produce no row at all; the total alias maps onto DailyTotal by column
     * name.
     */
    fun getDailyTotalsForRange(startDate: String, endDate: String): Flow<List<DailyTotal>>

    @Query("""
        SELECT COALESCE(SUM(durationMinutes), 0) 
        FROM headset_sessions 
        WHERE dateKey BETWEEN :startDate AND :endDate
    """)
    /**
     * Both range ends are inclusive.
     */
    fun getTotalMinutesForDateRange(startDate: String, endDate: String): Flow<Int>
    
    // Synchronous version
    @Query("""
        SELECT COALESCE(SUM(durationMinutes), 0) 
        FROM headset_sessions 
        WHERE dateKey BETWEEN :startDate AND :endDate
    """)
    /**
     * Blocks the caller; Room rejects it on the main thread because the database builder does not
     * allow main-thread queries.
     */
    fun getTotalMinutesForDateRangeSync(startDate: String, endDate: String): Int

    @Query("""
        SELECT * FROM headset_sessions 
        ORDER BY startTime DESC 
        LIMIT :limit
    """)
    fun getRecentSessions(limit: Int = 50): Flow<List<HeadsetSession>>

    @Query("DELETE FROM headset_sessions WHERE dateKey = :dateKey")
    suspend fun deleteSessionsForDate(dateKey: String)

    @Query("DELETE FROM headset_sessions")
    suspend fun clearAllSessions()

    // Synchronous version
    @Query("""
        SELECT COALESCE(SUM(durationMinutes), 0) 
        FROM headset_sessions 
        WHERE dateKey = :dateKey
    """)
    fun getTotalMinutesForDateSync(dateKey: String): Int

    // Synchronous insert (no suspend)
    @Insert
    fun insertSessionSync(session: HeadsetSession): Long
}
