/*
 * Runs as a foreground service that detects whether a wired or Bluetooth headset is in use, tracks
 * each listening session, saves it and warns about long use. A polling coroutine checks the audio
 * routes every 2 seconds and reports changes to HeadsetStateHolder. A collector reacts to the
 * resulting connection events: it stores session fields on connect and saves the session on
 * disconnect. While connected, a reminder loop checks every 30 seconds the session length, the
 * daily total and the weekly total, and a separate loop refreshes the ongoing notification. All
 * loops share serviceScope, and onDestroy saves any open session before cancelling it.
 */
package com.pribetro.service

import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.pribetro.data.HeadsetRepository
import com.pribetro.model.HeadsetStateHolder
import com.pribetro.notification.NotificationHelper
import com.pribetro.preferences.SettingsRepository
import com.pribetro.worker.ReminderCheckWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HeadsetMonitorService : Service() {

    companion object {
        /**
         * startForegroundService obliges the service to call startForeground soon after creation,
         * which onCreate does before launching any coroutine.
         */
        fun start(context: Context) {
            val intent = Intent(context, HeadsetMonitorService::class.java)
            context.startForegroundService(intent)
        }

        /**
         * Stopping leads to onDestroy, which still saves a session of 10 seconds or more that is
         * open at that moment.
         */
        fun stop(context: Context) {
            val intent = Intent(context, HeadsetMonitorService::class.java)
            context.stopService(intent)
        }
    }

    private val TAG = "HeadsetMonitorService"

    /**
     * Holds the polling, notification, event, reminder and save coroutines, and is cancelled as a
     * whole in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var headsetRepository: HeadsetRepository
    private lateinit var settingsRepository: SettingsRepository
    private lateinit var audioManager: AudioManager

    /**
     * Each loop's Job is kept so it can be cancelled before being restarted; the reminder job is
     * also cancelled on every disconnect.
     */
    private var reminderJob: Job? = null
    private var pollingJob: Job? = null
    private var notificationJob: Job? = null

    // 会话追踪 - 使用 @Volatile 防止竞态条件
    @Volatile private var currentSessionStart: Long = 0L
    /**
     * An empty value means no session is open; both save paths substitute "BLUETOOTH" when it is
     * empty.
     */
    @Volatile private var currentDeviceType: String = ""
    @Volatile private var currentDeviceName: String? = null
    /**
     * Not volatile because it is read and written only by the notification loop's single
     * coroutine.
     */
    private var lastNotificationText = ""

    /**
     * Reset to 0 at the start of each reminder loop, so a new session's first warning is not held
     * back by one sent in an earlier session.
     */
    @Volatile private var lastReminderSentAt: Long = 0L

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")

        headsetRepository = HeadsetRepository.getInstance(this)
        settingsRepository = SettingsRepository.getInstance(this)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        NotificationHelper.createNotificationChannels(this)

        val notification = NotificationHelper.buildMonitorNotification(this, "服务已启动，正在检测耳机...")

        // Posting the foreground notification comes before the detection work so the start request
        // is satisfied first.
        startForeground(NotificationHelper.NOTIFICATION_MONITOR_ID, notification)

        // Reports a headset that is already plugged in at once, instead of waiting 2 seconds for
        // the first poll.
        checkInitialState()
        startPolling()
        startNotificationUpdater()
        // Scheduled here and cancelled again in onDestroy.
        ReminderCheckWorker.schedule(this)
        observeStateChanges()
    }

    private fun checkInitialState() {
        Log.d(TAG, "Checking initial state")
        val (isConnected, deviceType, deviceName) = checkHeadsetConnection()

        // Only a connection is reported here; when nothing is found, the holder's state is left as
        // it is.
        if (isConnected) {
            Log.d(TAG, "Found connected device: $deviceType")
            HeadsetStateHolder.onHeadsetConnected(deviceType, deviceName)
        }
    }

    /**
     * Checks in a fixed priority order: wired headset, then a Bluetooth audio output, then a
     * connected Bluetooth HEADSET or A2DP profile. The name is always null for wired. In the
     * Bluetooth cases it can still be null when no Bluetooth output appears in the device list.
     */
    private fun checkHeadsetConnection(): Triple<Boolean, String, String?> {
        if (audioManager.isWiredHeadsetOn) {
            return Triple(true, "WIRED", null)
        }

        if (isBluetoothUsedForAudio()) {
            return Triple(true, "BLUETOOTH", getBluetoothDeviceName())
        }

        if (isBluetoothDeviceConnected()) {
            return Triple(true, "BLUETOOTH", getBluetoothDeviceName())
        }

        return Triple(false, "", null)
    }

    /**
     * Below Android Q this always returns false, so detection falls through to the profile check;
     * any exception also yields false.
     */
    private fun isBluetoothUsedForAudio(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                devices.any { device ->
                    val isA2dp = device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    val isSco = device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    // TYPE_BLE_HEADSET is only compared on S and later.
                    val isBle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    isA2dp || isSco || isBle
                }
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns false when there is no adapter, the adapter is disabled, or a call throws, for
     * example a SecurityException when Bluetooth permission is missing.
     */
    private fun isBluetoothDeviceConnected(): Boolean {
        return try {
            val btManager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = btManager?.adapter
            if (adapter != null && adapter.isEnabled) {
                val headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                val a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                a2dpState == BluetoothProfile.STATE_CONNECTED ||
                        headsetState == BluetoothProfile.STATE_CONNECTED
            } else false
        } catch (e: Exception) {
            false
        }
    }

    private fun getBluetoothDeviceName(): String? {
        return try {
            // A Bluetooth output's product name is the headset's name; the adapter's is the phone's.
            val bluetoothTypes = listOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
            // Takes the first Bluetooth output found; returns null when there is none or when the
            // lookup throws.
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { it.type in bluetoothTypes }?.productName?.toString()
        } catch (e: Exception) {
            null
        }
    }

    private fun startPolling() {
        pollingJob?.cancel()

        // The delay comes first, so the first poll runs 2 seconds after start; checkInitialState
        // covers the moment before that.
        pollingJob = serviceScope.launch {
            while (true) {
                delay(2_000L)
                checkCurrentState()
            }
        }
    }

    /**
     * Acts only on a change of connected state. A switch from wired to Bluetooth while still
     * connected causes no call, because both checks see connected.
     */
    private fun checkCurrentState() {
        val currentState = HeadsetStateHolder.currentState
        val (isConnected, deviceType, deviceName) = checkHeadsetConnection()

        when {
            isConnected && !currentState.isConnected -> {
                Log.d(TAG, "Headset connected: $deviceType")
                HeadsetStateHolder.onHeadsetConnected(deviceType, deviceName)
            }
            !isConnected && currentState.isConnected -> {
                Log.d(TAG, "Headset disconnected")
                HeadsetStateHolder.onHeadsetDisconnected()
            }
        }
    }

    private fun startNotificationUpdater() {
        notificationJob?.cancel()

        // Updates first and then waits, so the text is refreshed immediately on start and every 5
        // seconds after.
        notificationJob = serviceScope.launch {
            while (true) {
                updateNotificationText()
                delay(5_000L)
            }
        }
    }

    private fun updateNotificationText() {
        val currentState = HeadsetStateHolder.currentState
        val notificationText = if (currentState.isConnected) {
            // Integer division truncates: 179,999 ms since the session started gives 2 minutes.
            val minutes = (System.currentTimeMillis() - currentState.sessionStartTime) / 60_000L
            "已连接 ${currentState.deviceType} - 已使用 $minutes 分钟"
        } else {
            "等待耳机连接..."
        }

        // The text changes at most once a minute while connected, so this check keeps the
        // notification from being reposted every 5 seconds with identical content.
        if (notificationText != lastNotificationText) {
            lastNotificationText = notificationText
            try {
                val notification = NotificationHelper.buildMonitorNotification(this, notificationText)
                // Reposting with the same id replaces the ongoing notification. Failures are
                // ignored so the loop keeps running.
                startForeground(NotificationHelper.NOTIFICATION_MONITOR_ID, notification)
            } catch (e: Exception) {
            }
        }
    }

    private fun observeStateChanges() {
        serviceScope.launch {
            // Event kinds other than Connected and Disconnected are ignored but still cleared
            // afterwards.
            HeadsetStateHolder.connectionEvent.collect { event ->
                when (event) {
                    is HeadsetStateHolder.ConnectionEvent.Connected -> {
                        onConnected(event.deviceType, event.deviceName)
                    }
                    is HeadsetStateHolder.ConnectionEvent.Disconnected -> {
                        onDisconnected(event.duration)
                    }
                    else -> {}
                }
                HeadsetStateHolder.clearConnectionEvent()
            }
        }
    }

    private fun onConnected(deviceType: String, deviceName: String?) {
        Log.d(TAG, "onConnected: $deviceType, $deviceName")
        // Uses the service's own clock at event time; the reminder loop and the notification
        // instead use HeadsetStateHolder's sessionStartTime.
        currentSessionStart = System.currentTimeMillis()
        currentDeviceType = deviceType
        currentDeviceName = deviceName
        startReminderScheduler()
    }

    private fun onDisconnected(durationMillis: Long) {
        Log.d(TAG, "onDisconnected, duration: ${durationMillis/1000}s")
        // Stops the reminder loop immediately instead of waiting for it to notice the disconnect
        // after up to 30 seconds.
        reminderJob?.cancel()
        reminderJob = null

        // 先检查并记录会话，再重置
        if (durationMillis >= 10_000L && currentSessionStart > 0L) {
            // Sessions shorter than 10 seconds, or with no recorded start, are not saved. The
            // fields are copied to locals because the reset below runs before the launched save
            // reads them.
            val startTime = currentSessionStart
            val deviceType = currentDeviceType.ifEmpty { "BLUETOOTH" }
            val deviceName = currentDeviceName

            Log.d(TAG, "Recording session: ${durationMillis/1000}s")
            serviceScope.launch(Dispatchers.IO) {
                try {
                    // The end time is derived from the start plus the event's duration; for
                    // example, start 1,000,000 and duration 60,000 give end 1,060,000.
                    headsetRepository.recordSession(deviceType, deviceName, startTime, startTime + durationMillis)
                    Log.d(TAG, "Session saved")
                } catch (e: Exception) {
                    Log.e(TAG, "Save failed: ${e.message}")
                }
            }
        }

        // 重置会话状态
        currentSessionStart = 0L
        // After this reset, onDestroy sees no open session and will not save this one a second
        // time.
        currentDeviceType = ""
        currentDeviceName = null
    }

    private fun startReminderScheduler() {
        reminderJob?.cancel()

        // Each connect cancels any previous reminder loop, so at most one runs at a time.
        reminderJob = serviceScope.launch(Dispatchers.IO) {
            lastReminderSentAt = 0L
            // The condition is checked before the first delay, so the loop ends at once if the
            // holder is already disconnected.
            while (HeadsetStateHolder.currentState.isConnected) {
                delay(30_000L)

                val currentState = HeadsetStateHolder.currentState
                // Checked again after the 30-second sleep, since the headset may have been removed
                // meanwhile.
                if (!currentState.isConnected) break

                val currentTime = System.currentTimeMillis()

                val settings = try {
                    settingsRepository.settingsFlow.first()
                } catch (e: Exception) {
                    // A failed settings read skips this round; the next one comes after another
                    // 30-second delay.
                    continue
                }

                // 1. 检查时长警告
                val sessionDuration = currentTime - currentState.sessionStartTime
                // A setting of 45 minutes gives 2,700,000 ms; the warning fires once the session
                // reaches that length.
                val warnInterval = settings.warnIntervalMinutes * 60_000L
                // The 60-second gap limits warnings to at most one per minute once the interval
                // has passed.
                if (sessionDuration >= warnInterval &&
                    currentTime - lastReminderSentAt > 60_000L &&
                    settings.enableNotification) {
                    val minutes = (sessionDuration / 60_000L).toInt()
                    Log.d(TAG, "发送提醒: ${minutes}分钟")
                    NotificationHelper.sendReminderNotification(
                        this@HeadsetMonitorService,
                        minutes,
                        settings.restDurationMinutes,
                        settings.enableVibrate
                    )
                    lastReminderSentAt = currentTime
                }

                // 计算当前会话已使用时长（分钟）
                val currentSessionMinutes = (sessionDuration / 60_000L).toInt()

                // 2. 检查今日累计
                val todayTotal = try {
                    // The stored total excludes the running session, which has not been saved yet,
                    // so its minutes are added below; a read failure counts as 0.
                    headsetRepository.getTotalMinutesForDate(HeadsetRepository.todayKey()).first()
                } catch (e: Exception) { 0 }

                // Example: 150 stored minutes plus 35 in this session gives 185, which reaches 180
                // and triggers the daily alert.
                val todayTotalWithSession = todayTotal + currentSessionMinutes
                if (todayTotalWithSession >= 180 && settings.enableNotification) {
                    // The stored flag limits the daily alert to once per day, even though the
                    // condition stays true every later round.
                    if (!settingsRepository.hasAlertedToday()) {
                        Log.d(TAG, "发送今日提醒: ${todayTotalWithSession}分钟")
                        NotificationHelper.sendDailyLimitNotification(
                            this@HeadsetMonitorService, settings.enableVibrate)
                        settingsRepository.markAlertedToday()
                    }
                }

                // 3. 检查本周累计
                val weekTotal = try {
                    headsetRepository.getTotalMinutesForCurrentWeek().first()
                } catch (e: Exception) { 0 }

                val weekTotalWithSession = weekTotal + currentSessionMinutes
                // 2400 minutes is 40 hours; like the daily check, this alert fires once per week
                // through the flag.
                if (weekTotalWithSession >= 2400 && settings.enableNotification) {
                    if (!settingsRepository.hasAlertedThisWeek()) {
                        Log.d(TAG, "发送本周提醒: ${weekTotalWithSession}分钟")
                        NotificationHelper.sendWeeklyLimitNotification(
                            this@HeadsetMonitorService, settings.enableVibrate)
                        settingsRepository.markAlertedThisWeek()
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then repeats the whole startup.
        return START_STICKY
    }

    override fun onDestroy() {
        // Only an open session of at least 10 seconds is saved, with the current time as its end.
        if (currentSessionStart > 0L) {
            val duration = System.currentTimeMillis() - currentSessionStart
            if (duration >= 10_000L) {
                // Detached from the scope's job so that cancelling serviceScope below does not drop the save
                serviceScope.launch(Dispatchers.IO + NonCancellable) {
                    try {
                        headsetRepository.recordSession(
                            currentDeviceType.ifEmpty { "BLUETOOTH" },
                            currentDeviceName,
                            currentSessionStart,
                            System.currentTimeMillis()
                        )
                    } catch (e: Exception) {
                        // 静默处理
                    }
                }
            }
        }

        pollingJob?.cancel()
        reminderJob?.cancel()
        notificationJob?.cancel()
        // The save above has already been launched with NonCancellable, so cancelling the scope
        // here does not stop it.
        serviceScope.cancel()
        // Cancels the worker scheduled in onCreate.
        ReminderCheckWorker.cancel(this)

        super.onDestroy()
    }
}
