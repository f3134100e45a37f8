/*
 * Drives MainActivity through ActivityScenario and the Compose test APIs under Robolectric. Each
 * test starts from an empty repository and empty settings, plus one 65-minute WIRED "Buds" session
 * starting now. The tests check the launch side effects, the input handling of the settings field
 * and the clear button. Every check polls, because the flows and writes finish asynchronously.
 */
package com.pribetro

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pribetro.data.HeadsetRepository
import com.pribetro.preferences.SettingsRepository
import com.pribetro.preferences.settingsDataStore
import com.pribetro.service.HeadsetMonitorService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = HeadsetRepository.getInstance(context)

    @Before
    fun clear() = runBlocking {
        repository.clearAll()
        context.settingsDataStore.edit { it.clear() }
        val now = System.currentTimeMillis()
        // 65 × 60,000 ms is stored as 65 minutes for today, which gives "今日使用：65 分钟".
        repository.recordSession("WIRED", "Buds", now, now + 65 * 60_000L)
        // runBlocking has to return Unit here, because JUnit only accepts methods that return
        // void. Otherwise the block's value would be the last call's result.
        Unit
    }

    /**
     * Polls for up to 5 seconds until the presence of a node containing the text equals shown.
     * Passing false waits for the text to disappear.
     */
    private fun waitForText(text: String, shown: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown
    }

    @Test
    fun launchAsksPermissionsStartsTheServiceAndShowsTodaysTotal() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            assertEquals(HeadsetMonitorService::class.java.name,
                shadowOf(activity.application).nextStartedService.component?.className)
            // The permissions must be requested in the order onCreate adds them, notifications
            // first.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        }
        waitForText("今日使用：65 分钟")
    }

    @Test
    fun warnIntervalFieldShowsDigitsAndStoresTheClampedValue() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("设置").performClick()
        waitForText("提醒间隔（分钟）")
        compose.onNodeWithText("提醒间隔（分钟）").performTextClearance()
        // The input "3a00" must show as "300", so the letter is dropped. The stored value must
        // become 240, so 300 is capped.
        compose.onNodeWithText("提醒间隔（分钟）").performTextInput("3a00")
        compose.onNodeWithText("300").assertExists()
        val settings = SettingsRepository.getInstance(context)
        // The write is launched in a coroutine, so the stored value is polled instead of read
        // once.
        compose.waitUntil(5_000) { runBlocking { settings.settingsFlow.first().warnIntervalMinutes } == 240 }
    }

    @Test
    fun clearButtonEmptiesTheRecentSessions() {
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("WIRED Buds 65 分钟")
        compose.onNodeWithText("清空记录").performClick()
        // The row disappears only after clearAll completes and the sessions flow re-emits an empty
        // list.
        waitForText("WIRED Buds 65 分钟", shown = false)
    }
}
