/*
 * Exercises the Tickets section as an employee and as staff on the same fixed screen size. Each
 * test drives the Compose UI and reads tickets back from the hub with act. openPrinter opens the
 * seeded printer ticket, id 1, from the list, and the other seeded ticket, New keyboard, still
 * shows under Closed. Status changes are checked both on screen and on the hub. A logout on the
 * hub checks that a refused change leaves the shown status unchanged.
 */
package obtaria.com.clock.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opens the printer ticket with the first row's Open button (the first "Open" is the filter chip). */
private fun AndroidComposeTestRule<*, MainActivity>.openPrinter() {
    openSection("Tickets")
    waitForText("Printer does not print")
    // Index 1 needs at least two matching nodes; the status line waited for next confirms that the
    // detail opened.
    onAllNodes(hasText("Open") and hasClickAction())[1].performClick()
    waitForText("Open · Normal")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TicketsTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    /**
     * Reads ticket state from the hub, so the checks do not depend on the screen.
     */
    private fun detail(id: Int) = hub.act("ticket_detail", "ticket_id" to id).getJSONObject("data")

    @Test
    fun listAndFilterByStatus() {
        compose.openSection("Tickets")
        compose.waitForText("Printer does not print")
        compose.waitForText("New keyboard")
        compose.clickText("Closed")
        // Closed must hide the open printer ticket and still show New keyboard.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Printer does not print").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("New keyboard")
    }

    @Test
    fun openATicketWithItsMessages() {
        compose.openPrinter()
        compose.waitForText("The office printer shows a paper jam.")
        compose.waitForText("I will take a look this afternoon.")
        compose.waitForText("Max Manager")
        // The employee's own messages are labelled You, and the others' by the sender's name.
        compose.waitForText("You")
    }

    @Test
    fun reply() {
        compose.openPrinter()
        compose.typeInto("Reply", "It works again, thanks.")
        compose.clickText("Send")
        // The thread shows the reply as the second of Emma's own messages.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("You").fetchSemanticsNodes().size == 2 }
        // The seeded thread holds two messages, so the reply is the third, at index 2.
        assertEquals("It works again, thanks.", detail(1).getJSONArray("messages").getJSONObject(2).getString("body"))
    }

    @Test
    fun createATicketAndSeeItOpen() {
        compose.openSection("Tickets")
        compose.clickText("New")
        compose.typeInto("Describe the issue", "The till drawer sticks.")
        // The subject is empty: the form cannot be sent.
        compose.onNodeWithText("Create ticket").assertIsNotEnabled()
        compose.typeInto("Subject", "Till drawer")
        compose.onNodeWithText("Create ticket").assertIsEnabled()
        compose.clickText("Create ticket")
        compose.waitForText("Open · Normal")
        compose.waitForText("Till drawer")
        compose.waitForText("The till drawer sticks.")
        // The new ticket follows the two seeded ones, so the hub gives it id 3.
        assertEquals("Till drawer", detail(3).getJSONObject("ticket").getString("subject"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TicketsAsStaffTest {
    /**
     * Runs as the manager, whose status change the hub accepts and stores.
     */
    private val hub = HubStub("manager@example.com" to "secret2")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun changeTheStatusAsStaff() {
        compose.openPrinter()
        compose.clickText("Closed")
        compose.waitForText("Closed · Normal")
        val ticket = hub.act("ticket_detail", "ticket_id" to 1).getJSONObject("data").getJSONObject("ticket")
        assertEquals("closed", ticket.getString("status"))
    }

    @Test
    fun aRefusedStatusChangeKeepsTheStatus() {
        compose.openPrinter()
        // Logging out on the hub makes the next status change fail with an expired session, and
        // the detail must still show Open.
        hub.act("logout")
        compose.clickText("Closed")
        compose.waitForText("Session expired. Please sign in again.")
        compose.waitForText("Open · Normal")
    }
}
