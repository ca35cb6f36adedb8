/*
 * Arms and cancels the wake-up alarm that delivers POLL broadcasts to AlertPollReceiver.
 */
package obtaria.com.hexahub

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

// Chains one-shot alarms: every tick re-arms the next (15 min by default, never under 1 min).
object AlertScheduler {
    private const val REQUEST = 42

    fun schedule(context: Context, delayMs: Long = 15 * 60 * 1000L) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        // Runs even in idle mode. Delays below 60 seconds are raised, so schedule(context, 10_000)
        // fires after one minute.
        alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs.coerceAtLeast(60_000L), pending(context))
    }

    fun cancel(context: Context) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        alarm.cancel(pending(context))
    }

    /**
     * The same request code, action and target give the same PendingIntent, so a new schedule
     * replaces the pending alarm and cancel matches it.
     */
    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, AlertPollReceiver::class.java).setAction("obtaria.com.hexahub.POLL")
        return PendingIntent.getBroadcast(context, REQUEST, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
