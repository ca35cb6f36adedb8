package obtaria.com.clock.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Tall enough for the grid to show every person. Under Robolectric a dialog with a text field never
// gets idle on a screen wider than the default 320dp, so the width stays.
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * The stored session has kiosk set to true, so the activity starts already signed in with that
     * flag in its preferences.
     */
    private val hub = HubStub("kiosk@example.com" to "secret4", kiosk = true)
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    /** Opens the person's PIN dialog and presses the pin on its keypad. */
    private fun keyIn(person: String, pin: String) {
        // Each click waits up to ten seconds for its node. Each character of the pin is clicked as
        // its own keypad button, so "9753" becomes clicks on "9", "7", "5" and "3".
        compose.clickText(person)
        compose.waitForText("Enter PIN")
        pin.forEach { compose.clickText(it.toString()) }
    }

    /** Presses the dialog's button (the cards show the same labels). */
    private fun press(label: String) {
        // The dialog ancestor is required because the cards behind the dialog carry the same
        // labels, such as "Clock in". Without it, onNode would match several nodes and fail.
        compose.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
    }

    /**
     * The person's name must match exactly and every other text only as a substring. For example,
     * card("Emma Employee", "Clock out", "00:0") requires all three on one clickable node.
     */
    private fun card(person: String, vararg texts: String) =
        compose.onNode(texts.fold(hasText(person) and hasClickAction()) { m, t -> m and hasText(t, substring = true) })

    /**
     * Reuses the app's own stored token, so the roster comes from the same kiosk account.
     */
    private fun roster() = hub.post("action" to "kiosk_roster", "token" to hub.prefs().getString("token", ""))

    @Test
    fun clocksInAtTheChosenBranchAndJob() {
        // The branch and the job are chosen before keying in, so the clock-in carries both and the
        // card then shows "Stock room".
        compose.clickText("Main Street")
        compose.clickText("Harbour")
        compose.clickText("No job")
        compose.clickText("Stock room")
        keyIn("Sam Shopfloor", "9753")
        press("Clock in")
        compose.waitForText("Clocked in (1): Sam Shopfloor")
        card("Sam Shopfloor", "Clock out", "Stock room").assertExists()
    }

    @Test
    fun clocksInAndLaterOut() {
        keyIn("Emma Employee", "2468")
        press("Clock in")
        compose.waitForText("Clocked in (1): Emma Employee")
        // "00:0" is matched as a substring, so the exact elapsed digits shown just after clocking
        // in do not matter.
        card("Emma Employee", "Clock out", "00:0").assertExists()
        keyIn("Emma Employee", "2468")
        compose.onNodeWithText("Clock out Emma Employee").assertExists()
        press("Clock out")
        compose.waitForText("Nobody is clocked in.")
        card("Emma Employee", "Clock in", "Idle").assertExists()
    }

    @Test
    fun setsUpAFirstPinAndClocksIn() {
        compose.clickText("Nina Newstart")
        compose.waitForText("Choose a personal 4-digit PIN. 1234 is not allowed.")
        compose.typeInto("New PIN", "4321")
        compose.typeInto("Confirm PIN", "4321")
        press("Clock in")
        compose.waitForText("Clocked in (1): Nina Newstart")
        // Finds the roster entry with id 7 and fails if it is absent. has_pin being true shows
        // that the hub stored the new PIN.
        val nina = roster().getJSONObject("data").getJSONArray("staff").let { staff ->
            (0 until staff.length()).map { staff.getJSONObject(it) }.first { it.getInt("id") == 7 }
        }
        assertTrue(nina.getBoolean("has_pin"))
    }

    @Test
    fun refusesAnotherBranchAWrongPinAndAMismatchedConfirmation() {
        compose.clickText("Sam Shopfloor")
        // At the default branch this person is refused outright, and no PIN dialog opens.
        compose.waitForText("This person cannot clock in at the selected branch.")
        compose.onNodeWithText("Enter PIN").assertDoesNotExist()

        keyIn("Emma Employee", "1111")
        press("Clock in")
        compose.waitForText("Wrong PIN.")
        compose.onNodeWithText("Enter PIN").assertExists()
        // Cancel closes the dialog so that the next click reaches the card behind it.
        press("Cancel")

        compose.clickText("Nina Newstart")
        compose.typeInto("New PIN", "4321")
        compose.typeInto("Confirm PIN", "4322")
        press("Clock in")
        compose.waitForText("The PINs do not match.")
        compose.onNodeWithText("Nobody is clocked in.").assertExists()
    }

    @Test
    fun pinDialogClosesWhenLeftIdle() {
        compose.clickText("Emma Employee")
        compose.waitForText("Clock in Emma Employee")
        // With the virtual clock, the dialog is still open after 29 seconds and gone after 31. The
        // idle timeout therefore lies between those two values.
        compose.mainClock.advanceTimeBy(29_000)
        compose.onNodeWithText("Clock in Emma Employee").assertExists()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Clock in Emma Employee").assertDoesNotExist()
    }
}
