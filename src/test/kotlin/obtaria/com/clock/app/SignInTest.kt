/*
 * Drives the app's sign-in flows through its Compose screens against a HubStub, and checks what
 * the screens show, what the app stores in its prefs and what the hub reports. In every class the
 * hub rule is chained outside the app rule, so the hub is set up before the app rule runs and torn
 * down after it. StoredSessionTest and UpdatePromptTest prepare prefs or hub state in the
 * HubStub's setup lambda. SignedInTest passes an account, and its tests expect the app to open
 * already signed in.
 */
package obtaria.com.clock.app

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = appRule()
    private val hub = HubStub()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    /**
     * Fills both fields and taps the button but does not wait, so each caller waits for the text
     * of the screen it expects.
     */
    private fun signIn(email: String, password: String) {
        compose.typeInto("Email", email)
        compose.typeInto("Password", password)
        compose.clickText("Sign in")
    }

    @Test
    fun employeeSignsInToTheClock() {
        signIn("emp@example.com", "secret1")
        compose.waitForText("Clock In")
        compose.waitForText("Emma Employee · Obtaria Demo Co")
        // The "" default makes a missing token fail this check, just as a blank one does.
        assertTrue(hub.prefs().getString("token", "")!!.isNotBlank())
        assertEquals("emp@example.com", hub.prefs().getString("last_email", ""))
    }

    @Test
    fun kioskAccountSignsInToTheKiosk() {
        signIn("kiosk@example.com", "secret4")
        compose.waitForText("Company clock")
        assertTrue(hub.prefs().getBoolean("kiosk", false))
    }

    @Test
    fun wrongPasswordStaysOnSignIn() {
        signIn("emp@example.com", "nope")
        compose.waitForText("Wrong email or password.")
        // A refused sign-in must leave no token; "" is also what comes back when the key is
        // absent.
        assertEquals("", hub.prefs().getString("token", ""))
    }

    @Test
    fun unreachableHubNamesTheServer() {
        // Points the app at a loopback address the test expects nothing to answer on, so the error
        // has to name the Server URL.
        compose.typeInto("Server URL", "http://127.0.0.1:9/")
        signIn("emp@example.com", "secret1")
        compose.waitForText("Cannot reach the server. Check the connection and the Server URL.")
    }

    @Test
    fun codeSignInRefusesAWrongCodeKeepsThePendingSignInAndTheShownCodeSignsIn() {
        signIn("otp@example.com", "secret5")
        // The shown code and the pending token are read before any attempt, so the pending token
        // can be compared after the wrong code.
        val code = compose.debugCode()
        val pending = hub.prefs().getString("pending_otp_token", "")!!
        assertTrue(pending.isNotBlank())
        // The hub refuses this value, and the pending token must stay as it was, which is checked
        // two steps below.
        compose.typeInto("6-digit code", "1234567")
        compose.clickText("Verify")
        compose.waitForText("Invalid code.")
        assertEquals(pending, hub.prefs().getString("pending_otp_token", ""))
        compose.typeInto("6-digit code", code)
        compose.clickText("Verify")
        compose.waitForText("Clock In")
    }

    @Test
    fun forgotPasswordResetsItWithTheCode() {
        compose.clickText("Forgot password?")
        compose.typeInto("Email", "emp@example.com")
        compose.clickText("Send code")
        compose.typeInto("6-digit code", compose.debugCode())
        compose.typeInto("New password", "brandnew1")
        // The confirmation differs by one character, so the form must show the mismatch; the
        // matching retype below then lets it through.
        compose.typeInto("Confirm new password", "brandnew2")
        compose.clickText("Set password")
        compose.waitForText("Passwords do not match.")
        compose.typeInto("Confirm new password", "brandnew1")
        compose.clickText("Set password")
        // The sign-in screen's link appearing again marks the reset as finished; signing in with
        // the new password proves the hub took it.
        compose.waitForText("Forgot password?")
        signIn("emp@example.com", "brandnew1")
        compose.waitForText("Clock In")
    }
}

/** The app opened with a session or a pending code already stored, as after a restart. */
@RunWith(RobolectricTestRunner::class)
class StoredSessionTest {
    private val compose = appRule()

    /**
     * Filled by the hub's setup lambda; single() fails the test unless exactly one code was
     * recorded there.
     */
    private val code = mutableListOf<String>()
    private val hub = HubStub(prepare = {
        // A code sign-in that reached the code screen before the app closed.
        val data = post("action" to "login", "email" to "otp@example.com", "password" to "secret5").getJSONObject("data")
        prefs().edit().putString("pending_otp_token", data.getString("pending_token")).commit()
        code += data.getString("debug_otp")
    })
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun storedCodeSignInOpensTheCodeScreenAndTheCodeSignsIn() {
        compose.typeInto("6-digit code", code.single())
        compose.clickText("Verify")
        compose.waitForText("Clock In")
        // A finished code sign-in must clear the stored pending token.
        assertEquals("", hub.prefs().getString("pending_otp_token", ""))
    }
}

@RunWith(RobolectricTestRunner::class)
class SignedInTest {
    private val compose = appRule()
    private val hub = HubStub("admin@example.com" to "secret3")
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun reopensSignedIn() {
        compose.waitForText("Clock In")
        compose.waitForText("Ada Admin · Obtaria Demo Co")
    }

    @Test
    fun logOutEndsTheSession() {
        // The token is kept from before logout so it can be tried on the hub afterwards: success
        // false shows that the session ended on the hub, not only in the prefs.
        val token = hub.prefs().getString("token", "")
        compose.clickText("Log Out")
        compose.waitForText("Forgot password?")
        assertEquals("", hub.prefs().getString("token", ""))
        val after = hub.post("action" to "status", "token" to token)
        assertFalse(after.getBoolean("success"))
    }

    @Test
    fun superAdminSavesTheServerSettings() {
        compose.clickText("Server settings")
        compose.typeInto("Live name", "Main hub")
        compose.clickText("Local testing")
        compose.clickText("Save")
        // The form closing, with its Live name field gone within 10 s, marks the save as done; the
        // values are then read back from the hub's status.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Live name").fetchSemanticsNodes().isEmpty() }
        val data = hub.post("action" to "status", "token" to hub.prefs().getString("token", "")).getJSONObject("data")
        assertEquals("Main hub", data.getString("live_name"))
        assertTrue(data.getBoolean("local_testing"))
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val compose = appRule()
    private val hub = HubStub("emp@example.com" to "secret1") {
        // Makes the hub report a version one above the app's own, e.g. VERSION_CODE 12 gives 13,
        // so the app offers the download.
        post("action" to "debug_set", "token" to prefs().getString("token", ""), "key" to "latest_version_code", "value" to BuildConfig.VERSION_CODE + 1)
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun newerVersionOffersTheDownload() {
        compose.clickText("Download update")
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(hub.url.trimEnd('/') + "/apk", started.dataString)
    }
}
