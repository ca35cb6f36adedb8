/*
 * Polls the server for pending alerts when the wake-up alarm fires, then re-arms that alarm.
 * goAsync keeps the broadcast alive while a plain thread runs the blocking network call. Any
 * notifications are shown through HubAlerts.deliver. The finally block reschedules only while a
 * token is still stored.
 */
package obtaria.com.clock.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

class HubAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pending = goAsync()
        Thread {
            try {
                val prefs = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
                val token = prefs.getString("token", "").orEmpty()
                val baseUrl = prefs.getString("api_url", "").orEmpty()
                if (token.isNotBlank() && baseUrl.isNotBlank()) {
                    val api = ClockApi(baseUrl)
                    val res = runBlocking {
                        api.post(mapOf("action" to "notifications_poll", "token" to token))
                    }
                    if (res.success) {
                        runBlocking { HubAlerts.deliver(context, token, api, res.data) }
                    }
                }
            } finally {
                // Re-reads the token after the poll, so a logout during it ends the chain of
                // alarms.
                val prefs = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
                val nextToken = prefs.getString("token", "").orEmpty()
                if (nextToken.isNotBlank()) HubAlerts.scheduleSoon(context)
                pending.finish()
            }
        }.start()
    }
}
