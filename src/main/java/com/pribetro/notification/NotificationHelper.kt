/*
 * Sets up the app's two notification channels and builds its notifications. The monitor
 * notification is silent and ongoing, and is returned for the caller to post. The fatigue
 * reminder, daily-limit and weekly-limit alerts are posted right away on the reminder channel.
 * createNotificationChannels has to run first so that both channel IDs exist. Each send method
 * checks notification availability, opens MainActivity on tap, and uses its own request code and
 * notification ID, so the three alerts never replace one another.
 */
package com.pribetro.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pribetro.MainActivity
import com.pribetro.R

object NotificationHelper {

    /**
     * Posting again with the same ID replaces the notification already shown under that ID instead
     * of adding a second one.
     */
    const val NOTIFICATION_MONITOR_ID = 1001
    const val NOTIFICATION_REMINDER_ID = 2001
    const val NOTIFICATION_DAILY_LIMIT_ID = 2002
    const val NOTIFICATION_WEEKLY_LIMIT_ID = 2003

    /**
     * An app cannot change a channel's importance or sound after creating it, so changing them
     * needs a new channel ID such as these.
     */
    private const val CHANNEL_MONITOR = "earcare_monitor_v3"
    private const val CHANNEL_REMINDER = "earcare_reminder_v3"

    private const val CHANNEL_VERSION = "v3"

    fun createNotificationChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)

        // 清理旧版本通道
        try {
            // Deleting an ID that was never created does nothing; any exception is ignored so
            // channel setup still goes on.
            nm.deleteNotificationChannel("monitor_channel")
            nm.deleteNotificationChannel("reminder_channel")
            nm.deleteNotificationChannel("monitor_channel_v2")
            nm.deleteNotificationChannel("reminder_channel_v2")
        } catch (e: Exception) { /* 忽略 */ }

        // 创建通知渠道组
        try {
            // The group is created before the channels, because both channels name "earcare_group"
            // as their group.
            nm.createNotificationChannelGroup(
                NotificationChannelGroup("earcare_group", "EarCare 通知")
            )
        } catch (e: Exception) { /* 统一忽略 */ }

        // 后台监听通道 — 静默低优先级
        val monitorChannel = NotificationChannel(
            CHANNEL_MONITOR,
            context.getString(R.string.channel_monitor_name),
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = context.getString(R.string.channel_monitor_desc)
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
            group = "earcare_group"
        }
        // Calling create on an existing ID only updates its name and description, so running this
        // on every start keeps any sound or importance the user has changed.
        nm.createNotificationChannel(monitorChannel)

        // 提醒通知通道 — 高优先级，带声音和振动
        val reminderChannel = NotificationChannel(
            CHANNEL_REMINDER,
            context.getString(R.string.channel_reminder_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.channel_reminder_desc)
            // 使用系统默认通知铃声，取不到时退回默认通知 URI
            val soundUri = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
            ) ?: Settings.System.DEFAULT_NOTIFICATION_URI
            setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            enableVibration(true)
            // The pattern alternates off and on times in milliseconds: no delay, then three 500 ms
            // buzzes split by 200 ms gaps, 1900 ms in total.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            enableLights(false)  // 不使用 LED 灯
            setShowBadge(true)  // 显示角标
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // 不绕过勿扰模式
            setBypassDnd(false)
            group = "earcare_group"
        }
        nm.createNotificationChannel(reminderChannel)
    }

    fun buildMonitorNotification(
        context: Context,
        contentText: String
    ): Notification {
        // 创建点击通知时的应用打开意图
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                // SINGLE_TOP reuses a MainActivity already at the top of the task instead of
                // stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Silent and PRIORITY_MIN repeat the channel settings for devices older than Android 8,
        // which use the notification's own priority rather than channel importance.
        return NotificationCompat.Builder(context, CHANNEL_MONITOR)
                .setContentTitle(context.getString(R.string.monitor_running_title))
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_headset_24)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .build()
    }

    /**
     * 发送疲劳提醒通知
     */
    fun sendReminderNotification(
        context: Context,
        usedMinutes: Int,
        restMinutes: Int,
        vibrate: Boolean
    ) {
        // Nothing is built or posted when notifications are off for the app or the reminder
        // channel is blocked.
        if (!areNotificationsEnabled(context)) {
            return
        }

        // Request code 1 keeps this PendingIntent apart from the monitor's (0) and the limit
        // alerts' (2 and 3); with a shared code, FLAG_UPDATE_CURRENT would overwrite one with
        // another.
        val contentIntent = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDER)
            .setContentTitle(context.getString(R.string.reminder_title))
            .setContentText(context.getString(R.string.reminder_body, usedMinutes, restMinutes))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.reminder_body_long, usedMinutes, restMinutes)))
            .setSmallIcon(R.drawable.ic_headset_24)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)  // 清空默认值，由通道控制声音/振动
            .setOnlyAlertOnce(false)  // 允许多次弹出通知

        // A notification's own vibration only takes effect below Android 8; newer devices use the
        // channel's pattern.
        if (vibrate) {
            builder.setVibrate(longArrayOf(0, 500, 200, 500, 200, 500))
        }

        // A SecurityException, such as a missing notification permission, is swallowed, so the
        // reminder is dropped without any error.
        try {
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_REMINDER_ID,
                builder.build()
            )
        } catch (e: SecurityException) {
        }
    }

    /**
     * Same flow as the reminder, but with fixed text, request code 2 and its own ID, so it can be
     * shown alongside a reminder.
     */
    fun sendDailyLimitNotification(context: Context, vibrate: Boolean) {
        if (!areNotificationsEnabled(context)) {
            return
        }

        val contentIntent = PendingIntent.getActivity(
            context, 2,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDER)
            .setContentTitle(context.getString(R.string.daily_alert_title))
            .setContentText(context.getString(R.string.daily_alert_body))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.daily_alert_body_long)))
            .setSmallIcon(R.drawable.ic_headset_24)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)
            .setOnlyAlertOnce(false)

        if (vibrate) {
            builder.setVibrate(longArrayOf(0, 500, 200, 500, 200, 500))
        }

        try {
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_DAILY_LIMIT_ID,
                builder.build()
            )
        } catch (e: SecurityException) {
        }
    }

    fun sendWeeklyLimitNotification(context: Context, vibrate: Boolean) {
        if (!areNotificationsEnabled(context)) {
            return
        }

        val contentIntent = PendingIntent.getActivity(
            context, 3,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_REMINDER)
            .setContentTitle(context.getString(R.string.weekly_alert_title))
            .setContentText(context.getString(R.string.weekly_alert_body))
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.weekly_alert_body_long)))
            .setSmallIcon(R.drawable.ic_headset_24)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(0)
            .setOnlyAlertOnce(false)

        if (vibrate) {
            // Four 500 ms buzzes split by 200 ms gaps, 2600 ms in total, one buzz more than the
            // reminder and daily patterns.
            builder.setVibrate(longArrayOf(0, 500, 200, 500, 200, 500, 200, 500))
        }

        try {
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_WEEKLY_LIMIT_ID,
                builder.build()
            )
        } catch (e: SecurityException) {
        }
    }

    /**
     * 检查通知总开关及提醒通道是否可用
     */
    private fun areNotificationsEnabled(context: Context): Boolean {
        // Returns false when notifications are off for the app or the reminder channel's
        // importance is NONE, and true in every other case.
        return try {
            val nmCompat = NotificationManagerCompat.from(context)
            if (!nmCompat.areNotificationsEnabled()) return false
            // 检查提醒通道是否被单独禁用
            val channel = nmCompat.getNotificationChannel(CHANNEL_REMINDER)
            // A null channel (not created yet) gives null, which is not equal to IMPORTANCE_NONE,
            // so the result is true.
            channel?.importance != NotificationManager.IMPORTANCE_NONE
        } catch (_: Exception) {
            // If the query throws, sending goes ahead anyway, and the notify call's own
            // SecurityException catch handles a refused post.
            true  // 查询失败时假设通知可用
        }
    }
}
