/*
 * Submits the email, the reset code and both new-password entries in one reset_password request,
 * and returns the UI to the login screen on success. Like the forgot-password flow, it clears the
 * loading flag and passes the response data to applyUpdateInfo before looking at the result. On
 * success it empties every password-related field, including the login password, and shows a
 * toast. On failure it writes an error message.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordRequest(
    api: ClockApi,
    context: Context,
    email: MutableState<String>,
    resetCode: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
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
    password: MutableState<String>,
    screen: MutableState<Screen>
) {
    // Only the email is trimmed; the code and both passwords are sent exactly as entered. This
    // function does not compare new and confirm passwords, so any mismatch check must come from
    // the response.
    val res = api.post(
        mapOf(
            "action" to "reset_password",
            "email" to email.value.trim(),
            "code" to resetCode.value,
            "new_password" to newPassword.value,
            "confirm_password" to confirmPassword.value
        )
    )
    loading.value = false
    // Called regardless of the outcome, so update and server details from res.data are applied
    // even on a failed reset.
    applyUpdateInfo(
        prefs, latestVersionCode, latestVersionName, apkUrl,
        liveName, localName, localTesting, isSuperAdmin, liveUrlStored, localUrlStored, selectedServer,
        serverName, masterName, masterUrl,
        masterLocalName, masterLocalUrl, masterLocalTesting, res.data
    )
    if (res.success) {
        // Clearing the login password as well means the login screen does not open with an old
        // password still filled in.
        password.value = ""
        resetCode.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        // A blank server message falls back to "Password updated. Sign in." The toast is shown
        // before the screen switch.
        Toast.makeText(context, res.message.ifBlank { "Password updated. Sign in." }, Toast.LENGTH_LONG).show()
        screen.value = Screen.Login
    } else {
        // Built from the server message and the server name as it stands after applyUpdateInfo.
        error.value = networkErrorMessage(res.message, serverName.value)
    }
}
