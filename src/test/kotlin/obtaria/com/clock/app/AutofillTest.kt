package obtaria.com.clock.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.service.autofill.Dataset
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.LinearLayout
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

fun phoneLock() = Shadow.extract<ShadowBiometricManager>(
    ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java),
).setCanAuthenticate(true)

/** Runs the main looper until check holds: the View-based activities answer from their own threads. */
fun idleUntil(check: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(100)
    }
    fail("condition not met in 10 s")
}

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    @OptIn(ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(mainThreadCoroutines())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Another app's sign-in form on a page of the given site. */
    private fun loginForm(site: String): Pair<Activity, List<EditText>> {
        val form = Robolectric.buildActivity(Activity::class.java).setup().get()
        val user = EditText(form).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME) }
        val password = EditText(form).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val page = object : LinearLayout(form) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                structure.setWebDomain(site)
            }
        }
        page.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
        page.addView(user); page.addView(password)
        form.setContentView(page)
        shadowOf(Looper.getMainLooper()).idle()
        return form to listOf(user, password)
    }

    private fun unlock(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(AutofillUnlockActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun theServiceOffersTheSitesLoginAndFillsItAfterUnlocking() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.clickText("Passwords")
            compose.waitForText("Webmail")
        }
        val (form, fields) = loginForm("https://login.mail.example.com")
        val service = Robolectric.setupService(HexaAutofillService::class.java)
        assertEquals(null, service.offers(loginForm("https://elsewhere.example.org").let { AssistStructure(it.first, true, 0) }))
        val offer = service.offers(AssistStructure(form, true, 0))!!.datasets.single()
        val unlocking = unlock(shadowOf((offer.authentication as RoboIntentSender).pendingIntent).savedIntent)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { unlocking.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unlocking).resultCode)
        val filled = shadowOf(unlocking).resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
        assertEquals(fields.map { it.autofillId }, filled.fieldIds)
        assertEquals(listOf("emma@obtaria.example", "mail-pass-1").map { AutofillValue.forText(it) }, filled.fieldValues)
    }

    @Test
    fun withoutAPhoneLockNothingIsFilled() {
        val unlocking = unlock(
            Intent(context, AutofillUnlockActivity::class.java)
                .putExtra(AutofillUnlockActivity.EXTRA_ENTRY_ID, 1)
                .putExtra(AutofillUnlockActivity.EXTRA_PASSWORD_ID, AutofillId(7)),
        )
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "No PIN set")
        idleUntil { unlocking.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlocking).resultCode)
        assertEquals("Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAppLockOpensWithThePhonesUnlock() {
        phoneLock()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("HexaHub is locked")
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitForText("Log Out")
        }
    }

    @Test
    fun theAppLockSignsOut() {
        phoneLock()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText("Sign out")
            compose.waitForText("Sign in")
            assertEquals("", hub.prefs().getString("token", ""))
        }
    }
}

/** A process of its own: earlier tests' activities would keep the app in the foreground. */
@RunWith(RobolectricTestRunner::class)
class AppLockReturnTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    /** The app goes to the background and comes back. */
    private fun leaveAndReturn() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun theAppLocksAgainOnReturnButNotForThePhonesUnlock() {
        compose.waitForText("Log Out")
        phoneLock()
        deviceUnlockInProgress = true
        leaveAndReturn()
        compose.onNodeWithText("HexaHub is locked").assertDoesNotExist()
        deviceUnlockInProgress = false
        leaveAndReturn()
        compose.waitForText("HexaHub is locked")
    }
}
