package obtaria.com.hexahub

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline punch queue, kept per user in shared preferences as a JSON array.
 * Entries are read back in the order they were added.
 */
object PunchQueue {

    private const val PREFS = "hexa_punch_queue"

    /**
     * Every call reads and parses the stored array again, so a blank user id or unreadable stored
     * text counts as 0.
     */
    fun count(context: Context, userId: String): Int = read(context, userId).length()

    fun snapshot(context: Context, userId: String): JSONArray = read(context, userId)

    fun peek(context: Context, userId: String): JSONObject? {
        val arr = read(context, userId)
        // An empty queue returns null rather than throwing.
        if (arr.length() == 0) return null
        return arr.getJSONObject(0)
    }

    fun enqueue(context: Context, userId: String, item: JSONObject) {
        // Blank ids are ignored here, just as read treats them as an empty queue.
        if (userId.isBlank()) return
        val arr = read(context, userId)
        // Appends at the end, so peek and removeFirst always see the oldest entry.
        arr.put(item)
        write(context, userId, arr)
    }

    fun removeFirst(context: Context, userId: String) {
        val arr = read(context, userId)
        if (arr.length() == 0) return
        val out = JSONArray()
        // Copies every entry except index 0, so a queue of A, B, C is stored as B, C.
        for (i in 1 until arr.length()) out.put(arr.getJSONObject(i))
        write(context, userId, out)
    }

    private fun read(context: Context, userId: String): JSONArray {
        if (userId.isBlank()) return JSONArray()
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(userId, "") ?: ""
        if (raw.isBlank()) return JSONArray()
        // Unparseable stored text is treated as empty, and the next write replaces it.
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    private fun write(context: Context, userId: String, arr: JSONArray) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(userId, arr.toString())
            .apply()
    }
}
