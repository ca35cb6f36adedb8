/*
 * Exposes a suspend entry point that passes the caller's preferences, context, API client and
 * every Compose state holder it receives, unchanged, to flushQueue, and returns when that call
 * finishes. Because the holders are MutableState objects rather than values, anything flushQueue
 * writes to them is seen by every composable reading the same holders.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Being a suspend function, it can only be called from a coroutine, such as one started from a
 * composable's scope.
 */
suspend fun flushPendingSync(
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
    clockInEpoch: MutableLongState
) {
    // The arguments follow flushQueue's parameter order one for one; many neighbours share a type
    // (for example the String states), so swapping two would still compile but would feed data
    // into the wrong fields.
    flushQueue(preferences, context, api, flushing, pendingSync, error, loading, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, pendingToken, otp, password, clockedIn, elapsed, companyName, companyLogoUrl, projects, clients, entries, todayMinutes, weekMinutes, weekDays, selectedWeekDay, notes, selectedProjectId, selectedClientId, showMasterSettings, isKiosk, screen, userName, clockInEpoch)
}
