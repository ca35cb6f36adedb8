package obtaria.com.clock.app

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.autofill.AutofillManager
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class PasswordsTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    private fun openPasswords() {
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.clickText("Passwords")
        compose.waitForText("Webmail")
    }

    private fun open(title: String) {
        openPasswords()
        // Each row has its own "Open" button, so the click is limited to the one whose sibling
        // shows the title.
        tap("Open", hasAnySibling(hasText(title)))
        compose.waitForText("Copy username")
    }

    /** Clicks a button, scrolled into view first where it sits in a scrolling list or form. */
    private fun tap(text: String, near: SemanticsMatcher = hasClickAction()) {
        val node = compose.onNode(hasText(text) and hasClickAction() and near)
        // performScrollTo throws when the node has no scrolling parent, and runCatching lets the
        // click go ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * Retries for up to ten seconds, because scrolling to a node fails until the list holds an
     * item with that text.
     */
    private fun listShows(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Sends the app's stored token ahead of the given fields, so each call acts as the signed-in
     * account.
     */
    private fun hubCall(vararg fields: Pair<String, Any?>) = hub.post("token" to hub.prefs().getString("token", ""), *fields)
    private fun stored(id: Int) = hubCall("action" to "passwords_reveal", "id" to id).getJSONObject("data").getString("password")
    /**
     * Takes the first item of the primary clip. The !! throws if nothing has been copied yet.
     */
    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun listsAndSearchesSavedPasswords() {
        openPasswords()
        compose.waitForText("Supplier portal")
        compose.typeInto("Search passwords", "supplier")
        gone("Webmail")
        compose.waitForText("Supplier portal")
        compose.typeInto("Search passwords", "nothing like it")
        compose.waitForText("No passwords match that search.")
    }

    @Test
    fun addsAPassword() {
        openPasswords()
        compose.clickText("Add")
        compose.typeInto("Title", "Bank")
        compose.typeInto("Password", "bank-pw")
        tap("Save")
        compose.waitForText("Password added")
        listShows("Bank")
        assertEquals("bank-pw", stored(4))
    }

    @Test
    fun editKeepsThePasswordWhenNoneIsTyped() {
        open("Webmail")
        compose.typeInto("Title", "Webmail (new)")
        tap("Save")
        compose.waitForText("Password saved")
        listShows("Webmail (new)")
        // The password field was left empty while editing, so the stored password must still be
        // "mail-pass-1".
        assertEquals("mail-pass-1", stored(1))
    }

    @Test
    fun revealsAndHidesThePassword() {
        open("Webmail")
        tap("Show")
        compose.waitForText("mail-pass-1")
        tap("Hide")
        gone("mail-pass-1")
    }

    @Test
    fun copiesTheUsernameAndThePassword() {
        open("Webmail")
        tap("Copy username")
        assertEquals("emma@obtaria.example", clip())
        tap("Copy password")
        // The username is checked at once, but the password is polled, because it reaches the
        // clipboard only after a later step.
        compose.waitUntil(10_000) { clip() == "mail-pass-1" }
    }

    @Test
    fun aRefusedRevealShowsTheHubsAnswer() {
        open("Webmail")
        // Deletes the entry on the hub, so the app's reveal gets a refusal, and its message is
        // shown.
        hubCall("action" to "passwords_delete", "id" to 1)
        tap("Show")
        compose.waitForText("Password not found.")
    }

    @Test
    fun deletesAfterConfirming() {
        open("Webmail")
        tap("Delete")
        compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Password deleted.")
        gone("Webmail")
        // After deleting Webmail, the hub's list holds exactly one entry.
        assertTrue(hubCall("action" to "passwords_list").getJSONObject("data").getJSONArray("entries").length() == 1)
    }

    @Test
    fun opensTheWebsiteOnlyWithAFullAddress() {
        open("Webmail")
        tap("Open website")
        val view = shadowOf(compose.activity).nextStartedActivity
        // A full https address starts an ACTION_VIEW for that URL. An address without a scheme
        // shows a message instead.
        assertEquals(Intent.ACTION_VIEW to "https://mail.example.com", view.action to view.dataString)
        compose.typeInto("Address", "mail.example.com")
        tap("Open website")
        compose.waitForText("Enter a full website, starting with https://")
    }

    @Test
    fun opensAndFillsTheSiteAfterUnlocking() {
        open("Webmail")
        tap("Open and fill")
        // Builds the fill activity from the intent the app started. It then finishes the page load
        // and answers the unlock prompt, and only after that is a script evaluated carrying the
        // quoted username and password.
        val fill = Robolectric.buildActivity(LoginFillActivity::class.java, shadowOf(compose.activity).nextStartedActivity).setup().get()
        val web = shadowOf(fill.findViewById<WebView>(R.id.login_fill_web))
        web.performSuccessfulPageLoadClientCallbacks()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { web.lastEvaluatedJavascript != null }
        assertEquals("https://mail.example.com", web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("\"emma@obtaria.example\"") && web.lastEvaluatedJavascript.contains("\"mail-pass-1\""))
    }

    @Test
    fun turnsOnTheAutofillService() {
        openPasswords()
        tap("Open and fill is off \u2014 tap to set up")
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, shadowOf(compose.activity).nextStartedActivity.action)
        val service = ComponentName(compose.activity, HexaAutofillService::class.java)
        shadowOf(compose.activity.getSystemService(AutofillManager::class.java)).setAutofillServiceComponentName(service)
        // Pausing and resuming the activity, as coming back from settings would, makes the screen
        // show text containing "Open a saved password" now that the service is set.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Open a saved password", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
