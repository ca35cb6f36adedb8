/*
 * Tests the clock screen and its side panels through Compose UI tests against HubStub, one
 * Robolectric class per hub setup. clockHub signs in the employee and marks the location question
 * answered before it runs a setup block. The HubStub extensions call hub actions with the token
 * the app stored, so tests can arrange data and read status back as the signed-in user. Each
 * class's RuleChain runs the hub rule outside the Compose rule, so whatever a setup block does is
 * already on the hub when the activity first loads. Checks cover clocking in and out, drafts,
 * offline queuing, hub refusals, time off, documents and the time card PDF.
 */
package obtaria.com.clock.app

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.io.File
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signed in as the employee, the location question already answered. */
private fun clockHub(prepare: HubStub.() -> Unit = {}) = HubStub("emp@example.com" to "secret1", prepare = {
    prefs().edit().putBoolean("location_asked", true).commit()
    prepare()
})

/**
 * Uses the token the app saved in prefs, so each call acts as whoever the app is signed in as;
 * with no token saved it sends the empty string.
 */
private fun HubStub.call(action: String, vararg fields: Pair<String, Any?>): JSONObject =
    post("action" to action, "token" to prefs().getString("token", ""), *fields)

/**
 * The data object of status holds clocked_in, the running notes and ids, the minute totals and the
 * entries list that the tests read.
 */
private fun HubStub.status(): JSONObject = call("status").getJSONObject("data")

/** At most minutes ago and never before today began: an entry from then lies in today and this week, whatever the clock says. */
private fun minutesAgo(minutes: Int): String {
    val now = System.currentTimeMillis()
    // Clamps the start to midnight, which is parsed back from today's date plus 00:00:00. For
    // example, at 00:10 with minutes 30 the start is 00:00:00 today, not 23:40 yesterday.
    return OfflineStore.formatDateTime(maxOf(now - minutes * 60_000L, OfflineStore.parseDateTime(OfflineStore.formatYmd(now) + " 00:00:00")))
}

/** A draft of up to two minutes that ends now. */
private fun HubStub.draft(): Int {
    call("clock_in", "start_at" to minutesAgo(2), "notes" to "Fresh draft")
    // Takes the first entry returned by clock_out as the new draft, so this relies on the hub
    // listing the newest entry first.
    return call("clock_out").getJSONObject("data").getJSONArray("entries").getJSONObject(0).getInt("id")
}

private fun JSONObject.entry(id: Int): JSONObject? {
    val list = getJSONArray("entries")
    // A linear search over entries that returns null when no entry has the id, which is how a
    // deleted draft shows.
    return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
}

@RunWith(RobolectricTestRunner::class)
class ClockInTest {
    private val compose = appRule()
    private val hub = HubStub("emp@example.com" to "secret1")
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun clockInOnAProjectAndClientWithANote() {
        // This class builds HubStub without clockHub, so location_asked is not preset, and the Not
        // now tap below answers the question that follows Clock In.
        compose.clickText("No project")
        compose.clickText("Warehouse move")
        compose.clickText("No client")
        compose.clickText("Globex")
        compose.typeInto("Notes (optional)", "Loading bay")
        compose.clickText("Clock In")
        compose.clickText("Not now")
        compose.waitForText("Clock Out")
        val status = hub.status()
        assertTrue(status.getBoolean("clocked_in"))
        assertEquals(2, status.getInt("task_id"))
        assertEquals(2, status.getInt("customer_id"))
        assertEquals("Loading bay", status.getString("notes"))
        // The time runs.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Clocked in", substring = true).fetchSemanticsNodes().any { node ->
                node.config[SemanticsProperties.Text].first().text.matches(Regex("Clocked in {2}0:00:0[1-9]"))
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ClockedInTest {
    private val compose = appRule()
    /**
     * The hub already holds a 30-minute shift on task 1 with notes, so the screen opens clocked
     * in.
     */
    private val hub = clockHub { call("clock_in", "start_at" to minutesAgo(30), "task_id" to 1, "notes" to "Morning") }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun changeTheDetailsWhileClockedIn() {
        compose.waitForText("Website redesign")
        compose.typeInto("Notes (optional)", "Afternoon")
        compose.clickText("Save details")
        compose.waitUntil(10_000) { hub.status().getString("notes") == "Afternoon" }
    }

    @Test
    fun clockOutCountsTheEntryInTodayAndTheWeek() {
        compose.clickText("Clock Out")
        compose.waitForText("Clock In")
        val status = hub.status()
        assertFalse(status.getBoolean("clocked_in"))
        val today = status.getInt("today_minutes")
        val week = status.getInt("week_minutes")
        // Today's total must equal the newest entry's duration, since minutesAgo kept that entry's
        // start inside today.
        assertEquals(status.getJSONArray("entries").getJSONObject(0).getInt("duration_minutes"), today)
        // Totals print as hours and two-digit minutes; for example, today 30 and week 150 show as
        // Today 0:30 · Week 2:30.
        compose.waitForText("Today %d:%02d · Week %d:%02d".format(today / 60, today % 60, week / 60, week % 60))
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        compose.waitForText("Clock Out")
        // Logging out on the hub makes the next Clock Out fail, which returns to sign-in and
        // clears the stored token.
        hub.call("logout")
        compose.clickText("Clock Out")
        compose.waitForText("Forgot password?")
        assertEquals("", hub.prefs().getString("token", ""))
    }
}

@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    private val compose = appRule()
    private val ids = mutableListOf<Int>()
    /**
     * Each setup creates one fresh draft and records its id, so ids[0] is this test's draft.
     */
    private val hub = clockHub { ids += draft() }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun continueTheLastEntry() {
        compose.clickText("Continue last")
        compose.waitForText("Clock Out")
        val status = hub.status()
        assertTrue(status.getBoolean("clocked_in"))
        assertEquals("Fresh draft", status.getString("notes"))
    }

    @Test
    fun submitOneDraft() {
        compose.clickText("Submit for approval")
        compose.waitUntil(10_000) { hub.status().entry(ids[0])!!.getString("status") == "submitted" }
    }

    @Test
    fun submitAllDrafts() {
        compose.clickText("Submit all drafts")
        compose.waitForText("Submit all drafts?")
        compose.clickText("Submit all")
        // The wait ends when no Submit for approval button remains, and then the hub must hold no
        // entry still in draft.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Submit for approval").fetchSemanticsNodes().isEmpty() }
        val entries = hub.status().getJSONArray("entries")
        assertTrue((0 until entries.length()).none { entries.getJSONObject(it).getString("status") == "draft" })
    }

    @Test
    fun deleteADraftAfterConfirming() {
        compose.clickText("Delete draft")
        compose.waitForText("Delete this draft?")
        compose.clickText("Delete")
        compose.waitUntil(10_000) { hub.status().entry(ids[0]) == null }
    }

    @Test
    fun editAnEntrysTimes() {
        compose.clickText("Edit times")
        // The dial's number, which shows no text of its own: the field above the dial names the hour or minute of now.
        fun dial(number: String) {
            // Requiring no Text keeps the matcher off the field above the dial, even when the
            // picked number equals the current hour or minute.
            val onDial = hasContentDescription(number) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            compose.waitUntil(10_000) { compose.onAllNodes(onDial).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(onDial).performClick()
        }
        // Next moves the picker on to a time; the first pick sets 9:30 and the second sets 10:45.
        fun pick(hour: Int, minute: Int) {
            compose.clickText("Next")
            dial("$hour o'clock")
            dial("$minute minutes")
            compose.clickText("OK")
        }
        pick(9, 30)
        pick(10, 45)
        // 9:30 to 10:45 is 75 minutes, and the start's minutes must read :30:00.
        compose.waitUntil(10_000) { hub.status().entry(ids[0])!!.getInt("duration_minutes") == 75 }
        assertTrue(hub.status().entry(ids[0])!!.getString("start_at").endsWith(":30:00"))
    }
}

@RunWith(RobolectricTestRunner::class)
class OfflineClockTest {
    private val compose = appRule()
    private val hub = clockHub()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    private fun reopenWith(url: String) {
        // Recreating the activity after changing api_url makes the screen talk to the new address.
        hub.prefs().edit().putString("api_url", url).commit()
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun clockInAndOutWithoutTheHubThenSync() {
        compose.waitForText("Clock In")
        val before = hub.status().getJSONArray("entries").length()
        // With api_url pointing where no hub answers, Clock In is queued, as the 1 waiting to sync
        // line shows.
        reopenWith("http://127.0.0.1:9/")
        compose.clickText("Clock In")
        compose.waitForText("1 waiting to sync")
        // The shift began five minutes ago.
        OfflineStore.saveItems(hub.prefs(), OfflineStore.items(hub.prefs()).onEach { it.getJSONObject("fields").put("start_at", minutesAgo(5)) })
        compose.clickText("Clock Out")
        compose.waitForText("Clock In")
        val queued = OfflineStore.items(hub.prefs())
        // After an offline Clock Out the queue holds a single add_time, not a separate clock-in
        // and clock-out.
        assertEquals(listOf("add_time"), queued.map { it.getString("action") })
        reopenWith(hub.url)
        compose.waitUntil(15_000) { OfflineStore.count(hub.prefs()) == 0 }
        // Once the real address is back, the queue empties and the hub gains exactly one entry.
        assertEquals(before + 1, hub.status().getJSONArray("entries").length())
    }
}

@RunWith(RobolectricTestRunner::class)
class ClockRulesTest {
    private val compose = appRule()
    private val hub = clockHub {
        // Empty project and client lists on the hub make both pickers show their empty-state
        // messages.
        call("debug_set", "key" to "projects", "value" to org.json.JSONArray())
        call("debug_set", "key" to "clients", "value" to org.json.JSONArray())
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun withoutProjectsOrClientsTheScreenSaysSo() {
        compose.waitForText("No projects yet. Add tasks in ObtaRia.")
        compose.waitForText("No clients yet. Add customers in Accounting.")
    }

    @Test
    fun aRefusedClockActionShowsTheHubsMessage() {
        compose.waitForText("Clock In")
        // Clocking in on the hub behind the screen's back leaves the screen on Clock In, so the
        // tap is refused with the hub's message.
        hub.call("clock_in")
        compose.clickText("Clock In")
        compose.waitForText("You are already clocked in.")
    }
}

@RunWith(RobolectricTestRunner::class)
class TimeOffAndFilesTest {
    private val compose = appRule()
    private val hub = clockHub()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun requestTimeOffThenTheManagerApprovesIt() {
        compose.clickText("Time off")
        compose.typeInto("Reason (optional)", "Family visit")
        compose.typeInto("Start YYYY-MM-DD", "2027-01-04")
        compose.typeInto("End YYYY-MM-DD", "2027-01-06")
        compose.clickText("Send request")
        compose.waitForText("2027-01-04 to 2027-01-06")
        compose.clickText("Log Out")
        compose.typeInto("Email", "manager@example.com")
        compose.typeInto("Password", "secret2")
        compose.clickText("Sign in")
        compose.clickText("Time off")
        compose.waitForText("Emma Employee · 2027-01-04 to 2027-01-06")
        // onLast picks the final Approve button in the manager's list.
        compose.onAllNodes(hasText("Approve") and hasClickAction()).onLast().showing().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Emma Employee · 2027-01-04 to 2027-01-06").fetchSemanticsNodes().isEmpty() }
        // The employee's own list on the hub confirms the approval, rather than relying only on
        // the row vanishing from the manager's screen.
        val token = hub.token("emp@example.com", "secret1")
        val mine = hub.post("action" to "time_off_list", "token" to token).getJSONObject("data").getJSONArray("mine")
        assertTrue((0 until mine.length()).any { mine.getJSONObject(it).let { r -> r.getString("start_date") == "2027-01-04" && r.getString("status") == "approved" } })
    }

    @Test
    fun aGoodReloadClearsTheTimeOffPanelsError() {
        compose.waitForText("Clock In")
        hub.pause(2)
        compose.clickText("Time off")
        compose.waitForText("Network error", substring = true)
        // The panel is hidden and reopened only after the hub answers again, so the reload
        // succeeds and must also clear the old error.
        compose.waitUntil(10_000) { runCatching { hub.status() }.isSuccess }
        compose.clickText("Hide time off")
        compose.clickText("Time off")
        compose.waitForText("2025-02-10 to 2025-02-14")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Network error", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun openADocument() {
        compose.clickText("Files")
        compose.clickText("Staff handbook · Policies")
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The document opens in another app through ACTION_VIEW on the hub's doc URL.
        assertEquals(hub.url + "doc/1", started.dataString)
    }

    @Test
    fun theTimeCardOfAPeriodAndItsPdf() {
        // Three days of seven lines with notes: more than the first page holds.
        for (day in 2..4) for (hour in 8..14) {
            hub.call("add_time", "date" to "2025-06-0$day", "start_time" to "%02d:00".format(hour), "end_time" to "%02d:45".format(hour), "notes" to "Shelving")
        }
        compose.clickText("Open menu")
        compose.clickText("Time card")
        compose.typeInto("From YYYY-MM-DD", "2025-06-02")
        compose.typeInto("To YYYY-MM-DD", "2025-06-04")
        compose.clickText("Show")
        compose.waitForText("Paid 15.75 · Breaks 0.00 · Days 3")
        compose.clickText("Save PDF")
        // The save picker that the activity started is answered with the target directory, and the
        // returned file is the saved PDF.
        val pdf = compose.activity.answerPicker(shadowOf(compose.activity).nextStartedActivityForResult.intent, File("target"))!!
        compose.waitForText("PDF saved")
        assertEquals("timecard-2025-06-02-2025-06-04.pdf", pdf.name)
        // 21 lines with notes do not fit on one page, so the PDF must have exactly two pages.
        Loader.loadPDF(pdf).use { assertEquals(2, it.numberOfPages) }
    }
}
