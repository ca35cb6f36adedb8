package obtaria.com.clock.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotesTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    private fun openNotes() {
        // Waiting for "Log Out" ensures the signed-in screen has loaded before the menu is opened.
        compose.waitForText("Log Out")
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.clickText("Notes")
        compose.waitForText("Shopping")
    }

    /** Emma's note id as the hub holds it, archived or not. */
    private fun hubNote(id: Int): JSONObject? {
        // Queries the unarchived list ("0") and then the archived one ("1"). It returns null only
        // when the id is in neither, which deletesAfterConfirming relies on.
        val token = hub.token("emp@example.com", "secret1")
        for (archived in listOf("0", "1")) {
            val rows = hub.post("action" to "notes_list", "token" to token, "archived" to archived)
                .getJSONObject("data").getJSONArray("notes")
            for (i in 0 until rows.length()) if (rows.getJSONObject(i).getInt("id") == id) return rows.getJSONObject(i)
        }
        return null
    }

    /**
     * Calls notes_list without an archived field and takes the row with the highest id. maxBy
     * throws if the list comes back empty.
     */
    private fun newestNote(): JSONObject = hub.post("action" to "notes_list", "token" to hub.token("emp@example.com", "secret1"))
        .getJSONObject("data").getJSONArray("notes").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) }.maxBy { it.getInt("id") } }

    /** The colour swatches: clickable, with no text, description or toggle. */
    private fun swatches() = compose.onAllNodes(hasClickAction() and !isToggleable() and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))

    /** The i-th checkbox on screen (the card's merge their rows, so the unmerged tree). */
    private fun box(i: Int) = compose.onAllNodes(isToggleable(), useUnmergedTree = true)[i]

    private fun openComposer(title: String, body: String) {
        openNotes()
        compose.clickText("Take a note…")
        // Skips the first text field on screen and fills the next two, as title and body.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(title)
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement(body)
    }

    @Test
    fun listsSearchesAndShowsArchived() {
        openNotes()
        compose.waitForText("Opening routine")
        // An archived note stays out of the default list.
        assertTrue(compose.onAllNodes(hasText("Old idea")).fetchSemanticsNodes().isEmpty())
        compose.typeInto("Search notes", "routine")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Shopping")).fetchSemanticsNodes().isEmpty() }
        // Clears the search before switching to Archived, so the filter cannot hide "Old idea".
        compose.typeInto("Search notes", "")
        compose.clickText("Archived")
        compose.waitForText("Old idea")
    }

    @Test
    fun createsNoteWithColourStickyAndReminder() {
        openComposer("Call the bank", "Before noon")
        swatches()[1].performClick()
        box(0).performClick()
        compose.onNodeWithContentDescription("Reminder").performClick()
        // Next and then OK accept whatever date and time the reminder picker proposes.
        compose.clickText("Next")
        compose.clickText("OK")
        compose.clickText("Save")
        // The composer's field shows the title too: wait for the hub.
        compose.waitUntil(10_000) { newestNote().getString("title") == "Call the bank" }
        val note = newestNote()
        assertEquals("Before noon", note.getString("content"))
        assertEquals("#f6cbd4", note.getString("background_color"))
        assertTrue(note.getBoolean("pinned"))
        // The reminder must come back to the minute in the form YYYY-MM-DDTHH:MM, with no seconds
        // or offset.
        assertTrue(note.getString("reminder_due").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d")))
    }

    @Test
    fun createsChecklist() {
        // Worked example: "Socks\n\n Shirt " is saved as "☐ Socks\n☐ Shirt". The blank line is
        // dropped, the spaces around each item are trimmed, and each item is prefixed with "☐ ".
        openComposer("Packing", "Socks\n\n Shirt ")
        box(1).performClick()
        compose.clickText("Save")
        compose.waitForText(" Shirt")
        assertEquals("☐ Socks\n☐ Shirt", newestNote().getString("content"))
    }

    @Test
    fun ticksItemOnCard() {
        openNotes()
        box(0).performClick()
        // The first box on the list belongs to note 1. Its content goes from "☐ Milk\n☑ Bread\n☐
        // Coffee" to one starting "☑ Milk\n☑ Bread", so only Milk changes.
        compose.waitUntil(10_000) { hubNote(1)!!.getString("content").startsWith("☑ Milk\n☑ Bread") }
    }

    @Test
    fun editsNote() {
        openNotes()
        compose.clickText("Shopping")
        compose.onNode(hasSetTextAction() and hasText("Shopping")).performTextReplacement("Groceries")
        // Text mode shows the items as plain lines with no boxes. After the edit, Checklist turns
        // "Milk\nTea" back into unticked items.
        compose.clickText("Text")
        compose.onNode(hasSetTextAction() and hasText("Milk\nBread\nCoffee")).performTextReplacement("Milk\nTea")
        compose.clickText("Checklist")
        compose.clickText("Unpin")
        swatches()[5].performClick()
        // These three clicks change who sees the note and its category. The hub then reports the
        // scope as shared and the category as Work.
        compose.clickText("Private")
        compose.clickText("Personal")
        compose.clickText("Work")
        compose.clickText("Save")
        compose.waitUntil(10_000) { hubNote(1)!!.getString("title") == "Groceries" }
        val note = hubNote(1)!!
        assertEquals("☐ Milk\n☐ Tea", note.getString("content"))
        assertFalse(note.getBoolean("pinned"))
        assertEquals("#cafadb", note.getString("background_color"))
        assertEquals("shared", note.getString("scope"))
        assertEquals("Work", note.getString("category_name"))
    }

    @Test
    fun unarchivesAnArchivedNote() {
        openNotes()
        compose.clickText("Archived")
        compose.clickText("Old idea")
        compose.clickText("Unarchive")
        compose.waitUntil(10_000) { !hubNote(3)!!.getBoolean("archived") }
    }

    @Test
    fun deletesAfterConfirming() {
        openNotes()
        compose.clickText("Shopping")
        // The Delete button sits below the editor's fields, so it is scrolled into view before the
        // click.
        compose.onNode(hasText("Delete") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Delete note?")
        compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { hubNote(1) == null }
        // Waits for both sides: the hub no longer has note 1, and the list has dropped it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Shopping")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun savesWhileHubIsUnreachableAndArrivesWhenItAnswers() {
        openNotes()
        compose.clickText("Shopping")
        compose.onNode(hasSetTextAction() and hasText("Shopping")).performTextReplacement("Offline title")
        hub.pause(4)   // the hub stops answering
        compose.clickText("Save")
        compose.waitUntil(20_000) { OfflineStore.count(hub.prefs()) == 1 }
        val item = OfflineStore.items(hub.prefs()).single()
        assertEquals("notes_save", item.getString("action"))
        val fields = item.getJSONObject("fields")
        assertEquals(1, fields.getInt("id"))
        assertEquals("Offline title", fields.getString("title"))
        // The queued content keeps the current tick states of the items. The asserts also check
        // that the queued fields hold no token.
        assertEquals("☐ Milk\n☑ Bread\n☐ Coffee", fields.getString("content"))
        assertFalse(fields.has("token"))
        // The clock screen's sync sends it when the hub answers again.
        compose.clickText("Open menu")
        compose.clickText("Clock")
        compose.waitUntil(20_000) { OfflineStore.count(hub.prefs()) == 0 }
        assertEquals("Offline title", hubNote(1)!!.getString("title"))
    }

    @Test
    fun emptyNoteCannotBeSaved() {
        openNotes()
        compose.clickText("Take a note…")
        // An empty composer keeps Save disabled.
        compose.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        compose.clickText("Close")
        compose.clickText("Shopping")
        compose.onNode(hasSetTextAction() and hasText("Shopping")).performTextReplacement("")
        compose.clickText("Text")
        compose.onNode(hasSetTextAction() and hasText("Milk\nBread\nCoffee")).performTextReplacement(" ")
        // An empty title with a body of only a space is refused on screen, and the hub keeps the
        // old title.
        compose.clickText("Save")
        compose.waitForText("Write something first, or delete the note.")
        assertEquals("Shopping", hubNote(1)!!.getString("title"))
    }

    @Test
    fun failedSaveKeepsDraft() {
        openNotes()
        compose.clickText("Shopping")
        // Deleting note 1 on the hub behind the app's back makes the save come back refused.
        // Unlike an unreachable hub, a refusal keeps the draft on screen and queues nothing.
        hub.post("action" to "notes_delete", "token" to hub.token("emp@example.com", "secret1"), "id" to 1)
        compose.onNode(hasSetTextAction() and hasText("Shopping")).performTextReplacement("Draft title")
        compose.clickText("Save")
        compose.waitForText("Note not found.")
        compose.onNode(hasSetTextAction() and hasText("Draft title")).assertExists()
        assertEquals(0, OfflineStore.count(hub.prefs()))
    }
}
