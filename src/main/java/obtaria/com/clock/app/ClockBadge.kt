package obtaria.com.clock.app

import android.content.Context
import android.content.Intent

/**
 * The count on the app's launcher icon: the unread chat messages of the signed-in person, asked
 * from the hub and handed to the launcher through its badge broadcast.
 */
object ClockBadge {
    suspend fun update(context: Context) {
        val prefs = context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)
        val token = prefs.getString("token", "").orEmpty()
        val apiUrl = prefs.getString("api_url", "").orEmpty()
        if (token.isBlank() || apiUrl.isBlank()) return
        val res = ClockApi(apiUrl).post(mapOf("action" to "chat_list", "token" to token))
        if (!res.success) return
        val unread = listOf("channels", "groups", "directs").sumOf { key -> res.data.optJSONArray(key).toChatThreads().sumOf { it.unread } }
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(
            Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", unread)
                .putExtra("badge_count_package_name", launcher.packageName)
                .putExtra("badge_count_class_name", launcher.className)
        )
    }
}
