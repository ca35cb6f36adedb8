/*
 * Composes the app's top level. ClockApp builds one AppState from the hexa_clock preferences,
 * picks the hub address from it, and shows either the lock screen or the screen that
 * AppState.screen names. The sign-in screens all draw through SignInFrame and start each hub call
 * through begin, so a tap while a call is loading is ignored; the helpers they call receive the
 * individual states they may change. ServerSettings shows above the current screen for the super
 * admin, posts the server fields and then applies the returned data. Screens move by assigning
 * AppState.screen, and the token is read again from the preferences each time that screen changes.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.launch
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal

/** The texts of the screens below are the lambdas of this object. */
private val T = ComposableSingletonsMainActivity

/** The whole app: sign-in, then the clock with its sections, or the kiosk. */
@Composable
fun ClockApp(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("hexa_clock", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val defaultUrl = stringResource(R.string.api_url)
    // AppState is remembered without keys, so every screen below shares the one instance for as
    // long as ClockApp stays composed; defaultUrl only matters when no api_url is stored.
    val s = remember { AppState(prefs, defaultUrl) }
    // The stored local URL is used only when usesLocalServer accepts the testing flag, the chosen
    // server and that URL; otherwise calls go to apiUrl. A changed address gives a new ClockApi
    // through remember(baseUrl).
    val baseUrl = if (usesLocalServer(s.localTesting.value, s.selectedServer.value, s.localUrlStored.value)) s.localUrlStored.value else s.apiUrl.value
    val api = remember(baseUrl) { ClockApi(baseUrl) }
    // Keyed on the screen, so the token is read again after sign-in or sign-out changes the
    // screen; a blank token means no session.
    val token = remember(s.screen.value) { prefs.getString("token", "").orEmpty() }

    // Uses the token and api of this composition. The screen turns to Login only after sendLogout
    // and clearSession have returned, and the returned Job lets the lock screen wait for the whole
    // sign-out.
    fun logOut() = scope.launch {
        sendLogout(token, api)
        s.clearSession(context)
        s.screen.value = Screen.Login
    }

    // An alert's tap opens its section with its item.
    val tap = alertTap.value
    // Runs for each new intent put in alertTap. The extras choose the section, the kind and the id
    // of the item to open; a missing extra gives an empty string or 0. Setting alertTap back to
    // null makes the rerun with null return at once, so one tap is applied only once.
    LaunchedEffect(tap) {
        if (tap == null) return@LaunchedEffect
        s.section.value = tap.getStringExtra(HubAlerts.EXTRA_SCREEN).orEmpty()
        s.openKind.value = tap.getStringExtra(HubAlerts.EXTRA_KIND).orEmpty()
        s.openId.intValue = tap.getIntExtra(HubAlerts.EXTRA_ID, 0)
        alertTap.value = null
    }

    // A session that opens signed in waits for the phone's unlock when the phone has one.
    val locked = rememberSaveable { mutableStateOf(token.isNotBlank() && deviceUnlockAvailable(context)) }
    // Back in the foreground after leaving it, a signed-in app locks again; the phone's own unlock
    // prompt, which sends the app to the background, does not count as leaving.
    DisposableEffect(Unit) {
        // left records whether the last stop was a real departure. An ON_STOP that comes while
        // deviceUnlockInProgress is set leaves it false, so the ON_START after the unlock prompt
        // does not lock again.
        var left = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) left = !deviceUnlockInProgress
            // Locks only when the app truly left, a token is still stored (read from preferences
            // now, not the remembered token) and deviceUnlockAvailable reports an unlock on the
            // phone.
            if (event == Lifecycle.Event.ON_START && left && prefs.getString("token", "").orEmpty().isNotBlank() && deviceUnlockAvailable(context)) locked.value = true
        }
        // Watches the whole process's lifecycle rather than one activity's, so moving between the
        // app's own activities does not count as leaving; the observer is removed when ClockApp
        // leaves composition.
        val app = ProcessLifecycleOwner.get().lifecycle
        app.addObserver(observer)
        onDispose { app.removeObserver(observer) }
    }
    Column(modifier.fillMaxSize()) {
        // The update card needs both a version code above this build's and an APK link; with
        // latestVersionCode at its stored default of 0 it never shows. The button hands the link
        // to whatever app handles ACTION_VIEW.
        if (s.latestVersionCode.intValue > BuildConfig.VERSION_CODE && s.apkUrl.value.isNotBlank()) {
            Card(Modifier.fillMaxWidth().padding(12.dp), colors = CardDefaults.cardColors(containerColor = HexaNavy)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Version ${s.latestVersionName.value} is available", color = androidx.compose.ui.graphics.Color.White, modifier = Modifier.weight(1f))
                    Button(
                        { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.apkUrl.value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                        colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
                        content = T.downloadUpdateText,
                    )
                }
            }
        }
        // The settings card is placed above the current screen in the column rather than replacing
        // it, so the lock screen or signed-in screen stays below it.
        if (s.showMasterSettings.value) ServerSettings(s, api, token, prefs)
        // While locked, no other screen is composed. Unlocking just clears the flag; signing out
        // from the lock clears it only when logOut's Job completes, so the Login screen is what
        // appears next.
        if (locked.value) AppLockScreen(onUnlocked = { locked.value = false }, onSignOut = { logOut().invokeOnCompletion { locked.value = false } })
        else when (s.screen.value) {
            Screen.Login -> LoginScreen(s, api, prefs, context)
            Screen.Otp -> OtpScreen(s, api, prefs)
            Screen.Forgot -> ForgotScreen(s, api, prefs)
            Screen.Reset -> ResetScreen(s, api, prefs, context)
            Screen.Clock -> ClockScreen(s, api, token, prefs, context, onLogout = { logOut() })
            Screen.Kiosk -> KioskScreen(Modifier, api, token, s.companyName.value, onLogout = { logOut() })
        }
    }
}

/** Every value the screens share, restored from the hexa_clock preferences. */
class AppState(private val prefs: android.content.SharedPreferences, defaultUrl: String) {
    /**
     * A stored api_url wins; a blank one falls back to the URL from resources.
     */
    val apiUrl = mutableStateOf(prefs.getString("api_url", "").orEmpty().ifBlank { defaultUrl })
    val email = mutableStateOf(prefs.getString("last_email", "").orEmpty())
    /**
     * Password, codes and the error are never read from preferences, so they start empty on every
     * launch.
     */
    val password = mutableStateOf("")
    val loading = mutableStateOf(false)
    val error = mutableStateOf("")
    /**
     * A stored pending_otp_token means sign-in stopped at the code step; screen below uses it to
     * reopen the Otp screen.
     */
    val pendingToken = mutableStateOf(prefs.getString("pending_otp_token", "").orEmpty())
    val otp = mutableStateOf("")
    val otpHint = mutableStateOf("Enter the 6-digit code we emailed you. An authenticator app code also works.")
    val forgotHint = mutableStateOf("")
    val resetCode = mutableStateOf("")
    val newPassword = mutableStateOf("")
    val confirmPassword = mutableStateOf("")
    val isKiosk = mutableStateOf(prefs.getBoolean("kiosk", false))
    val userName = mutableStateOf(prefs.getString("user_name", "").orEmpty())
    val companyName = mutableStateOf(prefs.getString("company_name", "").orEmpty())
    val companyLogoUrl = mutableStateOf(prefs.getString("company_logo_url", "").orEmpty())
    val clockReady = mutableStateOf(false)
    /**
     * With no stored value this is 0, which keeps the update card hidden.
     */
    val latestVersionCode = mutableIntStateOf(prefs.getInt("latest_version_code", 0))
    val latestVersionName = mutableStateOf(prefs.getString("latest_version_name", "").orEmpty())
    val apkUrl = mutableStateOf(prefs.getString("apk_url", "").orEmpty())
    val liveName = mutableStateOf(prefs.getString("live_name", "").orEmpty())
    val localName = mutableStateOf(prefs.getString("local_name", "").orEmpty())
    val localTesting = mutableStateOf(prefs.getBoolean("local_testing", false))
    val isSuperAdmin = mutableStateOf(prefs.getBoolean("is_super_admin", false))
    val liveUrlStored = mutableStateOf(prefs.getString("live_url", "").orEmpty())
    val localUrlStored = mutableStateOf(prefs.getString("local_url", "").orEmpty())
    /**
     * With no stored choice the live server is the chosen one.
     */
    val selectedServer = mutableStateOf(prefs.getString("selected_server", "live").orEmpty())
    /**
     * Computed once from the restored values; it does not follow later changes of those states by
     * itself.
     */
    val serverName = mutableStateOf(chosenServerName(localTesting.value, selectedServer.value, localUrlStored.value, localName.value, liveName.value))
    /**
     * ServerSettings edits these master copies, not the stored live and local values, so typing
     * there changes nothing until the hub accepts a save.
     */
    val masterName = mutableStateOf(liveName.value)
    val masterUrl = mutableStateOf(liveUrlStored.value)
    val masterLocalName = mutableStateOf(localName.value)
    val masterLocalUrl = mutableStateOf(localUrlStored.value)
    val masterLocalTesting = mutableStateOf(localTesting.value)
    val showMasterSettings = mutableStateOf(false)
    val clockedIn = mutableStateOf(false)
    val projects = mutableStateOf<List<NamedItem>>(emptyList())
    val clients = mutableStateOf<List<NamedItem>>(emptyList())
    /**
     * 0 means no project or client chosen; Picker uses the same value for its none item.
     */
    val selectedProjectId = mutableIntStateOf(0)
    val selectedClientId = mutableIntStateOf(0)
    val notes = mutableStateOf("")
    val entries = mutableStateOf<List<TimeEntry>>(emptyList())
    val todayMinutes = mutableIntStateOf(0)
    val weekMinutes = mutableIntStateOf(0)
    val weekDays = mutableStateOf<List<WeekDay>>(emptyList())
    val selectedWeekDay = mutableStateOf("")
    val elapsed = mutableStateOf("")
    val clockInEpoch = mutableLongStateOf(0L)
    /**
     * The count of changes queued on this phone; the clock section keeps retrying while it is
     * above zero.
     */
    val pendingSync = mutableIntStateOf(0)
    val flushing = mutableStateOf(false)
    /**
     * Starts on the clock section; ClockScreen shows the clock section for any key it does not
     * know.
     */
    val section = mutableStateOf("clock")
    val openKind = mutableStateOf("")
    val openId = mutableIntStateOf(0)
    /**
     * Order matters: a non-blank stored token wins over a pending code token, and kiosk applies
     * only when signed in. So a token with kiosk set opens Kiosk, and a blank token with a pending
     * code token opens Otp.
     */
    val screen: MutableState<Screen> = mutableStateOf(
        when {
            prefs.getString("token", "").orEmpty().isNotBlank() -> if (isKiosk.value) Screen.Kiosk else Screen.Clock
            pendingToken.value.isNotBlank() -> Screen.Otp
            else -> Screen.Login
        }
    )

    /**
     * Hands every state a sign-out resets to the top-level clearSession helper. States not in the
     * list, such as email, apiUrl and the server names, are not passed and so are left as they are
     * by this call.
     */
    fun clearSession(context: Context) = clearSession(
        prefs, context, pendingToken, otp, password, clockedIn, elapsed, companyName, companyLogoUrl, projects, clients,
        entries, todayMinutes, weekMinutes, weekDays, selectedWeekDay, pendingSync, notes, selectedProjectId,
        selectedClientId, isSuperAdmin, showMasterSettings, isKiosk,
    )
}

/**
 * A single-line text field bound both ways to a state; secret hides the text with dots, and
 * keyboard only picks the keyboard layout, it does not filter what is typed.
 */
@Composable
private fun Field(state: MutableState<String>, label: @Composable () -> Unit, secret: Boolean = false, keyboard: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = label, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

/**
 * Shared layout of the sign-in screens. It scrolls so fields stay reachable with the keyboard
 * open, and shows the spinner and error of AppState under the content, so each screen only has to
 * set those states.
 */
@Composable
private fun SignInFrame(title: String, s: AppState, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("ObtaRia Clock", color = HexaTeal, fontWeight = FontWeight.Medium)
        Text(title, color = HexaNavy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        content()
        if (s.loading.value) CircularProgressIndicator(color = HexaTeal)
        if (s.error.value.isNotBlank()) Text(s.error.value, color = HexaClockOut)
    }
}

/** Starts a hub call: shows the spinner and clears the last error. */
private fun AppState.begin(): Boolean {
    // Refusing while loading stops a double tap from starting two hub calls; callers launch their
    // coroutine only on true. begin never clears loading itself.
    if (loading.value) return false
    loading.value = true; error.value = ""
    return true
}

@Composable
private fun LoginScreen(s: AppState, api: ClockApi, prefs: android.content.SharedPreferences, context: Context) {
    val scope = rememberCoroutineScope()
    SignInFrame("Sign in", s) {
        Field(s.email, T.loginEmailLabel, keyboard = KeyboardType.Email)
        Field(s.password, T.loginPasswordLabel, secret = true)
        Field(s.apiUrl, T.serverUrlLabel, keyboard = KeyboardType.Uri)
        Button(
            {
                // Builds a fresh ClockApi from the Server URL field instead of using api, so
                // sign-in goes to the hub typed on this screen rather than to the chosen server.
                if (s.begin()) scope.launch {
                    loginSubmit(
                        ClockApi(s.apiUrl.value), prefs, s.email, s.password, s.loading, s.latestVersionCode, s.latestVersionName, s.apkUrl,
                        s.liveName, s.localName, s.localTesting, s.isSuperAdmin, s.liveUrlStored, s.localUrlStored,
                        s.selectedServer, s.serverName, s.masterName, s.masterUrl, s.masterLocalName, s.masterLocalUrl,
                        s.masterLocalTesting, s.error, s.apiUrl, s.pendingToken, s.otpHint, s.screen, s.isKiosk, s.userName,
                        s.companyName, s.companyLogoUrl, s.clockReady,
                    )
                }
            },
            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
        ) { Text("Sign in") }
        Row {
            // Clearing the error keeps a sign-in failure from showing on the forgot screen.
            TextButton({ s.error.value = ""; s.screen.value = Screen.Forgot }, content = T.forgotPasswordText)
            // The privacy page is the typed address, trimmed and without trailing slashes, plus
            // /privacy, so a URL entered with a final slash does not give a doubled slash.
            TextButton(
                { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.apiUrl.value.trim().trimEnd('/') + "/privacy")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                content = T.privacyPolicyText,
            )
        }
    }
}

@Composable
private fun OtpScreen(s: AppState, api: ClockApi, prefs: android.content.SharedPreferences) {
    val scope = rememberCoroutineScope()
    SignInFrame("Verify", s) {
        Text(s.otpHint.value, color = HexaMuted)
        Field(s.otp, T.otpCodeLabel, keyboard = KeyboardType.NumberPassword)
        Button(
            {
                if (s.begin()) scope.launch {
                    // The code is checked against the pending token's value at tap time; email is
                    // handed along with the other states.
                    verifyOtp(
                        api, s.pendingToken.value, prefs, s.otp, s.loading, s.latestVersionCode, s.latestVersionName, s.apkUrl,
                        s.liveName, s.localName, s.localTesting, s.isSuperAdmin, s.liveUrlStored, s.localUrlStored,
                        s.selectedServer, s.serverName, s.masterName, s.masterUrl, s.masterLocalName, s.masterLocalUrl,
                        s.masterLocalTesting, s.error, s.email, s.pendingToken, s.isKiosk, s.userName, s.companyName,
                        s.companyLogoUrl, s.screen, s.clockReady,
                    )
                }
            },
            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaTeal), content = T.verifyText,
        )
        TextButton({ s.backToLogin(prefs) }, content = T.otpBackToLoginText)
    }
}

/**
 * Drops the pending code token from both preferences and memory. Without the removal a restart
 * would reopen the Otp screen, since AppState picks Otp whenever pending_otp_token is stored.
 */
private fun AppState.backToLogin(prefs: android.content.SharedPreferences) {
    prefs.edit().remove("pending_otp_token").apply()
    pendingToken.value = ""; otp.value = ""; error.value = ""
    screen.value = Screen.Login
}

@Composable
private fun ForgotScreen(s: AppState, api: ClockApi, prefs: android.content.SharedPreferences) {
    val scope = rememberCoroutineScope()
    SignInFrame("Forgot password", s) {
        Text("We will email you a 6-digit code to set a new password.", color = HexaMuted)
        Field(s.email, T.forgotEmailLabel, keyboard = KeyboardType.Email)
        Button(
            { if (s.begin()) scope.launch { s.requestResetCode(api, prefs) } },
            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
        ) { Text("Send code") }
        TextButton({ s.backToLogin(prefs) }, content = T.forgotBackToLoginText)
    }
}

/**
 * Shared by Send code and Resend code, so both post with the current email; the reset fields and
 * screen are handed along with it.
 */
private suspend fun AppState.requestResetCode(api: ClockApi, prefs: android.content.SharedPreferences) = forgotPasswordRequest(
    api, email, loading, prefs, latestVersionCode, latestVersionName, apkUrl, liveName, localName, localTesting,
    isSuperAdmin, liveUrlStored, localUrlStored, selectedServer, serverName, masterName, masterUrl, masterLocalName,
    masterLocalUrl, masterLocalTesting, error, forgotHint, resetCode, newPassword, confirmPassword, screen,
)

@Composable
private fun ResetScreen(s: AppState, api: ClockApi, prefs: android.content.SharedPreferences, context: Context) {
    val scope = rememberCoroutineScope()
    SignInFrame("New password", s) {
        Text(s.forgotHint.value, color = HexaMuted)
        Field(s.resetCode, T.resetCodeLabel, keyboard = KeyboardType.NumberPassword)
        Field(s.newPassword, T.newPasswordLabel, secret = true)
        Field(s.confirmPassword, T.confirmNewPasswordLabel, secret = true)
        Button(
            {
                if (s.begin()) scope.launch {
                    resetPasswordRequest(
                        api, context, s.email, s.resetCode, s.newPassword, s.confirmPassword, s.loading, prefs,
                        s.latestVersionCode, s.latestVersionName, s.apkUrl, s.liveName, s.localName, s.localTesting,
                        s.isSuperAdmin, s.liveUrlStored, s.localUrlStored, s.selectedServer, s.serverName, s.masterName,
                        s.masterUrl, s.masterLocalName, s.masterLocalUrl, s.masterLocalTesting, s.error, s.password, s.screen,
                    )
                }
            },
            Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
        ) { Text("Set password") }
        Row {
            // Resend also goes through begin, so it cannot start while Set password is loading.
            TextButton({ if (s.begin()) scope.launch { s.requestResetCode(api, prefs) } }, content = T.resendCodeText)
            TextButton({ s.backToLogin(prefs) }, content = T.resetBackToLoginText)
        }
    }
}

/** The super admin's server settings: the address of this app's hub and the live and local servers. */
@Composable
private fun ServerSettings(s: AppState, api: ClockApi, token: String, prefs: android.content.SharedPreferences) {
    val scope = rememberCoroutineScope()
    // Local to this card and holds only a save failure; it is lost when the card closes.
    val message = remember { mutableStateOf("") }
    Card(Modifier.fillMaxWidth().padding(12.dp), colors = CardDefaults.cardColors(containerColor = androidx.compose.ui.graphics.Color.White)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Server settings", color = HexaNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Field(s.apiUrl, T.serverUrlLabel, keyboard = KeyboardType.Uri)
            Field(s.masterName, T.liveNameLabel)
            Field(s.masterUrl, T.liveUrlLabel, keyboard = KeyboardType.Uri)
            Field(s.masterLocalName, T.localNameLabel)
            Field(s.masterLocalUrl, T.localUrlLabel, keyboard = KeyboardType.Uri)
            // The whole row toggles, so the checkbox gets a null handler and a tap is handled only
            // once.
            Row(Modifier.toggleable(s.masterLocalTesting.value) { s.masterLocalTesting.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(s.masterLocalTesting.value, null)
                Text("Local testing")
            }
            if (message.value.isNotBlank()) Text(message.value, color = HexaClockOut)
            Row {
                TextButton({
                    scope.launch {
                        // Posts the edited values trimmed, with the token of the current session;
                        // local_testing goes as a boolean.
                        val result = api.post(
                            mapOf(
                                "action" to "server_settings_save", "token" to token, "api_url" to s.apiUrl.value.trim(),
                                "live_name" to s.masterName.value.trim(), "live_url" to s.masterUrl.value.trim(),
                                "local_name" to s.masterLocalName.value.trim(), "local_url" to s.masterLocalUrl.value.trim(),
                                "local_testing" to s.masterLocalTesting.value,
                            )
                        )
                        // On failure the card stays open with the message and nothing is stored; a
                        // network failure names the server in use.
                        if (!result.success) { message.value = networkErrorMessage(result.message, s.serverName.value); return@launch }
                        // apiUrl is stored only after the hub accepted the save; the live and
                        // local values are then applied from result.data, not from what was typed.
                        prefs.edit().putString("api_url", s.apiUrl.value.trim()).apply()
                        applyUpdateInfo(
                            prefs, s.latestVersionCode, s.latestVersionName, s.apkUrl, s.liveName, s.localName, s.localTesting,
                            s.isSuperAdmin, s.liveUrlStored, s.localUrlStored, s.selectedServer, s.serverName, s.masterName,
                            s.masterUrl, s.masterLocalName, s.masterLocalUrl, s.masterLocalTesting, result.data,
                        )
                        s.showMasterSettings.value = false
                    }
                }) { Text("Save") }
                // Cancel only hides the card; the edited master states and apiUrl keep their typed
                // values, so they show again when the card next opens.
                TextButton({ s.showMasterSettings.value = false }, content = T.serverSettingsCancelText)
            }
        }
    }
}
