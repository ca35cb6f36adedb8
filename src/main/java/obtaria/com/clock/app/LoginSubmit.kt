/*
 * Posts a login request through ClockApi and writes the reply into the Compose state holders the
 * caller passes in, so the caller's screens react to these writes. Control splits three ways on
 * the reply. A failed request sets an error. A reply flagged needs_otp keeps a pending token and
 * shows the OTP screen. Any other success goes to saveSession and opens Kiosk or Clock.
 */
package obtaria.com.clock.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Sign in with the entered credentials, then route to the OTP screen when a
 * second factor is required, otherwise save the session and open the kiosk
 * or clock screen.
 */
suspend fun loginSubmit(
    api: ClockApi,
    prefs: SharedPreferences,
    email: MutableState<String>,
    password: MutableState<String>,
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
    apiUrl: MutableState<String>,
    pendingToken: MutableState<String>,
    otpHint: MutableState<String>,
    screen: MutableState<Screen>,
    isKiosk: MutableState<Boolean>,
    userName: MutableState<String>,
    companyName: MutableState<String>,
    companyLogoUrl: MutableState<String>,
    clockReady: MutableState<Boolean>,
) {
    // Only the email is trimmed; the password is sent exactly as typed.
    val r = api.post(
        mapOf(
            "action" to "login",
            "email" to email.value.trim(),
            "password" to password.value,
        )
    )
    // Cleared before any branch, so loading ends on failure, OTP and success alike.
    loading.value = false
    // Runs before the success check, so the update and server details in r.data are applied even
    // when the login itself fails.
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName, apkUrl,
        liveName, localName, localTesting, isSuperAdmin,
        liveUrlStored, localUrlStored, selectedServer, serverName,
        masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting,
        r.data
    )
    // Returning here leaves the saved email, API URL and current screen unchanged.
    if (!r.success) { error.value = networkErrorMessage(r.message, serverName.value); return }
    // Reached on both the OTP and the direct path, so the email and API URL are remembered as soon
    // as the server accepts the login.
    prefs.edit()
        .putString("last_email", email.value.trim())
        .putString("api_url", apiUrl.value.trim())
        .apply()
    if (r.data.optBoolean("needs_otp", false)) {
        // The token is kept in prefs as well as in this state holder.
        pendingToken.value = r.data.optString("pending_token")
        prefs.edit().putString("pending_otp_token", pendingToken.value)
            .apply()
        otpHint.value = r.message.ifBlank {
            "Enter the 6-digit code we emailed you. An authenticator app code also works."
        }
        // A non-blank debug_otp replaces whichever hint was set just above.
        r.data.optString("debug_otp").let { if (it.isNotBlank()) otpHint.value = "Debug code: $it" }
        screen.value = Screen.Otp
    } else {
        saveSession(
            prefs, isKiosk, userName, companyName, companyLogoUrl, latestVersionCode, latestVersionName, apkUrl,
            liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored,
            selectedServer, serverName, masterName, masterUrl, masterLocalName, masterLocalUrl, masterLocalTesting,
            r.data
        )
        // kiosk defaults to false when absent, so a reply without it opens Clock. clockReady is
        // set to false before switching to Clock.
        if (r.data.optBoolean("kiosk", false)) screen.value = Screen.Kiosk
        else { clockReady.value = false; screen.value = Screen.Clock }
    }
}
