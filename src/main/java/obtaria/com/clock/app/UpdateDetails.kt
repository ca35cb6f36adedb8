/*
 * Saves edits to the project, client and notes of the running clock-in, either on the phone or on
 * the server. The code tries three paths in order. First, a clock-in that is still queued absorbs
 * the edits and only local state is refreshed. Second, when the device is offline, the update is
 * queued and the saved run is rewritten. Otherwise the update is posted: a network error queues
 * it, an invalid session clears the session and returns to login, and success applies the server's
 * status. Every path passes false to setLoading before it ends.
 */
package obtaria.com.clock.app

import android.content.Context
import android.widget.Toast

/**
 * Takes every piece of screen state as a Compose state holder so each path can write back what the
 * UI shows. The project, client, notes and clock-in time are read from these holders when the call
 * runs.
 */
internal suspend fun updateDetails(
    token: String,
    prefs: android.content.SharedPreferences,
    context: Context,
    api: ClockApi,
    selectedProjectId: androidx.compose.runtime.MutableIntState,
    selectedClientId: androidx.compose.runtime.MutableIntState,
    notes: androidx.compose.runtime.MutableState<String>,
    clockInEpoch: androidx.compose.runtime.MutableLongState,
    isKiosk: androidx.compose.runtime.MutableState<Boolean>,
    userName: androidx.compose.runtime.MutableState<String>,
    companyName: androidx.compose.runtime.MutableState<String>,
    companyLogoUrl: androidx.compose.runtime.MutableState<String>,
    latestVersionCode: androidx.compose.runtime.MutableIntState,
    latestVersionName: androidx.compose.runtime.MutableState<String>,
    apkUrl: androidx.compose.runtime.MutableState<String>,
    liveName: androidx.compose.runtime.MutableState<String>,
    localName: androidx.compose.runtime.MutableState<String>,
    localTesting: androidx.compose.runtime.MutableState<Boolean>,
    isSuperAdmin: androidx.compose.runtime.MutableState<Boolean>,
    liveUrlStored: androidx.compose.runtime.MutableState<String>,
    localUrlStored: androidx.compose.runtime.MutableState<String>,
    selectedServer: androidx.compose.runtime.MutableState<String>,
    serverName: androidx.compose.runtime.MutableState<String>,
    masterName: androidx.compose.runtime.MutableState<String>,
    masterUrl: androidx.compose.runtime.MutableState<String>,
    masterLocalName: androidx.compose.runtime.MutableState<String>,
    masterLocalUrl: androidx.compose.runtime.MutableState<String>,
    masterLocalTesting: androidx.compose.runtime.MutableState<Boolean>,
    clockedIn: androidx.compose.runtime.MutableState<Boolean>,
    projects: androidx.compose.runtime.MutableState<List<NamedItem>>,
    clients: androidx.compose.runtime.MutableState<List<NamedItem>>,
    entries: androidx.compose.runtime.MutableState<List<TimeEntry>>,
    todayMinutes: androidx.compose.runtime.MutableIntState,
    weekMinutes: androidx.compose.runtime.MutableIntState,
    weekDays: androidx.compose.runtime.MutableState<List<WeekDay>>,
    elapsed: androidx.compose.runtime.MutableState<String>,
    pendingSync: androidx.compose.runtime.MutableIntState,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String>,
    pendingToken: androidx.compose.runtime.MutableState<String>,
    otp: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    selectedWeekDay: androidx.compose.runtime.MutableState<String>,
    showMasterSettings: androidx.compose.runtime.MutableState<Boolean>,
    screen: androidx.compose.runtime.MutableState<Screen>
) {
    // The payload is built once, before any branch, so the queue on either offline path and the
    // server request all receive the same map. task_id holds the selected project and customer_id
    // holds the selected client.
    val payload = mapOf(
        "action" to "update_details",
        "token" to token,
        "task_id" to readSelectedProjectId(selectedProjectId),
        "customer_id" to readSelectedClientId(selectedClientId),
        "notes" to readNotes(notes)
    )
    // A clock-in still waiting to sync takes the new details directly, no request needed
    if (OfflineStore.updatePendingClockIn(prefs, readSelectedProjectId(selectedProjectId), readSelectedClientId(selectedClientId), readNotes(notes))) {
        // Keeps the stored run in step with the edited details. running is always written as
        // true here, and the clock-in time is left unchanged.
        OfflineStore.saveRun(
            prefs = prefs,
            running = true,
            startEpoch = readClockInEpoch(clockInEpoch),
            taskId = readSelectedProjectId(selectedProjectId),
            customerId = readSelectedClientId(selectedClientId),
            notes = readNotes(notes)
        )
        // There is no server response on this path, so the screen is refreshed from stored state
        // alone, unlike the applyStatus call at the end.
        applyQueuedOnly(
            prefs, isKiosk, userName,
            companyName, companyLogoUrl,
            latestVersionCode, latestVersionName, apkUrl,
            liveName, localName, localTesting, isSuperAdmin,
            liveUrlStored, localUrlStored, selectedServer, serverName,
            masterName, masterUrl, masterLocalName, masterLocalUrl,
            masterLocalTesting, clockedIn, projects, clients,
            selectedProjectId, selectedClientId, entries, todayMinutes,
            weekMinutes, weekDays, notes, clockInEpoch,
            elapsed, pendingSync
        )
        setLoading(loading, false)
        Toast.makeText(context, "Details saved on this phone", Toast.LENGTH_SHORT).show()
        return
    }
    // Here no queued clock-in took the edits and the device is offline. The update is queued as
    // its own action, and the saved run is rewritten so local state already shows the new details
    // before the queue syncs.
    if (!OfflineStore.isOnline(context)) {
        OfflineStore.enqueue(prefs, "update_details", payload)
        OfflineStore.saveRun(
            prefs = prefs,
            running = true,
            startEpoch = readClockInEpoch(clockInEpoch),
            taskId = readSelectedProjectId(selectedProjectId),
            customerId = readSelectedClientId(selectedClientId),
            notes = readNotes(notes)
        )
        // The pending count is read back from the store after enqueueing, so the badge counts this
        // new entry as well.
        setPendingSync(pendingSync, OfflineStore.count(prefs))
        setLoading(loading, false)
        setError(error, offlineSavedMessage())
        Toast.makeText(context, "Details saved on this phone", Toast.LENGTH_SHORT).show()
        return
    }
    // Reached only when the device reported itself online, which does not guarantee that the
    // server can be reached.
    val result = api.post(payload)
    setLoading(loading, false)
    // This runs before success is checked, so version and server fields in result.data are applied
    // even from a failed response.
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName,
        apkUrl, liveName, localName,
        localTesting, isSuperAdmin, liveUrlStored,
        localUrlStored, selectedServer, serverName,
        masterName, masterUrl, masterLocalName,
        masterLocalUrl, masterLocalTesting, result.data
    )
    if (!result.success) {
        // Server unreachable: queue the change for a later sync
        if (isNetworkError(result.message)) {
            OfflineStore.enqueue(prefs, "update_details", payload)
            setPendingSync(pendingSync, OfflineStore.count(prefs))
            setError(error, offlineSavedMessage())
        } else {
            setError(error, result.message)
            // Only an invalid session logs the user out. Any other error stays on the current
            // screen with the server's message shown.
            if (isSessionInvalid(result.message)) {
                clearSession(
                    prefs, context, pendingToken, otp,
                    password, clockedIn, elapsed, companyName,
                    companyLogoUrl, projects, clients, entries,
                    todayMinutes, weekMinutes, weekDays, selectedWeekDay,
                    pendingSync, notes, selectedProjectId,
                    selectedClientId, isSuperAdmin, showMasterSettings, isKiosk
                )
                setScreen(screen, Screen.Login)
            }
        }
        return
    }
    // On success the server's status replaces the local projects, clients, entries and totals.
    // saveSession is passed as false on this call.
    applyStatus(
        prefs, isKiosk,
        userName, companyName, companyLogoUrl, latestVersionCode,
        latestVersionName, apkUrl, liveName, localName,
        localTesting, isSuperAdmin, liveUrlStored,
        localUrlStored, selectedServer, serverName,
        masterName, masterUrl, masterLocalName, masterLocalUrl,
        masterLocalTesting, clockedIn, projects, clients,
        selectedProjectId, selectedClientId, entries, todayMinutes,
        weekMinutes, weekDays, notes, clockInEpoch,
        elapsed, pendingSync, result.data, saveSession = false
    )
    // This wording differs from "Details saved on this phone", so the user can tell whether the
    // server received the change.
    Toast.makeText(context, "Details saved", Toast.LENGTH_SHORT).show()
}
