/*
 * Keeps an offline work queue, a cached status snapshot and a running-timer record in
 * SharedPreferences, each stored as a JSON string under its own key. Each queue operation reads
 * the whole array, edits an in-memory list and writes the whole array back, so items keep
 * insertion order but separate calls are not atomic with one another. The newest queued clock_in
 * can be filled in later or turned into an add_time item once its end is known. Queued add_time
 * items are addressed by negative local ids derived from their UUID. queuedAddTimeEntries and
 * runningEntry turn the queue and the running record into TimeEntry rows, looking up names in the
 * given project and client lists.
 */
package obtaria.com.clock.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

object OfflineStore {
    /**
     * These are the three stored keys, and clearAll removes all of them together.
     */
    private const val QUEUE = "offline_queue"
    private const val CACHE = "cached_status"
    private const val RUN = "offline_run"

    fun count(prefs: SharedPreferences): Int = items(prefs).size

    fun items(prefs: SharedPreferences): MutableList<JSONObject> {
        val raw = prefs.getString(QUEUE, "[]") ?: "[]"
        // A missing or unparseable queue reads as empty, so the next save replaces a corrupt value
        // with the new list.
        val array = try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
        val list = mutableListOf<JSONObject>()
        for (i in 0 until array.length()) array.optJSONObject(i)?.let(list::add)
        return list
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so an items()
     * call made right after sees the new list.
     */
    fun saveItems(prefs: SharedPreferences, items: List<JSONObject>) {
        val array = JSONArray(); items.forEach(array::put)
        prefs.edit().putString(QUEUE, array.toString()).apply()
    }

    /**
     * Null values and the token and action keys are dropped from fields by fieldsToJson. The
     * random UUID id is what localIdFor hashes.
     */
    fun enqueue(prefs: SharedPreferences, action: String, fields: Map<String, Any?>): JSONObject {
        val item = JSONObject()
        item.put("id", UUID.randomUUID().toString())
        item.put("action", action)
        item.put("created_at", System.currentTimeMillis())
        item.put("fields", fieldsToJson(fields))
        saveItems(prefs, items(prefs).apply { add(item) })
        return item
    }

    fun dropFirst(prefs: SharedPreferences) {
        val list = items(prefs)
        // An empty queue is left as it is and nothing is written.
        if (list.isNotEmpty()) { list.removeAt(0); saveItems(prefs, list) }
    }

    fun hasAction(prefs: SharedPreferences, action: String): Boolean =
        items(prefs).any { it.optString("action") == action }

    /**
     * Only the most recent clock_in is converted. With start_at at 22:15 and endEpoch at 01:05,
     * the item gets the start's date, start_time 22:15 and end_time 01:05, and
     * queuedAddTimeEntries later rolls that end time into the next day.
     */
    fun convertClockInToAddTime(prefs: SharedPreferences, endEpoch: Long): Boolean {
        val list = items(prefs)
        val idx = list.indexOfLast { it.optString("action") == "clock_in" }
        if (idx < 0) return false
        val item = list[idx]
        val fields = item.optJSONObject("fields") ?: JSONObject()
        // parseDateTime gives 0 for a blank or bad start_at, so the item's created_at is used
        // instead.
        val startEpoch = parseDateTime(fields.optString("start_at")).takeIf { it > 0 } ?: item.optLong("created_at")
        fields.put("date", formatYmd(startEpoch))
        fields.put("start_time", formatHm(startEpoch))
        fields.put("end_time", formatHm(endEpoch))
        // start_at is dropped so the item carries only the date, start_time and end_time fields
        // that add_time readers use.
        fields.remove("start_at")
        item.put("action", "add_time")
        item.put("fields", fields)
        list[idx] = item
        saveItems(prefs, list)
        return true
    }

    /**
     * Overwrites task, customer and notes on the newest queued clock_in, and returns false when
     * none is queued.
     */
    fun updatePendingClockIn(prefs: SharedPreferences, taskId: Int, customerId: Int, notes: String): Boolean {
        val list = items(prefs)
        val idx = list.indexOfLast { it.optString("action") == "clock_in" }
        if (idx < 0) return false
        val item = list[idx]
        val fields = item.optJSONObject("fields") ?: JSONObject()
        fields.put("task_id", taskId); fields.put("customer_id", customerId); fields.put("notes", notes)
        item.put("fields", fields)
        list[idx] = item
        saveItems(prefs, list)
        return true
    }

    fun updateAddTime(prefs: SharedPreferences, localId: Int, date: String, startTime: String, endTime: String): Boolean {
        val list = items(prefs)
        // Local ids come from hashes, so two items can share one. Only the first match is edited
        // here, while removeAddTime removes every match.
        val idx = list.indexOfFirst { localIdFor(it) == localId && it.optString("action") == "add_time" }
        if (idx < 0) return false
        val item = list[idx]
        val fields = item.optJSONObject("fields") ?: JSONObject()
        fields.put("date", date); fields.put("start_time", startTime); fields.put("end_time", endTime)
        item.put("fields", fields)
        list[idx] = item
        saveItems(prefs, list)
        return true
    }

    fun removeAddTime(prefs: SharedPreferences, localId: Int): Boolean {
        val list = items(prefs)
        val removed = list.removeAll { localIdFor(it) == localId && it.optString("action") == "add_time" }
        // The queue is saved only when at least one item was removed.
        if (removed) saveItems(prefs, list)
        return removed
    }

    fun fieldsMap(item: JSONObject): Map<String, Any?> {
        val fields = item.optJSONObject("fields") ?: JSONObject()
        return buildMap {
            // Values keep their org.json types, so nested arrays stay JSONArray and explicit nulls
            // stay JSONObject.NULL.
            fields.keys().forEach { k -> put(k, fields.opt(k)) }
        }
    }

    fun cacheStatus(prefs: SharedPreferences, data: JSONObject) =
        prefs.edit().putString(CACHE, data.toString()).apply()

    fun patchCached(prefs: SharedPreferences, mutator: (JSONObject) -> Unit) {
        // When there is no cached status, or it does not parse, nothing happens. Otherwise the
        // mutator edits the parsed object and the result is stored again.
        val data = cachedStatus(prefs) ?: return
        mutator(data)
        cacheStatus(prefs, data)
    }

    fun removeCachedEntry(prefs: SharedPreferences, entryId: Int) {
        patchCached(prefs) { data ->
            val old = data.optJSONArray("entries") ?: return@patchCached
            val keep = JSONArray()
            for (i in 0 until old.length()) {
                val e = old.optJSONObject(i) ?: continue
                // optInt reads a missing id as 0, so an entryId of 0 also drops entries that have
                // no id.
                if (e.optInt("id") != entryId) keep.put(e)
            }
            data.put("entries", keep)
        }
    }

    fun patchCachedEntryTimes(prefs: SharedPreferences, entryId: Int, startAt: String, endAt: String, minutes: Int) {
        patchCached(prefs) { data ->
            val old = data.optJSONArray("entries") ?: return@patchCached
            for (i in 0 until old.length()) {
                val e = old.optJSONObject(i) ?: continue
                // Entries are edited in place inside the array, so saving the parent object stores
                // the change. The object is re-saved even when no entry matches.
                if (e.optInt("id") == entryId) {
                    e.put("start_at", startAt)
                    e.put("end_at", endAt)
                    e.put("duration_minutes", minutes)
                }
            }
        }
    }

    fun cachedStatus(prefs: SharedPreferences): JSONObject? =
        prefs.getString(CACHE, null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    fun saveRun(prefs: SharedPreferences, running: Boolean, startEpoch: Long, taskId: Int, customerId: Int, notes: String) {
        // A stopped run is cleared rather than stored, so a saved record always has running true.
        if (!running) { clearRun(prefs); return }
        val data = JSONObject(mapOf("running" to true, "startEpoch" to startEpoch, "taskId" to taskId, "customerId" to customerId, "notes" to notes))
        prefs.edit().putString(RUN, data.toString()).apply()
    }

    fun loadRun(prefs: SharedPreferences): OfflineRun? =
        prefs.getString(RUN, null)?.let { raw ->
            try {
                // Fields that are missing default to false, 0 or an empty string, and a value that
                // does not parse makes the result null.
                JSONObject(raw).let { OfflineRun(it.optBoolean("running"), it.optLong("startEpoch"), it.optInt("taskId"), it.optInt("customerId"), it.optString("notes")) }
            } catch (e: Exception) { null }
        }

    fun clearRun(prefs: SharedPreferences) = prefs.edit().remove(RUN).apply()

    fun clearAll(prefs: SharedPreferences) =
        prefs.edit().remove(QUEUE).remove(CACHE).remove(RUN).apply()

    fun queuedAddTimeEntries(prefs: SharedPreferences, projects: List<NamedItem>, clients: List<NamedItem>): List<TimeEntry> =
        items(prefs).mapNotNull { item ->
            if (item.optString("action") != "add_time") return@mapNotNull null
            val fields = item.optJSONObject("fields") ?: return@mapNotNull null
            val date = fields.optString("date"); val startTime = fields.optString("start_time"); val endTime = fields.optString("end_time")
            // Items that lack a date, start or end are left out of the list instead of being shown
            // with bad times.
            if (date.isBlank() || startTime.isBlank() || endTime.isBlank()) return@mapNotNull null
            val start = combineDateTime(date, startTime)
            var end = combineDateTime(date, endTime)
            // An end time not after the start time is taken to fall on the next day
            if (end <= start) end += 24L * 60L * 60L * 1000L
            // With 22:15 to 01:05, the end falls before the start, so 24 hours are added and the
            // entry is 170 minutes. Equal start and end times count as 1440 minutes.
            val minutes = ((end - start) / 60_000L).toInt().coerceAtLeast(1)
            val taskId = fields.optInt("task_id"); val customerId = fields.optInt("customer_id")
            // The id is the negative local id, so updateAddTime and removeAddTime can find this
            // item again. A name is empty when its id is not in the given list.
            TimeEntry(localIdFor(item), formatDateTime(start), formatDateTime(end), minutes, "pending", fields.optString("notes"), projects.firstOrNull { it.id == taskId }?.name ?: "", clients.firstOrNull { it.id == customerId }?.name ?: "", taskId, customerId, false, false, true, true, true)
        }

    fun runningEntry(run: OfflineRun, projects: List<NamedItem>, clients: List<NamedItem>): TimeEntry {
        // The elapsed minutes are rounded down, and a start in the future gives 0. The id is -1
        // and the end time stays empty while the timer runs.
        val minutes = ((System.currentTimeMillis() - run.startEpoch) / 60_000L).toInt().coerceAtLeast(0)
        return TimeEntry(-1, formatDateTime(run.startEpoch), "", minutes, "running", run.notes, projects.firstOrNull { it.id == run.taskId }?.name ?: "", clients.firstOrNull { it.id == run.customerId }?.name ?: "", run.taskId, run.customerId, true, false, false, false, false)
    }

    // Queued items get negative ids so they never clash with server ids
    fun localIdFor(item: JSONObject): Int = -abs(item.optString("id").hashCode().let { if (it == 0) 1 else it })
    /**
     * A new formatter is made for each call, using the default time zone, and Locale.US keeps
     * ASCII digits.
     */
    fun formatDateTime(epoch: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(epoch))
    fun formatYmd(epoch: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epoch))
    fun formatHm(epoch: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(epoch))
    /**
     * The date and time are joined with a space and parsed at minute precision, and any failure
     * gives 0.
     */
    fun combineDateTime(date: String, time: String): Long = try { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("$date $time")?.time ?: 0L } catch (e: Exception) { 0L }
    fun parseDateTime(value: String): Long = if (value.isBlank()) 0L else try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)?.time ?: 0L } catch (e: Exception) { 0L }

    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // The result is true only when the active network reports internet capability. Whether
        // that network has been validated is not checked.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Queues the call when its failure was the network's; true when it was queued. */
    fun queueIfOffline(context: Context, message: String, action: String, fields: Map<String, Any?>): Boolean {
        // The call is queued when isNetworkError(message) holds, or when the device has no
        // internet-capable network, whatever the message says.
        if (!isNetworkError(message) && isOnline(context)) return false
        // The queue lives in the "hexa_clock" preferences file, so readers must pass that same
        // file to count or items to see it.
        enqueue(context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE), action, fields)
        return true
    }

    private fun fieldsToJson(fields: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        fields.forEach { (key, value) ->
            if (key == "token" || key == "action" || value == null) return@forEach
            when (value) {
                is Iterable<*> -> json.put(key, JSONArray(value.toList()))
                else -> json.put(key, value)
            }
        }
        return json
    }
}
