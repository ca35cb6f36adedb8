/*
 * Background WorkManager job that reads the saved token and API URL, polls the server for
 * notifications and passes the response data to HubAlerts.
 */
package obtaria.com.clock.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class AlertWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val sp = applicationContext.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
        val token = sp.getString("token", "") ?: ""
        val apiUrl = (sp.getString("api_url", "") ?: "")
        // Without both credentials there is nothing to poll, so the job ends as a success and is
        // not retried.
        if (token.isBlank() || apiUrl.isBlank()) return Result.success()
        val client = ClockApi(apiUrl)
        val res = client.post(mapOf("action" to "notifications_poll", "token" to token))
        // A failed poll asks WorkManager to run the job again later, and nothing is delivered.
        if (!res.success) return Result.retry()
        HubAlerts.deliver(applicationContext, token, ClockApi(apiUrl), res.data)
        return Result.success()
    }
}
