/*
 * Exercises the Chat section through Compose UI tests against HubStub, signed in as the employee
 * account. openChat goes from the signed-in screen through the menu to the channel list. samSays
 * posts as another user through the hub's debug action and then moves the Compose clock so the
 * open thread's poll picks the message up. Checks read both the screen and the hub, so a reply is
 * shown to have reached the hub. OfflineStore is read to see what a failed send left queued.
 */
package obtaria.com.clock.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Chat section against the hub's stand-in, signed in as Emma (employee, id 1). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    private fun openChat() {
        compose.waitForText("Log Out")
        compose.clickText("Open menu")
        compose.clickText("Chat")
        compose.waitForText("Channels")
    }

    /**
     * Counts nodes whose text is exactly "1", so it assumes every unread badge shows one; a badge
     * of 2 would not be counted.
     */
    private fun unreadBadges() = compose.onAllNodesWithText("1").fetchSemanticsNodes().size

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(text)   // the thread's one text field
        compose.clickText("Send")
    }

    /** Sam posts into a thread (by id) or into his direct chat with Emma. */
    private fun samSays(body: String, id: Int = 0) {
        val sam = hub.token("sam@example.com", "secret6")
        // An id of 0 means the direct chat, so only then is to_email set; a thread id is sent with
        // to_email null.
        val to = if (id == 0) "emp@example.com" else null
        assertTrue(hub.post("action" to "debug_send_chat", "token" to sam, "from_email" to "sam@example.com", "id" to id, "to_email" to to, "body" to body).getBoolean("success"))
        // mainClock moves Compose's virtual clock, so the thread's poll fires without six real
        // seconds passing.
        compose.mainClock.advanceTimeBy(6_000)   // the open thread asks the hub every 5 seconds
    }

    @Test
    fun listsChannelsGroupsDirectsAndPeopleWithUnreadCounts() {
        openChat()
        compose.waitForText("General")
        for (text in listOf("Announcements", "Groups", "Shift leads", "Direct", "Max Manager", "Can you open tomorrow?")) compose.waitForText(text)
        // Four badges reading "1" before any thread is opened.
        assertEquals(4, unreadBadges())
        compose.clickText("New")
        for (name in listOf("Max Manager", "Ada Admin", "Sam Shopfloor", "Nina Newstart")) compose.waitForText(name)
        // The New list offers people to chat with but leaves the kiosk account out.
        assertEquals(0, compose.onAllNodesWithText("Front Desk Kiosk").fetchSemanticsNodes().size)
    }

    @Test
    fun readsAThreadSeesANewMessageAndItsUnreadCountFalls() {
        openChat()
        compose.clickText("General")
        compose.waitForText("Good morning, everyone!")
        samSays("Lunch at noon?", id = 1)
        compose.waitForText("Lunch at noon?")
        compose.clickText("Back")
        compose.waitForText("Lunch at noon?")   // the row's preview
        // Opening General and reading its new message drops the badge count from 4 to 3.
        assertEquals(3, unreadBadges())
    }

    @Test
    fun sendsAMessage() {
        openChat()
        compose.clickText("Shift leads")
        compose.waitForText("Who covers Saturday?")
        send("I can cover Saturday")
        compose.waitForText("I can cover Saturday")
        compose.waitForText("Message")   // the field is empty again
        val sam = hub.token("sam@example.com", "secret6")
        // Reading group 3 as the other user with since_id 3 and taking the first message checks
        // that the reply reached the hub, not just the local list.
        val seen = hub.post("action" to "chat_messages", "token" to sam, "kind" to "group", "id" to 3, "since_id" to 3)
        assertEquals("I can cover Saturday", seen.getJSONObject("data").getJSONArray("messages").getJSONObject(0).getString("body"))
    }

    @Test
    fun startsADirectChatWithAPerson() {
        openChat()
        compose.clickText("New")
        compose.clickText("Sam Shopfloor")
        compose.waitForText("No messages yet.")
        samSays("Hi Emma, got a minute?")
        compose.waitForText("Hi Emma, got a minute?")
    }

    @Test
    fun aReplyWhileTheHubIsUnreachableIsSentWhenItAnswers() {
        openChat()
        compose.clickText("General")
        compose.waitForText("Good morning, everyone!")
        hub.pause(4)   // the hub stops answering
        send("Back in five")
        compose.waitForText("Reply saved on this phone. It will send when the connection returns.")
        // No text field still holds the reply: a queued send clears the draft, unlike the
        // session-expired case below.
        assertEquals(0, compose.onAllNodes(hasSetTextAction() and hasText("Back in five")).fetchSemanticsNodes().size)
        val queued = OfflineStore.items(hub.prefs()).single()
        assertEquals("chat_send", queued.getString("action"))
        // fieldsMap returns the queued fields as plain values, so the whole map is compared at
        // once.
        assertEquals(mapOf("kind" to "channel", "id" to 1, "body" to "Back in five"), OfflineStore.fieldsMap(queued))
        // The clock screen's sync sends it when the hub answers again.
        compose.clickText("Open menu")
        compose.clickText("Clock")
        compose.waitForText("1 waiting to sync")
        compose.waitUntil(20_000) { OfflineStore.count(hub.prefs()) == 0 }
        // The hub's copy of the channel is read back to prove the queued reply was delivered.
        val thread = hub.post("action" to "chat_messages", "token" to hub.prefs().getString("token", ""), "kind" to "channel", "id" to 1)
        assertTrue(thread.getJSONObject("data").getJSONArray("messages").toString().contains("Back in five"))
    }

    @Test
    fun aBlankMessageIsNotSentAndAFailedSendKeepsTheDraft() {
        openChat()
        compose.clickText("Announcements")
        compose.waitForText("The shop closes early on Friday.")
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        // A message of only spaces leaves Send disabled.
        compose.onNode(hasText("Send") and hasClickAction()).assertIsNotEnabled()
        // Logging out on the hub invalidates the phone's token without the app knowing, so the
        // next send meets an expired session.
        hub.post("action" to "logout", "token" to hub.prefs().getString("token", ""))
        send("Noted, thanks")
        compose.waitForText("Session expired. Please sign in again.")
        compose.onNode(hasSetTextAction() and hasText("Noted, thanks")).assertExists()
        // An expired session keeps the draft in the field and queues nothing, unlike a network
        // failure.
        assertEquals(0, OfflineStore.count(hub.prefs()))
    }
}
