/*
 * Keeps the clock screen's Compose state in step with the hub's status, whether that status
 * arrives live or comes from the copy kept in SharedPreferences. A live status goes through
 * applyStatus, which caches it, fills the screen state through showStatus and records the run.
 * Without the hub, applyQueuedOnly rebuilds the screen from the cached status and lays the shift
 * saved on this phone over it. performClock posts a clock action or queues it with OfflineStore.
 * flushQueue drains that queue oldest first, guarded by the shared flushing flag, and fetches a
 * fresh status only once nothing is left waiting.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each reader returns the current value of the state passed in; the project and client readers
 * have the same body and differ only in which state the caller gives them.
 */
fun readClockInEpoch(state: MutableLongState): Long = state.longValue
fun readNotes(state: MutableState<String>): String = state.value
fun readSelectedProjectId(state: MutableIntState): Int = state.intValue
fun readSelectedClientId(state: MutableIntState): Int = state.intValue

/** "H:MM:SS" since epoch, or "" when there is no start. */
fun elapsedText(epoch: Long, now: Long = System.currentTimeMillis()): String {
    // A start of zero or less means no shift is running, so no timer text is shown.
    if (epoch <= 0L) return ""
    // Clamped so a start later than the phone's clock shows 0:00:00 instead of a negative time.
    val seconds = ((now - epoch) / 1000L).coerceAtLeast(0L)
    // Hours are not wrapped at 24. For example, 3,725,000 ms elapsed gives 3725 s, which shows as
    // "1:02:05", and 90,000 s shows as "25:00:00".
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** Fills the clock's state from a status the hub sent (or the copy of it kept on this phone). */
private fun showStatus(
    prefs: SharedPreferences, data: JSONObject, clockedIn: MutableState<Boolean>,
    projects: MutableState<List<NamedItem>>, clients: MutableState<List<NamedItem>>,
    selectedProjectId: MutableIntState, selectedClientId: MutableIntState, entries: MutableState<List<TimeEntry>>,
    todayMinutes: MutableIntState, weekMinutes: MutableIntState, weekDays: MutableState<List<WeekDay>>,
    notes: MutableState<String>, clockInEpoch: MutableLongState, elapsed: MutableState<String>, pendingSync: MutableIntState,
) {
    // The JSON is wrapped in a successful ApiResult only so its list reader can parse the
    // "projects" and "clients" arrays.
    val result = ApiResult(true, "", data)
    projects.value = result.list("projects")
    clients.value = result.list("clients")
    clockedIn.value = data.optBoolean("clocked_in")
    // When not clocked in the start becomes 0, which makes elapsedText at the end return an empty
    // string.
    clockInEpoch.longValue = if (clockedIn.value) OfflineStore.parseDateTime(data.optString("clock_in_at")) else 0L
    // The picks and notes are overwritten only for a running shift; when clocked out, whatever the
    // person last chose stays selected.
    if (clockedIn.value) {
        selectedProjectId.intValue = data.optInt("task_id"); selectedClientId.intValue = data.optInt("customer_id")
        notes.value = data.optString("notes")
    }
    todayMinutes.intValue = data.optInt("today_minutes")
    weekMinutes.intValue = data.optInt("week_minutes")
    val days = data.optJSONArray("week_days")
    // A missing array gives an empty list, and mapNotNull skips any item that is not an object.
    weekDays.value = (0 until (days?.length() ?: 0)).mapNotNull { i ->
        days?.optJSONObject(i)?.let { WeekDay(it.optString("date"), it.optString("label"), it.optInt("minutes")) }
    }
    val list = data.optJSONArray("entries")
    // Entries queued on this phone come first, ahead of the hub's entries, so added time shows
    // before it syncs. This step uses the project and client lists set just above, so those lists
    // must be filled before it runs.
    entries.value = OfflineStore.queuedAddTimeEntries(prefs, projects.value, clients.value) + (0 until (list?.length() ?: 0)).mapNotNull { i ->
        list?.optJSONObject(i)?.let {
            TimeEntry(
                it.optInt("id"), it.optString("start_at"), it.optString("end_at"), it.optInt("duration_minutes"),
                it.optString("status"), it.optString("notes"), it.optString("project_name"), it.optString("client_name"),
                it.optInt("task_id"), it.optInt("customer_id"), it.optBoolean("running"), it.optBoolean("can_submit"),
                it.optBoolean("can_continue"), it.optBoolean("can_edit"), it.optBoolean("can_delete"),
            )
        }
    }
    // Computed after clockInEpoch is set, so it reflects this status and not the previous one.
    elapsed.value = elapsedText(clockInEpoch.longValue)
    // The pending count comes from the stored queue, not from the status.
    pendingSync.intValue = OfflineStore.count(prefs)
}

/** Applies a status from the hub: the clock, the lists and the totals; keeps a copy for offline use. */
fun applyStatus(
    prefs: SharedPreferences,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    latestVersionCode: MutableIntState,
    latestVersionName: MutableState<String>,
    apkUrl: MutableState<String>,
    liveName: MutableState<String>,
    localName: MutableState<String>,
    localTesting: MutableState<Boolean>,
    isSuperAdmin: MutableState<Boolean>,
    liveUrlStored: MutableState<String>,
    localUrlStored: MutableState<String>,
    selectedServer: MutableState<String>,
    serverName: MutableState<String>,
    masterName: MutableState<String>,
    masterUrl: MutableState<String>,
    masterLocalName: MutableState<String>,
    masterLocalUrl: MutableState<String>,
    masterLocalTesting: MutableState<Boolean>,
    clockedIn: MutableState<Boolean>,
    projects: MutableState<List<NamedItem>>,
    clients: MutableState<List<NamedItem>>,
    selectedProjectId: MutableIntState,
    selectedClientId: MutableIntState,
    entries: MutableState<List<TimeEntry>>,
    todayMinutes: MutableIntState,
    weekMinutes: MutableIntState,
    weekDays: MutableState<List<WeekDay>>,
    notes: MutableState<String>,
    clockInEpoch: MutableLongState,
    elapsed: MutableState<String>,
    pendingSync: MutableIntState,
    data: JSONObject,
    saveSession: Boolean,
) {
    // Update and server details are applied on every status, whatever saveSession says.
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin,
        liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName,
        masterLocalUrl, masterLocalTesting, data,
    )
    // performClock and flushQueue both pass false here, so only other callers refresh the stored
    // names.
    if (saveSession) {
        // The status names the person and the company again: keep what the screens show in step.
        data.optJSONObject("user")?.let { userName.value = it.optString("name", userName.value) }
        data.optJSONObject("company")?.let {
            companyName.value = it.optString("name", companyName.value)
            companyLogoUrl.value = it.optString("logo_url", companyLogoUrl.value)
        }
        // The kiosk flag is stored from the current state; the status itself does not change it.
        prefs.edit().putString("user_name", userName.value).putString("company_name", companyName.value)
            .putString("company_logo_url", companyLogoUrl.value).putBoolean("kiosk", isKiosk.value).apply()
    }
    // The status is cached before it is shown; applyQueuedOnly later reads this copy when the hub
    // can't be reached.
    OfflineStore.cacheStatus(prefs, data)
    showStatus(
        prefs, data, clockedIn, projects, clients, selectedProjectId, selectedClientId, entries, todayMinutes,
        weekMinutes, weekDays, notes, clockInEpoch, elapsed, pendingSync,
    )
    // Saved after showStatus so the stored run matches the hub. When the hub says clocked out, it
    // stores not running with a zero start, which replaces any shift kept on this phone.
    OfflineStore.saveRun(prefs, clockedIn.value, clockInEpoch.longValue, selectedProjectId.intValue, selectedClientId.intValue, notes.value)
}

/** Shows what this phone knows without the hub: the last status, the queued entries and the running shift. */
fun applyQueuedOnly(
    prefs: SharedPreferences,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    latestVersionCode: MutableIntState,
    latestVersionName: MutableState<String>,
    apkUrl: MutableState<String>,
    liveName: MutableState<String>,
    localName: MutableState<String>,
    localTesting: MutableState<Boolean>,
    isSuperAdmin: MutableState<Boolean>,
    liveUrlStored: MutableState<String>,
    localUrlStored: MutableState<String>,
    selectedServer: MutableState<String>,
    serverName: MutableState<String>,
    masterName: MutableState<String>,
    masterUrl: MutableState<String>,
    masterLocalName: MutableState<String>,
    masterLocalUrl: MutableState<String>,
    masterLocalTesting: MutableState<Boolean>,
    clockedIn: MutableState<Boolean>,
    projects: MutableState<List<NamedItem>>,
    clients: MutableState<List<NamedItem>>,
    selectedProjectId: MutableIntState,
    selectedClientId: MutableIntState,
    entries: MutableState<List<TimeEntry>>,
    todayMinutes: MutableIntState,
    weekMinutes: MutableIntState,
    weekDays: MutableState<List<WeekDay>>,
    notes: MutableState<String>,
    clockInEpoch: MutableLongState,
    elapsed: MutableState<String>,
    pendingSync: MutableIntState,
) {
    // With no cached status, an empty object gives empty lists, zero totals and not clocked in,
    // except for entries still queued on this phone.
    val cached = OfflineStore.cachedStatus(prefs) ?: JSONObject()
    showStatus(
        prefs, cached, clockedIn, projects, clients, selectedProjectId, selectedClientId, entries, todayMinutes,
        weekMinutes, weekDays, notes, clockInEpoch, elapsed, pendingSync,
    )
    // The run saved on this phone overrides the clocked-in flag from the cached status; no saved
    // run counts as clocked out.
    val run = OfflineStore.loadRun(prefs)
    clockedIn.value = run?.running == true
    if (run != null && run.running) {
        clockInEpoch.longValue = run.startEpoch
        selectedProjectId.intValue = run.taskId; selectedClientId.intValue = run.customerId; notes.value = run.notes
        elapsed.value = elapsedText(run.startEpoch)
        // The shift the hub knows shows as its own entry; one started on this phone is added here.
        if (entries.value.none { it.running }) entries.value = listOf(OfflineStore.runningEntry(run, projects.value, clients.value)) + entries.value
    } else {
        // Clears the start and the timer that the cached status may have set for a shift the hub
        // still thought was running.
        clockInEpoch.longValue = 0L; elapsed.value = ""
        // Drops that shift's running entry, so a clock-out made on this phone no longer shows a
        // live row.
        entries.value = entries.value.filterNot { it.running }
    }
}

/**
 * Clock in or out. Without the hub (or while older changes still wait) the action is queued and the
 * shift is kept on this phone; a clock-out of a shift that never reached the hub becomes added time.
 */
suspend fun performClock(
    prefs: SharedPreferences,
    context: Context,
    api: ClockApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    selectedProjectId: MutableIntState,
    selectedClientId: MutableIntState,
    notes: MutableState<String>,
    entries: MutableState<List<TimeEntry>>,
    clockInEpoch: MutableLongState,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    latestVersionCode: MutableIntState,
    latestVersionName: MutableState<String>,
    apkUrl: MutableState<String>,
    liveName: MutableState<String>,
    localName: MutableState<String>,
    localTesting: MutableState<Boolean>,
    isSuperAdmin: MutableState<Boolean>,
    liveUrlStored: MutableState<String>,
    localUrlStored: MutableState<String>,
    selectedServer: MutableState<String>,
    serverName: MutableState<String>,
    masterName: MutableState<String>,
    masterUrl: MutableState<String>,
    masterLocalName: MutableState<String>,
    masterLocalUrl: MutableState<String>,
    masterLocalTesting: MutableState<Boolean>,
    clockedIn: MutableState<Boolean>,
    projects: MutableState<List<NamedItem>>,
    clients: MutableState<List<NamedItem>>,
    todayMinutes: MutableIntState,
    weekMinutes: MutableIntState,
    weekDays: MutableState<List<WeekDay>>,
    elapsed: MutableState<String>,
    pendingSync: MutableIntState,
    pendingToken: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    selectedWeekDay: MutableState<String>,
    showMasterSettings: MutableState<Boolean>,
    screen: MutableState<Screen>,
    flushing: MutableState<Boolean>,
    action: String,
    taskId: Int? = null,
    customerId: Int? = null,
    clockNotes: String? = null,
) {
    // Clears the previous error so a message left at the end is from this attempt only.
    loading.value = true; error.value = ""
    // Read once, so the queued start_at or end_at, the saved run and the reminder all share the
    // same moment.
    val now = System.currentTimeMillis()
    // The token is taken from prefs; a missing token is sent as an empty string.
    val fields = mutableMapOf<String, Any?>("token" to prefs.getString("token", "").orEmpty())
    // Only clock_in carries task, customer and notes; explicit arguments win over the screen's
    // current picks.
    if (action == "clock_in") {
        fields["task_id"] = taskId ?: selectedProjectId.intValue
        fields["customer_id"] = customerId ?: selectedClientId.intValue
        fields["notes"] = clockNotes ?: notes.value
    }
    // Coordinates are added only when a location is available; otherwise the action is sent
    // without them.
    LocationHelper.current(context)?.let { (lat, lng) -> fields["lat"] = lat; fields["lng"] = lng }
    // Queues when offline, and also when older items still wait, so this action never reaches the
    // hub ahead of earlier ones.
    val queueFirst = !OfflineStore.isOnline(context) || OfflineStore.count(prefs) > 0
    // A null result means the action was not sent at all.
    val result = if (queueFirst) null else api.post(fields + ("action" to action))
    // A network failure is handled like being offline: the action is kept on this phone rather
    // than lost.
    if (result == null || (!result.success && isNetworkError(result.message))) {
        if (action == "clock_in") {
            // The phone's own clock-in time goes with the queued item as start_at, because the hub
            // receives it later.
            OfflineStore.enqueue(prefs, "clock_in", fields + ("start_at" to OfflineStore.formatDateTime(now)))
            // The casts hold because task_id and customer_id were set to Ints in the clock_in
            // branch above.
            OfflineStore.saveRun(prefs, true, now, fields["task_id"] as Int, fields["customer_id"] as Int, fields["notes"].toString())
            HubAlerts.scheduleClockReminder(context, now)
        } else {
            // When the clock-in is still in the queue, it is turned into added time and nothing
            // more is queued. Otherwise the clock-out is queued with its end_at.
            if (!OfflineStore.convertClockInToAddTime(prefs, now)) {
                OfflineStore.enqueue(prefs, action, fields + ("end_at" to OfflineStore.formatDateTime(now)))
            }
            // The local run and the reminder are cleared whichever way the clock-out was stored.
            OfflineStore.clearRun(prefs)
            HubAlerts.cancelClockReminder(context)
        }
        // Rebuilds the screen from the cached status plus the queue and the local run, since no
        // fresh status exists.
        applyQueuedOnly(
            prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl,
            liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName,
            masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients,
            selectedProjectId, selectedClientId, entries, todayMinutes, weekMinutes, weekDays, notes, clockInEpoch,
            elapsed, pendingSync,
        )
        // Cleared before the flush, so the drain that follows runs without the action still shown
        // as loading.
        loading.value = false
        // Only when sending was skipped because items were waiting and the phone is online; after
        // a network error nothing is flushed here.
        if (result == null && OfflineStore.isOnline(context)) {
            // Older changes wait: send them in order, this one last.
            flushQueue(
                prefs, context, api, flushing, pendingSync, error, loading, latestVersionCode, latestVersionName, apkUrl,
                liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName,
                masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, pendingToken, otp, password,
                clockedIn, elapsed, companyName, companyLogoUrl, projects, clients, entries, todayMinutes, weekMinutes,
                weekDays, selectedWeekDay, notes, selectedProjectId, selectedClientId, showMasterSettings, isKiosk, screen,
                userName, clockInEpoch,
            )
        }
        // The offline notice stays only while something still waits. After a flush that empties
        // the queue, no notice is shown.
        if (OfflineStore.count(prefs) > 0) error.value = offlineSavedMessage()
        return
    }
    loading.value = false
    // The hub refused the action, so nothing is queued or applied and its message is shown.
    if (!result.success) {
        error.value = result.message
        // An invalid session wipes the stored session and sends the person back to the login
        // screen.
        if (isSessionInvalid(result.message)) {
            clearSession(
                prefs, context, pendingToken, otp, password, clockedIn, elapsed, companyName, companyLogoUrl, projects,
                clients, entries, todayMinutes, weekMinutes, weekDays, selectedWeekDay, pendingSync, notes,
                selectedProjectId, selectedClientId, isSuperAdmin, showMasterSettings, isKiosk,
            )
            screen.value = Screen.Login
        }
        return
    }
    // The response carries the new status, so the screen follows the hub right away without
    // another request.
    applyStatus(
        prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl,
        liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName,
        masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients,
        selectedProjectId, selectedClientId, entries, todayMinutes, weekMinutes, weekDays, notes, clockInEpoch,
        elapsed, pendingSync, result.data, saveSession = false,
    )
    // The reminder follows the hub's state and is scheduled from the start time the hub reports.
    if (clockedIn.value) HubAlerts.scheduleClockReminder(context, clockInEpoch.longValue) else HubAlerts.cancelClockReminder(context)
}

/**
 * Sends the queued changes in order. It stops at the first that the network refuses (the rest wait);
 * one the hub refuses is dropped with its message shown. Afterwards the status is fetched again.
 */
suspend fun flushQueue(
    preferences: SharedPreferences,
    context: Context,
    api: ClockApi,
    flushing: MutableState<Boolean>,
    pendingSync: MutableIntState,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    latestVersionCode: MutableIntState,
    latestVersionName: MutableState<String>,
    apkUrl: MutableState<String>,
    liveName: MutableState<String>,
    localName: MutableState<String>,
    localTesting: MutableState<Boolean>,
    isSuperAdmin: MutableState<Boolean>,
    liveUrlStored: MutableState<String>,
    localUrlStored: MutableState<String>,
    selectedServer: MutableState<String>,
    serverName: MutableState<String>,
    masterName: MutableState<String>,
    masterUrl: MutableState<String>,
    masterLocalName: MutableState<String>,
    masterLocalUrl: MutableState<String>,
    masterLocalTesting: MutableState<Boolean>,
    pendingToken: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    clockedIn: MutableState<Boolean>,
    elapsed: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    projects: MutableState<List<NamedItem>>,
    clients: MutableState<List<NamedItem>>,
    entries: MutableState<List<TimeEntry>>,
    todayMinutes: MutableIntState,
    weekMinutes: MutableIntState,
    weekDays: MutableState<List<WeekDay>>,
    selectedWeekDay: MutableState<String>,
    notes: MutableState<String>,
    selectedProjectId: MutableIntState,
    selectedClientId: MutableIntState,
    showMasterSettings: MutableState<Boolean>,
    isKiosk: MutableState<Boolean>,
    screen: MutableState<Screen>,
    userName: MutableState<String>,
    clockInEpoch: MutableLongState,
) {
    // Only one drain runs at a time; a second call while flushing returns at once.
    if (flushing.value) return
    flushing.value = true
    // The token is read once, so every queued item is sent with the session current at the start
    // of the drain.
    val token = preferences.getString("token", "").orEmpty()
    try {
        while (true) {
            // Always takes the oldest item; the loop ends when the queue is empty.
            val item = OfflineStore.items(preferences).firstOrNull() ?: break
            // The right-hand map wins, so the current token and the stored action replace any
            // token kept in the item's fields.
            val result = api.post(OfflineStore.fieldsMap(item) + mapOf("action" to item.optString("action"), "token" to token))
            // The item stays first in the queue, so the next flush retries it before anything
            // newer.
            if (!result.success && isNetworkError(result.message)) break
            // An invalid session ends the drain without dropping the item; the finally block still
            // resets the flag.
            if (!result.success && isSessionInvalid(result.message)) {
                error.value = result.message
                clearSession(
                    preferences, context, pendingToken, otp, password, clockedIn, elapsed, companyName, companyLogoUrl,
                    projects, clients, entries, todayMinutes, weekMinutes, weekDays, selectedWeekDay, pendingSync, notes,
                    selectedProjectId, selectedClientId, isSuperAdmin, showMasterSettings, isKiosk,
                )
                screen.value = Screen.Login
                return
            }
            // Any other refusal shows the hub's message and drops the item, so one bad item can't
            // block the rest of the queue.
            if (!result.success) error.value = result.message
            OfflineStore.dropFirst(preferences)
        }
        // When a network break stopped the loop, items remain and no status is fetched.
        pendingSync.intValue = OfflineStore.count(preferences)
        if (pendingSync.intValue > 0) return
        // A failed status request leaves the screen as it was built from the queue.
        val status = api.post(mapOf("action" to "status", "token" to token))
        if (!status.success) return
        // Clears only the offline notice, so a refusal message set in the loop above stays on
        // screen.
        if (error.value == offlineSavedMessage()) error.value = ""
        applyStatus(
            preferences, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl,
            liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName,
            masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, clockedIn, projects, clients,
            selectedProjectId, selectedClientId, entries, todayMinutes, weekMinutes, weekDays, notes, clockInEpoch,
            elapsed, pendingSync, status.data, saveSession = false,
        )
    } finally {
        // Runs on every return as well as on exceptions, so later flushes are never locked out.
        flushing.value = false
    }
}
