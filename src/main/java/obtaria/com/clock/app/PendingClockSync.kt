/*
 * Replays a queued clock action by passing its stored action, task, customer and notes to
 * performClock, along with every state holder that performClock reads or updates.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/**
 * Apart from pending, every parameter is forwarded unchanged. So any state holder that is added
 * to, removed from or reordered in performClock's signature must be changed here as well, or the
 * positional call below will no longer line up. Nothing from performClock is returned to the
 * caller, and any exception it throws is not caught here.
 */
internal suspend fun pendingClockSync(
    pending: PendingClock,
    prefs: SharedPreferences,
    context: Context,
    api: ClockApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    selectedProjectId: androidx.compose.runtime.MutableIntState,
    selectedClientId: androidx.compose.runtime.MutableIntState,
    notes: MutableState<String>,
    entries: MutableState<List<TimeEntry>>,
    clockInEpoch: androidx.compose.runtime.MutableLongState,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    latestVersionCode: androidx.compose.runtime.MutableIntState,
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
    todayMinutes: androidx.compose.runtime.MutableIntState,
    weekMinutes: androidx.compose.runtime.MutableIntState,
    weekDays: MutableState<List<WeekDay>>,
    elapsed: MutableState<String>,
    pendingSync: androidx.compose.runtime.MutableIntState,
    pendingToken: MutableState<String>,
    otp: MutableState<String>,
    password: MutableState<String>,
    selectedWeekDay: MutableState<String>,
    showMasterSettings: MutableState<Boolean>,
    screen: MutableState<Screen>,
    flushing: MutableState<Boolean>
) {
    // The state holders go by position, so their order must match performClock's parameters
    // exactly. Only the four clock details are named arguments. They all come from pending, so
    // clockNotes is pending.notes rather than the notes state. Likewise, taskId and customerId
    // come from the queued entry, while selectedProjectId and selectedClientId are passed along
    // separately.
    performClock(
        prefs, context, api, loading, error,
        selectedProjectId, selectedClientId, notes,
        entries, clockInEpoch, isKiosk,
        userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl,
        liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored,
        selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting,
        clockedIn, projects, clients, todayMinutes, weekMinutes, weekDays,
        elapsed, pendingSync, pendingToken, otp, password, selectedWeekDay,
        showMasterSettings, screen, flushing,
        action = pending.action, taskId = pending.taskId, customerId = pending.customerId, clockNotes = pending.notes,
    )
}
