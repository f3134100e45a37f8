/*
 * Exercises HeadsetMonitorService and ReminderCheckWorker against Robolectric's audio, Bluetooth,
 * notification and WorkManager shadows. Headsets are simulated with broadcasts or with shadow
 * state that the service polls. Minutes of use are faked by moving SystemClock past the session
 * start. Results are observed through HeadsetStateHolder, the repository and the posted
 * notifications. Work that runs on other threads is awaited with waitFor, which also pumps the
 * main looper. Each test starts from an empty store and settings, and tearDown destroys the
 * service and resets the shared holder.
 */
package com.pribetro.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Date
import java.util.concurrent.Executors
import com.pribetro.R
import com.pribetro.data.HeadsetRepository
import com.pribetro.data.HeadsetSession
import com.pribetro.model.HeadsetStateHolder
import com.pribetro.notification.NotificationHelper.NOTIFICATION_DAILY_LIMIT_ID
import com.pribetro.notification.NotificationHelper.NOTIFICATION_MONITOR_ID
import com.pribetro.notification.NotificationHelper.NOTIFICATION_REMINDER_ID
import com.pribetro.notification.NotificationHelper.NOTIFICATION_WEEKLY_LIMIT_ID
import com.pribetro.preferences.SettingsRepository
import com.pribetro.preferences.settingsDataStore
import com.pribetro.worker.ReminderCheckWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/**
 * These packages, this test's among them, are instrumented so that System.currentTimeMillis() reads
 * Robolectric's clock, which the tests move on instead of waiting minutes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.pribetro.model", "com.pribetro.service", "com.pribetro.worker"])
class HeadsetMonitorServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repository = HeadsetRepository.getInstance(context)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val audio = context.getSystemService(AudioManager::class.java)
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Kept so tearDown can destroy a service the test left running. A test that destroys it itself
     * sets this back to null.
     */
    private var controller: ServiceController<HeadsetMonitorService>? = null

    @Before
    fun setUp() = runBlocking {
        // The instrumented code reads Robolectric's clock, so it is set to the real time. Date
        // keys then match today, and the test's own timestamps agree with the service's.
        SystemClock.setCurrentTimeMillis(Date().time)
        // Gives WorkManager.getInstance a synchronous test instance, so the service can schedule
        // ReminderCheckWorker and the tests can query it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Granted up front, as if the user had accepted the request MainActivity makes.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        repository.clearAll()
        context.settingsDataStore.edit { it.clear() }
        Unit
    }

    @After
    fun tearDown() {
        // Destroying the service before resetting the holder keeps a live service from reacting to
        // the reset state.
        controller?.destroy()
        HeadsetStateHolder.onHeadsetDisconnected()
        HeadsetStateHolder.clearConnectionEvent()
    }

    /**
     * Only create() runs, and the controller is remembered for tearDown.
     */
    private fun startService() = Robolectric.buildService(HeadsetMonitorService::class.java).create().also { controller = it }.get()

    private fun waitFor(seconds: Int = 5, condition: () -> Boolean) {
        // Real wall time is measured here, because the service's clock-based timers don't drive
        // its background threads.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            assertTrue("timed out: ${monitorText()} ${HeadsetStateHolder.currentState}", System.nanoTime() < end)
            // Idling the main looper each turn lets main-thread posts run, such as notification
            // updates and broadcast handling.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun plug(state: Int) {
        // The AudioManager flag is kept in step with the broadcast, so the service's polling
        // agrees with the plug state: 1 means plugged.
        audio.isWiredHeadsetOn = state == 1
        context.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Buds"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Connects a wired headset and waits until the service has taken the event. */
    private fun connectAndAdvance(minutes: Long) {
        plug(1)
        // The event is cleared once the service has taken it, so its session is live. The clock
        // then jumps from the session start, for example 3 minutes means start + 180,000 ms.
        waitFor { HeadsetStateHolder.connectionEvent.value == null }
        SystemClock.setCurrentTimeMillis(HeadsetStateHolder.currentState.sessionStartTime + minutes * 60_000)
    }

    private fun bluetooth(action: String, name: String, address: String) {
        // The shadow device carries the name the service reads.
        val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }
        context.sendBroadcast(Intent(action).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the EXTRA_TEXT of the notification with this id, or null if none is posted.
     */
    private fun text(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TEXT)
    private fun monitorText() = text(NOTIFICATION_MONITOR_ID)

    @Test
    fun broadcastsAndPollingDetectHeadsets() {
        // These broadcasts are sent before any service exists, so they are handled without it.
        plug(1)
        assertEquals(HeadsetStateHolder.State(true, "WIRED", "Buds", HeadsetStateHolder.currentState.sessionStartTime),
            HeadsetStateHolder.currentState)
        plug(0)
        assertEquals(false, HeadsetStateHolder.currentState.isConnected)

        bluetooth(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, "Pods", "00:11:22:33:44:55")
        assertEquals(listOf("BLUETOOTH", "Pods"), HeadsetStateHolder.currentState.let { listOf(it.deviceType, it.deviceName) })
        HeadsetStateHolder.onHeadsetDisconnected()

        startService()
        // With no broadcast at all, only the running service's polling can notice this flag.
        audio.isWiredHeadsetOn = true
        waitFor(3) { HeadsetStateHolder.currentState.deviceType == "WIRED" }
        audio.isWiredHeadsetOn = false
        waitFor(3) { !HeadsetStateHolder.currentState.isConnected }
    }

    @Test
    fun aclBroadcastsNameTheHeadsetAndOnlyItsDisconnectEndsTheSession() {
        // A2DP reported as connected makes the ACL connect count as a headset, and the device's
        // name becomes the session's.
        shadowOf(adapter).setEnabled(true)
        adapter.setName("Phone")
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "Pods", "00:11:22:33:44:55")
        assertEquals("Pods", HeadsetStateHolder.currentState.deviceName)
        // A disconnect from a different device leaves the session running.
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Watch", "00:11:22:33:44:66")
        assertTrue(HeadsetStateHolder.currentState.isConnected)
        // The session ends only once A2DP is down and the ACL disconnect comes from the same
        // address.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED)
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "Pods", "00:11:22:33:44:55")
        assertEquals(false, HeadsetStateHolder.currentState.isConnected)
    }

    @Test
    fun pollingFindsAnLeAudioHeadsetByItsName() {
        // A BLE headset output is found only by polling the output devices.
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLE_HEADSET).build()
        // Robolectric's builder leaves the port unnamed; a phone's port carries the headset's name.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(headset, "mPort"), "mName", "Pods")
        shadowOf(audio).setOutputDevices(listOf(headset))
        startService()
        waitFor(3) { HeadsetStateHolder.currentState.isConnected }
        assertEquals(listOf("BLUETOOTH", "Pods"), HeadsetStateHolder.currentState.let { listOf(it.deviceType, it.deviceName) })
    }

    @Test
    fun ongoingNotificationFollowsTheHeadset() {
        val service = startService()
        // The service goes into the foreground with the monitor notification's id.
        assertEquals(NOTIFICATION_MONITOR_ID, shadowOf(service).lastForegroundNotificationId)
        waitFor { monitorText() == "等待耳机连接..." }
        connectAndAdvance(3)
        // Seven seconds leaves room for the service's next refresh of the ongoing text after the
        // clock jump.
        waitFor(7) { monitorText() == "已连接 WIRED - 已使用 3 分钟" }
    }

    @Test
    fun sessionsAreStoredOnDisconnectAndOnDestroy() = runBlocking {
        startService()
        connectAndAdvance(0)
        val start = HeadsetStateHolder.currentState.sessionStartTime
        // 65,000 ms after the start is stored as 1 minute.
        SystemClock.setCurrentTimeMillis(start + 65_000)
        plug(0)
        waitFor { runBlocking { repository.getRecentSessions().first().isNotEmpty() } }
        val stored = repository.getRecentSessions().first().single()
        val dateKey = HeadsetRepository.todayKey()
        assertEquals(HeadsetSession(stored.id, "WIRED", "Buds", start, start + 65_000, 1, dateKey), stored)

        // The second session is open 2 minutes when the service is destroyed. It is stored then,
        // with no unplug.
        connectAndAdvance(2)
        controller!!.destroy()
        controller = null
        waitFor { runBlocking { repository.getRecentSessions().first().size == 2 } }
        // first() is the newest session, the 2-minute one.
        assertEquals(2, repository.getRecentSessions().first().first().durationMinutes)
    }

    @Test
    fun reminderLoopPostsRestDailyAndWeeklyAlerts() = runBlocking {
        val now = System.currentTimeMillis()
        // A stored 2400 minutes today already meets the daily 180 and the weekly 2400 thresholds,
        // so one pass of the loop can post all three alerts.
        repository.recordSession("WIRED", null, now, now + 2400 * 60_000L)
        startService()
        connectAndAdvance(50)
        // The weekly alert is checked last, so once it is posted the reminder and the daily alert
        // should be there too. Up to 35 seconds are allowed for the loop to run.
        waitFor(35) { notifications.getNotification(NOTIFICATION_WEEKLY_LIMIT_ID) != null }
        // 50 is the session's minutes and 5 the rest duration from the cleared defaults.
        assertEquals(context.getString(R.string.reminder_body, 50, 5), text(NOTIFICATION_REMINDER_ID))
        assertTrue(notifications.getNotification(NOTIFICATION_DAILY_LIMIT_ID) != null)
        // The loop marks each alert after posting it.
        val settings = SettingsRepository.getInstance(context)
        waitFor { runBlocking { settings.hasAlertedToday() && settings.hasAlertedThisWeek() } }
    }

    @Test
    fun noAlertsWithNotificationsSwitchedOff() = runBlocking {
        // Written before the service starts, so its first settings read already has notifications
        // off.
        SettingsRepository.getInstance(context).setEnableNotification(false)
        val now = System.currentTimeMillis()
        repository.recordSession("WIRED", null, now, now + 2400 * 60_000L)
        startService()
        connectAndAdvance(50)
        // The sleep gives the loop time to run at least once before checking that nothing was
        // posted.
        Thread.sleep(32_000)
        // Only the ongoing monitor notification may exist.
        assertEquals(1, notifications.size())
        assertNull(notifications.getNotification(NOTIFICATION_REMINDER_ID)
            ?: notifications.getNotification(NOTIFICATION_DAILY_LIMIT_ID)
            ?: notifications.getNotification(NOTIFICATION_WEEKLY_LIMIT_ID))
    }

    @Test
    fun reminderCheckIsScheduledWhileTheServiceRuns() {
        startService()
        val workManager = WorkManager.getInstance(context)
        // The unique name must match the worker's WORK_NAME. single() fails if more than one job
        // is enqueued.
        val work = { workManager.getWorkInfosForUniqueWork("earcare_reminder_check").get().single().state }
        assertTrue(work() in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        controller!!.destroy()
        controller = null
        // Destroying the service cancels the periodic check.
        assertEquals(WorkInfo.State.CANCELLED, work())
    }

    @Test
    fun reminderCheckPostsTheReminderAndTheDailyAlertOnce() = runBlocking {
        val now = System.currentTimeMillis()
        // 180 minutes stored today reach the daily threshold even without the open session.
        repository.recordSession("WIRED", null, now, now + 180 * 60_000L)
        plug(1)
        // This broadcast is handled with no service running. The clock is then moved to 41 minutes
        // into the session, which is past the default interval.
        SystemClock.setCurrentTimeMillis(HeadsetStateHolder.currentState.sessionStartTime + 41 * 60_000)
        // doWork runs on a worker thread, as Room's blocking queries require.
        val worker = TestWorkerBuilder.from(context, ReminderCheckWorker::class.java, Executors.newSingleThreadExecutor()).build()
        // Each call runs doWork on a separate thread and waits for its result.
        val doWork = { Executors.newSingleThreadExecutor().submit(worker::doWork).get() }

        assertEquals(ListenableWorker.Result.success(), doWork())
        assertEquals(context.getString(R.string.reminder_body, 41, 5), text(NOTIFICATION_REMINDER_ID))
        assertTrue(notifications.getNotification(NOTIFICATION_DAILY_LIMIT_ID) != null)
        // After the notifications are cleared, a second run must not repost the daily alert,
        // because the first run marked it.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        doWork()
        assertNull(notifications.getNotification(NOTIFICATION_DAILY_LIMIT_ID))
    }
}
