/*
 * Checks HeadsetRepository against its Robolectric-backed store, which is cleared before each
 * test. It covers how one session is rounded and keyed by date, and how totals are summed over
 * recent days and over the current week. Timestamps are built relative to now, so the expected
 * keys always follow the current date.
 */
package com.pribetro.data

import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadsetRepositoryTest {
    private val repository = HeadsetRepository.getInstance(ApplicationProvider.getApplicationContext())

    @Before
    fun clear() = runBlocking { repository.clearAll() }

    /**
     * Same time of day, shifted back by whole calendar days.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

    @Test
    fun sessionIsStoredInWholeMinutesUnderItsStartDate() = runBlocking {
        val start = daysAgo(1)
        // 65,000 ms rounds down to 1 minute.
        repository.recordSession("WIRED", "Buds", start, start + 65_000)
        // 59,999 ms is under one minute and a negative span is invalid. Both return 0, and the
        // single() below proves neither was stored.
        assertEquals(0L, repository.recordSession("WIRED", null, start, start + 59_999))
        assertEquals(0L, repository.recordSession("WIRED", null, start, start - 120_000))

        val stored = repository.getRecentSessions().first().single()
        val dateKey = HeadsetRepository.formatDateKey(Date(start))
        // The session keeps its exact start and end, whole minutes and the key of its start date.
        assertEquals(HeadsetSession(stored.id, "WIRED", "Buds", start, start + 65_000, 1, dateKey), stored)
        assertEquals(1, repository.getTotalMinutesForDate(dateKey).first())
    }

    @Test
    fun totalsOverDaysAndTheCurrentWeek() = runBlocking {
        val now = System.currentTimeMillis()
        repository.recordSession("WIRED", null, now, now + 30 * 60_000)
        repository.recordSession("BLUETOOTH", null, daysAgo(2), daysAgo(2) + 20 * 60_000)
        repository.recordSession("BLUETOOTH", null, daysAgo(9), daysAgo(9) + 50 * 60_000)

        // The session from nine days ago falls outside the recent-days window. The rest come back
        // oldest first.
        val expected = listOf(
            DailyTotal(HeadsetRepository.formatDateKey(Date(daysAgo(2))), 20),
            DailyTotal(HeadsetRepository.todayKey(), 30)
        )
        assertEquals(expected, repository.getDailyTotalsForLastDays().first())

        // Setting DAY_OF_WEEK to firstDayOfWeek moves to the locale's first day of the current
        // week. The string comparison below relies on date keys sorting in date order.
        val weekStart = Calendar.getInstance().apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek) }
        val twoDaysAgoInWeek = HeadsetRepository.formatDateKey(Date(daysAgo(2))) >= HeadsetRepository.formatDateKey(weekStart.time)
        // The total is 30 + 20 = 50 when two days ago still lies in this week, otherwise only
        // today's 30.
        assertEquals(if (twoDaysAgoInWeek) 50 else 30, repository.getTotalMinutesForCurrentWeek().first())
    }
}
