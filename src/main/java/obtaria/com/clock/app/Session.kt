/*
 * Keeps the sign-in session and hub settings in two places at once: SharedPreferences and the
 * Compose state holders the caller passes in. saveSession stores the token, user and company
 * fields, then copies the user's admin flag into the reply and hands it on to applyUpdateInfo.
 * applyUpdateInfo updates only the field groups present in the reply and then recomputes
 * serverName through chosenServerName and usesLocalServer. clearSession removes the session keys,
 * empties the offline store, stops background alerts and resets the screen state. The set helpers
 * each assign one value to one holder.
 */
package obtaria.com.clock.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Takes the update and server fields that the hub sends with its replies, keeps them in prefs and
 * in the screen state. Fields the reply leaves out keep their values.
 */
fun applyUpdateInfo(
    prefs: SharedPreferences,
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
    data: JSONObject,
) {
    // One editor gathers every group below and is written once by apply at the end, which saves
    // asynchronously.
    val edit = prefs.edit()
    // The presence of latest_version_code decides the whole group; a missing version name or
    // apk_url in that reply is read as "" and stored.
    if (data.has("latest_version_code")) {
        latestVersionCode.intValue = data.optInt("latest_version_code")
        latestVersionName.value = data.optString("latest_version_name")
        apkUrl.value = data.optString("apk_url")
        edit.putInt("latest_version_code", latestVersionCode.intValue)
            .putString("latest_version_name", latestVersionName.value).putString("apk_url", apkUrl.value)
    }
    // live_url gates the server group, so a reply with it overwrites every server field;
    // selected_server falls back to "live".
    if (data.has("live_url")) {
        liveName.value = data.optString("live_name"); liveUrlStored.value = data.optString("live_url")
        localName.value = data.optString("local_name"); localUrlStored.value = data.optString("local_url")
        localTesting.value = data.optBoolean("local_testing")
        selectedServer.value = data.optString("selected_server", "live")
        // The master fields always receive the same live and local values just read.
        masterName.value = liveName.value; masterUrl.value = liveUrlStored.value
        masterLocalName.value = localName.value; masterLocalUrl.value = localUrlStored.value
        masterLocalTesting.value = localTesting.value
        edit.putString("live_name", liveName.value).putString("live_url", liveUrlStored.value)
            .putString("local_name", localName.value).putString("local_url", localUrlStored.value)
            .putBoolean("local_testing", localTesting.value).putString("selected_server", selectedServer.value)
    }
    if (data.has("is_super_admin")) {
        isSuperAdmin.value = data.optBoolean("is_super_admin")
        edit.putBoolean("is_super_admin", isSuperAdmin.value)
    }
    edit.apply()
    // Runs even when the reply had none of the groups, using the current state; a blank chosen
    // name becomes "the server".
    serverName.value = chosenServerName(localTesting.value, selectedServer.value, localUrlStored.value, localName.value, liveName.value)
}

/** The name of the server the app talks to, for messages. */
fun chosenServerName(localTesting: Boolean, selectedServer: String, localUrl: String, localName: String, liveName: String): String =
    (if (usesLocalServer(localTesting, selectedServer, localUrl)) localName else liveName).ifBlank { "the server" }

/** With local testing on, the hub names the server to use; the local one needs an address. */
fun usesLocalServer(localTesting: Boolean, selectedServer: String, localUrl: String): Boolean =
    localTesting && selectedServer == "local" && localUrl.isNotBlank()

/** Stores the session that a sign-in returned: the token and what the screens read back. */
fun saveSession(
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
    data: JSONObject,
) {
    // A missing user or company object becomes empty, so its names read as "".
    val user = data.optJSONObject("user") ?: JSONObject()
    val company = data.optJSONObject("company") ?: JSONObject()
    isKiosk.value = data.optBoolean("kiosk", false)
    userName.value = user.optString("name")
    companyName.value = company.optString("name")
    companyLogoUrl.value = company.optString("logo_url")
    prefs.edit()
        .putString("token", data.optString("token"))
        .putBoolean("kiosk", isKiosk.value)
        .putString("user_name", userName.value)
        .putString("company_name", companyName.value)
        .putString("company_logo_url", companyLogoUrl.value)
        .apply()
    // Lifts the user's admin flag to the top level of data, which changes the caller's object, so
    // that applyUpdateInfo's is_super_admin check sees it.
    if (user.has("is_super_admin")) data.put("is_super_admin", user.optBoolean("is_super_admin"))
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin,
        liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName,
        masterLocalUrl, masterLocalTesting, data,
    )
}

/**
 * Each helper only assigns the value to the given holder, with no saving to prefs.
 */
fun <T> setError(state: MutableState<T>, value: T) { state.value = value }
fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setScreen(state: MutableState<Screen>, value: Screen) { state.value = value }
fun setPendingSync(state: MutableIntState, value: Int) { state.intValue = value }

/** Forgets the session: the token, the pending code, the offline queue and what the clock showed. */
fun clearSession(
    prefs: SharedPreferences,
    context: android.content.Context,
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
    pendingSync: MutableIntState,
    notes: MutableState<String>,
    selectedProjectId: MutableIntState,
    selectedClientId: MutableIntState,
    isSuperAdmin: MutableState<Boolean>,
    showMasterSettings: MutableState<Boolean>,
    isKiosk: MutableState<Boolean>,
) {
    // Only these session keys go; the version and server keys written by applyUpdateInfo stay
    // after sign-out.
    prefs.edit().remove("token").remove("pending_otp_token").remove("kiosk").remove("user_name")
        .remove("company_name").remove("company_logo_url").remove("is_super_admin").remove("clock_alert_for").apply()
    // Clears the offline queue so nothing from this session is sent later.
    OfflineStore.clearAll(prefs)
    HubAlerts.stopBackground(context)
    // Resets every screen value to empty, zero or false, matching a signed-out start.
    pendingToken.value = ""; otp.value = ""; password.value = ""
    clockedIn.value = false; elapsed.value = ""; companyName.value = ""; companyLogoUrl.value = ""
    projects.value = emptyList(); clients.value = emptyList(); entries.value = emptyList()
    todayMinutes.intValue = 0; weekMinutes.intValue = 0; weekDays.value = emptyList(); selectedWeekDay.value = ""
    pendingSync.intValue = 0; notes.value = ""; selectedProjectId.intValue = 0; selectedClientId.intValue = 0
    isSuperAdmin.value = false; showMasterSettings.value = false; isKiosk.value = false
}
