/*
 * Sends a one-time code and its pending token to the server, then updates app state from the
 * reply. The update and server details are applied whether or not the code was accepted. After a
 * success the session is saved and the screen switches to the kiosk or clock view.
 */
package obtaria.com.clock.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun verifyOtp(
    api: ClockApi,
    token: String,
    prefs: SharedPreferences,
    otp: MutableState<String>,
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
    error: MutableState<String>,
    email: MutableState<String>,
    pendingToken: MutableState<String>,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    screen: MutableState<Screen>,
    clockReady: MutableState<Boolean>
) {
    val result = api.post(mapOf("action" to "verify_otp", "pending_token" to token, "code" to otp.value))
    // Cleared before the success check, so the loading indicator also stops on a rejected code.
    loading.value = false
    applyUpdateInfo(prefs, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, result.data)
    // On rejection the stored pending_otp_token is left as it is, so another code can be tried
    // against the same token.
    if (!result.success) {
        error.value = result.message
        return
    }
    // The trimmed email is kept as last_email, and the stored pending token is removed now that it
    // has been used.
    prefs.edit().putString("last_email", email.value.trim()).remove("pending_otp_token").apply()
    pendingToken.value = ""
    saveSession(prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting, result.data)
    // A reply without a kiosk field counts as false and leads to the clock screen, with clockReady
    // reset first.
    if (result.data.optBoolean("kiosk", false)) {
        screen.value = Screen.Kiosk
    } else {
        clockReady.value = false
        screen.value = Screen.Clock
    }
}
