/*
 * Checks SettingsRepository's DataStore-backed values, cleared before each test. It covers the
 * defaults, the clamping of the minute fields on save, and the alerted-today and alerted-this-week
 * markers.
 */
package com.pribetro.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = SettingsRepository.getInstance(context)

    @Before
    fun clear() = runBlocking { context.settingsDataStore.edit { it.clear() }; Unit }

    @Test
    fun savedValuesComeBackClamped() = runBlocking {
        assertEquals(AppSettings(), repository.settingsFlow.first())
        repository.setWarnInterval(500)
        repository.setRestDuration(0)
        repository.setEnableNotification(false)
        repository.setEnableVibrate(false)
        // 500 is capped to 240 and 0 is raised to 1, so both minute fields are stored within
        // 1..240.
        assertEquals(AppSettings(240, 1, false, false), repository.settingsFlow.first())
    }

    @Test
    fun alertedTodayAndThisWeekAreSetByMarking() = runBlocking {
        // An empty store reports neither alert as sent.
        assertFalse(repository.hasAlertedToday())
        assertFalse(repository.hasAlertedThisWeek())
        repository.markAlertedToday()
        repository.markAlertedThisWeek()
        assertTrue(repository.hasAlertedToday())
        assertTrue(repository.hasAlertedThisWeek())
    }
}
