/*
 * Turns one server poll result into notifications. publish does nothing without permission, then
 * makes sure the channel exists and posts one notification per unseen alert id. It then shows or
 * clears the clock reminder and writes the seen ids and the last reminded clock-in start through
 * one preferences editor. All posted notifications share one tap intent built per call, and each
 * is built by build.
 */
package obtaria.com.hexahub

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import obtaria.com.clock.app.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a notification for each new alert (remembering the IDs already posted) and the
 * "still clocked in" reminder, each opening the app when tapped.
 */
object AlertNotifier {
    private const val CHANNEL = "hexa_alerts"
    private const val PREFS = "hexa_alert_notifier"
    /**
     * Fixed id, so a later reminder replaces the earlier one and cancel can remove it.
     */
    private const val CLOCK_ID = 9001

    /** True when the OS notification permission is granted (always true below API 33). */
    private fun canNotify(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /** Create the channel (idempotent). */
    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not change its importance on Android, so
        // later edits to this line do not reach existing installs.
        val channel = NotificationChannel(CHANNEL, "ObtaRia alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Tasks, chat, tickets, and clock reminders"
        }
        manager.createNotificationChannel(channel)
    }

    fun publish(context: Context, alerts: JSONArray?, clock: JSONObject?) {
        // Returning here also skips saving ids, so alerts the server still returns are posted once
        // permission is granted.
        if (!canNotify(context)) return
        ensureChannel(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copied because the set returned by getStringSet must not be modified in place.
        val seen = HashSet(prefs.getStringSet("ids", emptySet()) ?: emptySet())
        val manager = NotificationManagerCompat.from(context)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
        val tap = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // New alerts get their own notification each (notification id = alert id).
        if (alerts != null) {
            for (i in 0 until alerts.length()) {
                val alert = alerts.optJSONObject(i) ?: continue
                val id = alert.optInt("id")
                // Missing or non-positive ids read as 0 or less and are skipped. Ids are stored as
                // strings, so 7 and "7" match.
                if (id <= 0 || seen.contains(id.toString())) continue
                manager.notify(id, build(context, alert.optString("title").ifBlank { "ObtaRia" }, alert.optString("body"), tap))
                seen.add(id.toString())
            }
        }

        // The clock reminder fires once per clock-in start time and is cleared on clock-out.
        val editor = prefs.edit()
        val clocked = clock != null && clock.optBoolean("alert")
        val start = clock?.optString("start_at").orEmpty()
        // Posts only when the start time differs from the stored one. A new clock-in therefore
        // notifies again, while repeated polls for the same session stay silent.
        if (clocked && start.isNotBlank() && prefs.getString("clock_start", "") != start) {
            // Example: 135 minutes gives "2h 15m".
            val minutes = clock?.optInt("minutes") ?: 0
            val text = "You have been clocked in for ${minutes / 60}h ${minutes % 60}m."
            manager.notify(CLOCK_ID, build(context, "Still clocked in", text, tap))
            editor.putString("clock_start", start)
        }
        // An alert flag with a blank start_at matches neither branch, so any existing reminder
        // stays.
        if (!clocked) {
            manager.cancel(CLOCK_ID)
            editor.remove("clock_start")
        }

        // Bound the seen-set so it doesn't grow forever, keeping the 80 newest (highest) ids.
        if (seen.size > 80) editor.putStringSet("ids", HashSet(seen.sortedBy { it.toInt() }.takeLast(80))) else editor.putStringSet("ids", seen)
        // One apply stores the clock state and the seen ids together.
        editor.apply()
    }

    private fun build(context: Context, title: String, body: String, tap: PendingIntent): Notification {
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_clock)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }
}
