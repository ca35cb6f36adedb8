/*
 * Drives the autofill service and the app lock under Robolectric. idleUntil pumps the main looper
 * until a condition holds, because the unlock activity finishes only after the biometric prompt
 * answers. The autofill test builds a login form and asks HexaAutofillService for offers. It then
 * follows the offered dataset's authentication intent into AutofillUnlockActivity and reads the
 * filled Dataset from its result. The app-lock tests set a phone lock, launch MainActivity, and
 * then either pass the biometric prompt or sign out.
 */
package obtaria.com.clock.app

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.autofill.Dataset
import android.view.View
import android.view.ViewGroup
import android.view.ViewStructure
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** Runs the main looper until check holds: the View-based activities answer from their own threads. */
fun idleUntil(check: () -> Boolean) {
    // 100 rounds with 100 ms sleeps give the 10 s the failure message names; the check runs after
    // each idle, so a condition that is met at once costs no sleep.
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

    private fun unlock(intent: Intent): Activity {
        // setup() takes the activity through create, start and resume, and the idle runs whatever
        // it posted to the main looper.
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
        // A form from another domain gets no offer at all: offers returns null, not an empty
        // response.
        assertEquals(null, service.offers(loginForm("https://elsewhere.example.org").let { AssistStructure(it.first, true, 0) }))
        // An ad frame from another site, after the password field, leaves the offer to the page's site.
        (fields[1].parent as ViewGroup).addView(object : View(form) {
            override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
                super.onProvideAutofillStructure(structure, flags)
                structure.setWebDomain("https://ads.example.net")
            }
        }.apply { importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES })
        // Even with the ad frame present, the page's domain yields exactly one dataset, and that
        // dataset needs authentication before it fills anything.
        val offer = service.offers(AssistStructure(form, true, 0))!!.datasets.single()
        // The dataset's authentication is an IntentSender backed by a PendingIntent; its saved
        // intent starts the unlock activity the way the autofill framework would.
        val unlocking = unlock(shadowOf((offer.authentication as RoboIntentSender).pendingIntent).savedIntent)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { unlocking.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(unlocking).resultCode)
        // The filled Dataset arrives under EXTRA_AUTHENTICATION_RESULT; its field ids must match
        // the form's username and password fields in that order, and its values must be the saved
        // login as text.
        val filled = shadowOf(unlocking).resultIntent.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!
        assertEquals(fields.map { it.autofillId }, filled.fieldIds)
        assertEquals(listOf("emma@obtaria.example", "mail-pass-1").map { AutofillValue.forText(it) }, filled.fieldValues)
    }

    @Test
    fun withoutAPhoneLockNothingIsFilled() {
        // Built by hand with only an entry id and a password field id; without a screen lock the
        // activity must cancel before it fills anything.
        val unlocking = unlock(
            Intent(context, AutofillUnlockActivity::class.java)
                .putExtra(AutofillUnlockActivity.EXTRA_ENTRY_ID, 1)
                .putExtra(AutofillUnlockActivity.EXTRA_PASSWORD_ID, AutofillId(7)),
        )
        noScreenLock()
        idleUntil { unlocking.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlocking).resultCode)
        assertEquals("Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAppLockOpensWithThePhonesUnlock() {
        // With a phone lock set, MainActivity opens locked, and only a passed biometric prompt
        // reaches the signed-in screen with Log Out.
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
            // Signing out from the lock screen clears the stored token to the empty string and
            // returns to sign-in.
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

    @Test
    fun theAppLocksAgainOnReturnButNotForThePhonesUnlock() {
        compose.waitForText("Log Out")
        phoneLock()
        // While the flag says a phone unlock is under way, leaving and returning must not lock the
        // app; once the flag is cleared, the same round trip shows the lock.
        deviceUnlockInProgress = true
        compose.activityRule.scenario.leaveAndReturn()
        compose.onNodeWithText("HexaHub is locked").assertDoesNotExist()
        deviceUnlockInProgress = false
        compose.activityRule.scenario.leaveAndReturn()
        compose.waitForText("HexaHub is locked")
    }
}
