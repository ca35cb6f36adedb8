/*
 * Runs one background alert tick, or re-arms the chain after boot. A normal tick reads the token
 * stored under hexa_clock and posts a notifications_poll request to the API. It passes the
 * returned alerts and clock to AlertNotifier.publish, and then always schedules the next tick.
 */
package obtaria.com.hexahub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// One background alert tick: polls the server with the persisted clock token, posts the
// notifications, then re-arms the alarm chain.
class AlertPollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // After boot nothing is polled; the first tick is armed 60 seconds out, and only when a
        // token is stored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Re-arm the chain after reboot.
            val token = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE).getString("token", "") ?: ""
            if (token.isNotBlank()) AlertScheduler.schedule(context, 60_000L)
            return
        }
        // goAsync keeps the broadcast alive while the network call runs off the main thread, and
        // finish must always run.
        val pending = goAsync()
        Thread {
            try {
                poll(context.applicationContext)
            } catch (_: Exception) {
                // Ignored: the next tick retries.
            } finally {
                // Runs even on failure or a blank token, so the chain keeps going with the default
                // delay.
                AlertScheduler.schedule(context.applicationContext)
                pending.finish()
            }
        }.start()
    }

    private fun poll(context: Context) {
        val prefs = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "") ?: ""
        if (token.isBlank()) return

        // A fresh client per tick, with 15-second connect and read limits.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val body = JSONObject().put("action", "notifications_poll").put("token", token)
        val request = Request.Builder()
            .url(context.getString(R.string.api_url))
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "{}")
            if (!json.optBoolean("success")) return
            val data = json.optJSONObject("data") ?: JSONObject()
            AlertNotifier.publish(context, data.optJSONArray("alerts"), data.optJSONObject("clock"))
        }
    }
}
