/*
 * Sends a forgot-password request for the trimmed email and, on success, moves the UI to the reset
 * screen with the reset-code and password fields emptied. The caller passes in Compose state
 * holders, and the function writes its results straight into them. After the response returns, it
 * clears the loading flag and passes the response data to applyUpdateInfo on both success and
 * failure. It then sets either a hint message or an error message.
 */
package obtaria.com.clock.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun forgotPasswordRequest(
    api: ClockApi,
    email: MutableState<String>,
    loading: MutableState<Boolean>,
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
    error: MutableState<String>,
    forgotHint: MutableState<String>,
    resetCode: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    screen: MutableState<Screen>
) {
    val res = api.post(mapOf("action" to "forgot_password", "email" to email.value.trim()))
    // Cleared before branching, so both the success and failure paths end with loading off.
    loading.value = false
    // Runs before the success check, so the version and server data in res.data is applied even
    // when the request failed.
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName, apkUrl,
        liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer,
        serverName, masterName, masterUrl,
        masterLocalName, masterLocalUrl, masterLocalTesting, res.data
    )
    if (res.success) {
        // A blank server message falls back to the default text; for example, a message of ""
        // yields "Check your email for a 6-digit code."
        forgotHint.value = res.message.ifBlank { "Check your email for a 6-digit code." }
        // When the server returns the one-time code directly, show it instead of the hint.
        val debugOtp = res.data.optString("debug_otp")
        if (debugOtp.isNotBlank()) forgotHint.value = "Debug code: $debugOtp"
        // Empties the inputs so the reset screen does not show values left over from an earlier
        // attempt.
        resetCode.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        screen.value = Screen.Reset
    } else {
        // serverName.value is read after applyUpdateInfo, so the error uses whatever name that
        // call left in place.
        error.value = networkErrorMessage(res.message, serverName.value)
    }
}
