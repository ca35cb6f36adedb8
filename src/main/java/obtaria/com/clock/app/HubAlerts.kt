/*
 * Runs background hub alerts: a periodic WorkManager job for AlertWorker and a one-shot alarm that
 * wakes HubAlertReceiver, which re-arms it after each poll. deliver is the shared path used by
 * poll and the receiver. It shows one notification per alert, shows a clock-in reminder at most
 * once per shift start, then acknowledges the shown ids to the server. ensureBackground starts
 * both schedules, and stopBackground cancels them along with the clock reminder alarm. Alarms and
 * notification taps use fixed request codes, so rescheduling replaces an earlier PendingIntent
 * rather than adding another.
 */
package obtaria.com.clock.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object HubAlerts {
    private const val PREFS = "hexa_clock"
    private const val WORK_NAME = "hexa_hub_alerts"
    private const val CHANNEL_ID = "hexa_hub_alerts"
    private const val CLOCK_NOTIFICATION_ID = 42
    /**
     * Eight hours in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000.
     */
    private const val CLOCK_REMINDER_MS = 8 * 60 * 60 * 1000L

    const val EXTRA_SCREEN = "hub_screen"
    const val EXTRA_KIND = "hub_kind"
    const val EXTRA_ID = "hub_id"

    fun ensureBackground(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval, and the job runs only while
        // a network connection is available.
        val worker = PeriodicWorkRequest.Builder(AlertWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // UPDATE keeps a single job under WORK_NAME and applies the new request to it, so repeat
        // calls do not enqueue duplicates.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            worker
        )
        // Also arms the five-minute alarm, so a poll comes sooner than the periodic job's
        // interval.
        scheduleSoon(context)
    }

    fun stopBackground(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        cancelClockReminder(context)
        // Cancelling works because soonIntent rebuilds the same PendingIntent, with the same
        // receiver and request code 77.
        context.getSystemService(AlarmManager::class.java)?.cancel(soonIntent(context))
    }

    fun scheduleSoon(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // setAndAllowWhileIdle can fire during Doze but is inexact and fires only once, so each
        // later poll depends on HubAlertReceiver calling this again.
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + 5 * 60 * 1000L,
            soonIntent(context)
        )
    }

    /**
     * The fixed request code and FLAG_UPDATE_CURRENT make every call yield the same PendingIntent,
     * so a new alarm replaces the pending one.
     */
    private fun soonIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            77,
            Intent(context, HubAlertReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    fun scheduleClockReminder(context: Context, startEpoch: Long) {
        // Start times of zero or less are skipped.
        if (startEpoch <= 0L) return
        // A shift starting at 09:00 fires the reminder at 17:00. If that moment has already
        // passed, no alarm is set.
        val fire = startEpoch + CLOCK_REMINDER_MS
        if (fire <= System.currentTimeMillis()) return
        context.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            fire,
            clockReminderIntent(context)
        )
    }

    fun cancelClockReminder(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(clockReminderIntent(context))
    }

    suspend fun poll(context: Context, api: ClockApi, token: String) {
        if (token.isBlank()) return
        val res = api.post(mapOf("action" to "notifications_poll", "token" to token))
        if (!res.success) return
        deliver(context, token, api, res.data)
    }

    suspend fun deliver(context: Context, token: String, api: ClockApi, data: JSONObject) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns before any alert is read, so nothing is shown or acknowledged while
        // notifications are not allowed.
        if (!ClockTimerService.canNotify(context)) return
        ensureChannel(context)

        val ids = mutableListOf<Int>()
        val alerts = data.optJSONArray("alerts")
        if (alerts != null) {
            for (i in 0 until alerts.length()) {
                val item = alerts.optJSONObject(i) ?: continue
                val id = item.optInt("id")
                // Ids of 0 or less are skipped and never acknowledged; this includes a missing id,
                // since optInt defaults to 0.
                if (id <= 0) continue
                val title = item.optString("title").ifBlank { "HexaHub" }
                val body = item.optString("body")
                val screen = item.optString("screen")
                val kind = item.optString("kind")
                val targetId = item.optInt("target_id")
                show(context, id, title, body, screen, kind, targetId)
                ids.add(id)
            }
        }

        val clock = data.optJSONObject("clock")
        if (clock != null && clock.optBoolean("alert")) {
            val startAt = clock.optString("start_at")
            // clock_alert_for stores the start_at already reminded about, so each shift start
            // triggers the clock notification only once across polls.
            if (startAt.isNotBlank() && prefs.getString("clock_alert_for", "") != startAt) {
                prefs.edit().putString("clock_alert_for", startAt).apply()
                showClock(context, clock.optInt("minutes"))
            }
        }

        // Only the ids just shown are acknowledged, sent as a comma-separated list such as
        // "12,15". The result of this post is ignored.
        if (ids.isNotEmpty() && token.isNotBlank()) {
            api.post(
                mapOf(
                    "action" to "notifications_ack",
                    "token" to token,
                    "ids" to ids.joinToString(",")
                )
            )
        }
    }

    private fun show(
        context: Context,
        id: Int,
        title: String,
        body: String,
        screen: String,
        kind: String,
        targetId: Int
    ) {
        // Maps alert ids into 1000..100999, which keeps them apart from CLOCK_NOTIFICATION_ID 42.
        // For example, id 250007 gives 1000 + 50007 = 51007. Ids exactly 100000 apart share a
        // slot, so the later one replaces the earlier.
        val notificationId = 1000 + (id % 100000)
        // The notification id doubles as the request code, so each alert keeps its own tap extras
        // under FLAG_UPDATE_CURRENT.
        val intent = openIntent(context, screen, kind, targetId, notificationId)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(0xFF0F9D91.toInt())
            .setAutoCancel(true)
            .setContentIntent(intent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager(context)?.notify(notificationId, notification)
    }

    private fun showClock(context: Context, minutes: Int) {
        // Shows at least 8 hours: 300 minutes gives 5, raised to 8, while 600 minutes gives 10.
        val hours = (minutes / 60).coerceAtLeast(8)
        val title = "Still clocked in"
        val body = "You have been clocked in for about ${hours}h. Clock out if your shift is done."
        val intent = openIntent(context, "clock", "", 0, CLOCK_NOTIFICATION_ID)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(title)
            .setContentText(body)
            .setColor(0xFF0F9D91.toInt())
            .setAutoCancel(true)
            .setContentIntent(intent)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        manager(context)?.notify(CLOCK_NOTIFICATION_ID, notification)
    }

    private fun openIntent(
        context: Context,
        screen: String,
        kind: String,
        targetId: Int,
        requestCode: Int
    ): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it the extras, rather
        // than stacking a new instance.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(EXTRA_SCREEN, screen.ifBlank { "clock" })
            .putExtra(EXTRA_KIND, kind)
            .putExtra(EXTRA_ID, targetId)
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Shares request code 42 with the clock notification's tap intent, but this one is a broadcast
     * and that one is an activity, so they stay distinct PendingIntents.
     */
    private fun clockReminderIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            CLOCK_NOTIFICATION_ID,
            Intent(context, ClockReminderReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O. Creating an existing channel again
        // changes nothing, so this is safe to run on every delivery.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "HexaHub alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Chat, tickets, tasks, and clock reminders"
        }
        manager(context)?.createNotificationChannel(channel)
    }

    private fun manager(context: Context): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)
}
