/*
 * Exercises the Tasks section as an employee and as an admin on a fixed 411x891dp screen. Each
 * test drives the Compose UI, then checks the result by asking the hub directly. The top-level
 * helpers are shared with other test files: act posts an action with the session token from the
 * app's prefs, openSection goes through the menu, and attachPhoto answers the photo picker. Task 2
 * is the seeded price-labels task that the employee tests open and read back.
 */
package obtaria.com.clock.app

import android.content.Intent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Reuses the app's own stored token, so these calls fail once the session is logged out; the extra
 * fields are spread after action and token.
 */
fun HubStub.act(action: String, vararg fields: Pair<String, Any?>): JSONObject =
    post("action" to action, "token" to prefs().getString("token", ""), *fields)

fun AndroidComposeTestRule<*, MainActivity>.openSection(name: String) {
    clickText("Open menu")
    clickText(name)
}

/** Taps "Add photo" and answers the picker as the phone would, with a small PNG. */
fun AndroidComposeTestRule<*, MainActivity>.attachPhoto() {
    clickText("Add photo")
    // Robolectric keeps the intent the app started for a result; the test checks that it is a
    // GET_CONTENT request before answering it.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    activity.answerPicker(request.intent, File("target"))
    waitForText("Photo added")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TasksTest {
    private val hub = HubStub("emp@example.com" to "secret1")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    /**
     * Reads the task from the hub, not from the screen, so the checks do not depend on what the UI
     * shows.
     */
    private fun detail(id: Int) = hub.act("task_detail", "task_id" to id).getJSONObject("data")

    private fun openPriceLabels() {
        compose.openSection("Tasks")
        compose.clickText("Update the price labels")
        // Waiting for the due date makes sure the detail screen has loaded before a test acts on
        // it.
        compose.waitForText("Due 2030-01-15")
    }

    @Test
    fun openATaskWithItsComments() {
        openPriceLabels()
        compose.waitForText("Assigned to Emma Employee")
        compose.waitForText("Max Manager · 2025-01-06 09:10:00")
        compose.waitForText("The label printer is in the office.")
    }

    @Test
    fun changeItsStatus() {
        openPriceLabels()
        compose.clickText("Done")
        // Polls the hub for up to 10 s until it stores the new status; only then is the list row
        // checked.
        compose.waitUntil(10_000) { detail(2).getJSONObject("task").getString("status") == "done" }
        compose.clickText("Back")
        compose.waitForText("Done · High")
    }

    @Test
    fun addAComment() {
        openPriceLabels()
        compose.typeInto("Add a comment", "Printed and hung up.")
        compose.clickText("Post comment")
        // The seeded task has one comment, so the new one makes two and sits at index 1.
        compose.waitUntil(10_000) { detail(2).getJSONArray("comments").length() == 2 }
        assertEquals("Printed and hung up.", detail(2).getJSONArray("comments").getJSONObject(1).getString("body"))
    }

    @Test
    fun attachAPhoto() {
        openPriceLabels()
        compose.attachPhoto()
        assertEquals(1, detail(2).getJSONArray("attachments").length())
    }

    @Test
    fun aRefusedStatusChangeKeepsTheStatus() {
        openPriceLabels()
        // Ends the session on the hub while the screen stays open, so the next status change is
        // refused and the shown status must stay In progress.
        hub.act("logout")
        compose.clickText("Pending")
        compose.waitForText("Session expired. Please sign in again.")
        compose.waitForText("In progress · High")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TasksAsManagerTest {
    private val hub = HubStub("admin@example.com" to "secret3")
    private val compose = appRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun listMineAndAllAndFilterByStatus() {
        compose.openSection("Tasks")
        // The admin's own list is empty; the seeded tasks appear only under All.
        compose.waitForText("No tasks in this list.")
        compose.clickText("All")
        compose.waitForText("→ Sam Shopfloor")
        compose.waitForText("Restock the front shelves")
        compose.clickText("Done")
        // The Done filter must drop the unfinished restock task while a done task still shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Restock the front shelves").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Check the fire exits")
    }

    @Test
    fun createATaskAssignedToSomeone() {
        compose.openSection("Tasks")
        compose.clickText("+ New")
        compose.typeInto("Title", "Count the till")
        compose.clickText("Unassigned")
        compose.clickText("Sam Shopfloor")
        compose.clickText("Create task")
        compose.waitForText("Pending · Medium")
        // Signs in as the assignee to check that the new task reached their list, first in it,
        // with the admin as its creator.
        val sam = hub.post("action" to "tasks_list", "token" to hub.token("sam@example.com", "secret6"))
        val task = sam.getJSONObject("data").getJSONArray("tasks").getJSONObject(0)
        assertEquals("Count the till", task.getString("title"))
        assertEquals("Ada Admin", task.getString("created_by_name"))
    }

    @Test
    fun anEmptyTitleIsRefusedAndTheFormKept() {
        compose.openSection("Tasks")
        compose.clickText("+ New")
        compose.typeInto("Description", "No title yet")
        compose.clickText("Create task")
        // The refused form must still hold the description that was typed.
        compose.waitForText("Title is required.")
        compose.waitForText("No title yet")
    }
}
