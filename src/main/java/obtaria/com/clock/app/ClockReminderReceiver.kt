package obtaria.com.clock.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.runBlocking

/**
 * Polls the hub for notifications when a reminder broadcast arrives.
 * The network work runs on a separate thread while [goAsync] keeps
 * the broadcast alive until it is finished.
 */
class ClockReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val pendingResult = goAsync()
        // The network calls block through runBlocking, so they run on their own thread instead of
        // inside onReceive.
        Thread { receiveInBackground(context, pendingResult) }.start()
    }

    companion object {
        private fun receiveInBackground(context: Context, pendingResult: PendingResult) {
            try {
                val prefs = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
                val token = prefs.getString("token", "") ?: ""
                val apiUrl = prefs.getString("api_url", "") ?: ""
                // With no stored token or hub URL there is nothing to poll; the finally block
                // still finishes the broadcast.
                if (token.isBlank() || apiUrl.isBlank()) return

                val api = ClockApi(apiUrl)
                val result = runBlocking {
                    api.post(mapOf("action" to "notifications_poll", "token" to token))
                }

                if (result.success) {
                    runBlocking { HubAlerts.deliver(context, token, api, result.data) }
                }
            } finally {
                // Runs on every path, including an early return or an exception, so the broadcast
                // never stays pending.
                pendingResult.finish()
            }
        }
    }
}
