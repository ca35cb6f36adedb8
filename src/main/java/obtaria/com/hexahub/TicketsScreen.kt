/*
 * Builds a two-page helpdesk UI in code inside a shared FrameLayout: a scrolling ticket list and a
 * ticket detail page, switched by visibility. Every server call goes through the injected post
 * callback as a map with an "action" key and the current token. Response callbacks compare openId
 * or requestId against values captured at send time, so answers for a list or ticket no longer on
 * screen are dropped. canStaff, taken from the latest list or detail response, decides whether
 * status buttons appear. busy stops a status change and a reply from being in flight together.
 */
package obtaria.com.hexahub

import android.content.res.ColorStateList
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpdesk screen: [listPage] lists the user's tickets and [detailPage] shows one ticket's
 * messages, plus status controls when the user can act as staff.
 *
 * It renders into the shared [root], sends its requests through [post] and is driven from outside
 * via [onShow] / [showingDetail] / [handleBack] / [clear].
 */
class TicketsScreen(
    private val activity: AppCompatActivity,
    private val root: FrameLayout,
    private val post: (Map<String, String>, (Boolean, String, JSONObject) -> Unit) -> Unit,
    private val token: () -> String?,
    private val onAuthFail: (String) -> Unit,
    private val toast: (String) -> Unit,
) {
    /**
     * Both pages are children of root. showList, openTicket and clear each set one page VISIBLE
     * and the other GONE, so only one shows at a time.
     */
    private lateinit var listPage: ScrollView
    private lateinit var detailPage: ScrollView

    private lateinit var list: LinearLayout
    private lateinit var detailTitle: TextView
    private lateinit var detailMeta: TextView
    private lateinit var statusRow: LinearLayout
    private lateinit var messages: LinearLayout
    private lateinit var replyInput: EditText
    private lateinit var replyButton: Button
    private lateinit var emptyView: TextView

    /**
     * Id of the ticket on the detail page, or 0 when none is open. Detail, status and reply
     * callbacks check it before touching the page.
     */
    private var openId = 0
    /**
     * Incremented by each load and by clear. A list response is applied only if this still equals
     * the value load took when it sent the request.
     */
    private var requestId = 0
    /**
     * Overwritten by every successful list or detail response and read only by paintStatus.
     */
    private var canStaff = false
    /**
     * Shared by status changes and replies, so tapping a status while a reply is sending does
     * nothing.
     */
    private var busy = false

    /**
     * Both builders must run first, because every other method uses the lateinit views they
     * assign.
     */
    init {
        buildList()
        buildDetail()
    }

    /**
     * While a ticket is open this does nothing, so coming back to the screen keeps the detail page
     * as it was.
     */
    fun onShow() {
        if (detailPage.visibility == View.VISIBLE) return
        load()
    }

    fun showingDetail(): Boolean = detailPage.visibility == View.VISIBLE

    /**
     * Returns true when the back press was used to leave a ticket for the list. Returns false so
     * the caller handles back otherwise.
     */
    fun handleBack(): Boolean {
        if (!showingDetail()) return false
        showList()
        return true
    }

    /**
     * Clearing openId first means any detail, status or reply answer still pending for the old
     * ticket is ignored when it arrives.
     */
    fun showList() {
        openId = 0
        detailPage.visibility = View.GONE
        listPage.visibility = View.VISIBLE
        load()
    }

    /**
     * A missing row id arrives here as optInt's 0 and is ignored. Without a token the current page
     * stays as it is.
     */
    fun openTicket(id: Int) {
        if (id <= 0) return
        val tok = token() ?: return
        openId = id
        listPage.visibility = View.GONE
        detailPage.visibility = View.VISIBLE
        // The previous ticket's title, messages and status buttons are cleared before the request,
        // so they never show under the new ticket.
        detailTitle.text = "Loading..."
        detailMeta.text = ""
        messages.removeAllViews()
        statusRow.visibility = View.GONE
        post(mapOf("action" to "ticket_detail", "token" to tok, "ticket_id" to id.toString())) { ok, error, json ->
            if (openId != id) return@post
            if (!ok) {
                fail(error)
            } else {
                bindDetail(json)
            }
        }
    }

    /** Shows a form dialog to open a new ticket; on success it opens the new ticket, or reloads the list. */
    fun openNew() {
        val subject = field("Subject")
        val body = field("What do you need help with?", multi = true)
        val priority = Spinner(activity)
        val labels = listOf("Low", "Normal", "High", "Urgent")
        priority.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
        // Position 1 is "Normal", the default priority.
        priority.setSelection(1)

        val form = form("Priority", priority, subject, body)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("New ticket")
            .setView(form)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Send", null)
            .create()
        // The real Send handler is attached only once the dialog is shown. A listener set on the
        // builder would dismiss the dialog even when validation fails; overriding the button's
        // click keeps it open to show field errors.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val subjectText = subject.text.toString().trim()
                val bodyText = body.text.toString().trim()
                // Checked after trimming, so " a " (one character) is rejected.
                if (subjectText.length < 2) {
                    subject.error = "Enter a subject."
                    return@setOnClickListener
                }
                if (bodyText.isEmpty()) {
                    body.error = "Describe the request."
                    return@setOnClickListener
                }
                // Without a token the click does nothing and the dialog stays open.
                val tok = token() ?: return@setOnClickListener
                // The index follows the labels order, so "High" at position 2 sends "high".
                val priorityValue = listOf("low", "normal", "high", "urgent")[priority.selectedItemPosition]
                // Disabled during the request to block duplicate tickets. The callback re-enables
                // it whether the request succeeded or failed.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                post(
                    mapOf(
                        "action" to "ticket_create",
                        "token" to tok,
                        "subject" to subjectText,
                        "body" to bodyText,
                        "priority" to priorityValue,
                    )
                ) { ok, error, json ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    if (!ok) {
                        fail(error)
                    } else {
                        dialog.dismiss()
                        toast("Ticket created.")
                        // If the response has no positive ticket_id, the list is reloaded instead
                        // of opening a ticket.
                        val created = json.optInt("ticket_id")
                        if (created > 0) openTicket(created) else load()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Resets the screen to an empty list. Bumping requestId voids any pending list response, and
     * openId 0 stops pending detail answers and successful status or reply answers from
     * repainting.
     */
    fun clear() {
        requestId++
        openId = 0
        canStaff = false
        list.removeAllViews()
        messages.removeAllViews()
        emptyView.text = "Your tickets show up here."
        emptyView.visibility = View.VISIBLE
        detailPage.visibility = View.GONE
        listPage.visibility = View.VISIBLE
    }

    // ---------- UI ----------

    private fun buildList() {
        // emptyView serves as the loading text, the error text and the empty-state text shown
        // above the rows.
        emptyView = TextView(activity).apply {
            text = "Loading tickets..."
            setTextColor(activity.getColor(R.color.muted))
            textSize = 15f
            setPadding(dp(4), dp(12), dp(4), dp(12))
        }
        list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
            addView(emptyView)
            addView(list)
        }
        // isFillViewport stretches the column to the full height when there are only a few
        // tickets.
        listPage = ScrollView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(match(), match())
            isFillViewport = true
            addView(column)
        }
        root.addView(listPage)
    }

    private fun buildDetail() {
        detailTitle = TextView(activity).apply {
            setTextColor(activity.getColor(R.color.text))
            textSize = 22f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        }
        detailMeta = TextView(activity).apply {
            setTextColor(activity.getColor(R.color.muted))
            textSize = 14f
            setPadding(0, dp(6), 0, dp(12))
        }
        statusRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
        }
        messages = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(8))
        }
        // Built with field, so it gets the same styling and multi-line input as the new-ticket
        // body.
        replyInput = field("Reply", multi = true)
        replyButton = Button(activity).apply {
            text = "Send reply"
            isAllCaps = false
            backgroundTintList = ColorStateList.valueOf(activity.getColor(R.color.primary))
            setOnClickListener { sendReply() }
        }

        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
            // Behaves like handleBack: showList clears openId and reloads the list.
            addView(link("Back to tickets") { showList() })
            addView(detailTitle)
            addView(detailMeta)
            addView(statusRow)
            addView(messages)
            addView(replyInput)
            addView(replyButton)
        }
        // Gives the detail page its own opaque background, unlike the list page.
        detailPage = ScrollView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(match(), match())
            setBackgroundColor(activity.getColor(R.color.background))
            isFillViewport = true
            visibility = View.GONE
            addView(column)
        }
        root.addView(detailPage)
    }

    /**
     * Each call takes a fresh requestId, so when loads overlap only the last one's response fills
     * the list.
     */
    private fun load() {
        val tok = token() ?: return
        val mine = ++requestId
        list.removeAllViews()
        emptyView.visibility = View.VISIBLE
        emptyView.text = "Loading tickets..."
        post(mapOf("action" to "tickets_list", "token" to tok)) { ok, error, json ->
            if (mine != requestId || detailPage.visibility == View.VISIBLE) return@post
            if (!ok) {
                fail(error)
                // The error replaces "Loading tickets...", in addition to the toast or auth
                // handling done by fail.
                emptyView.text = error
                return@post
            }
            canStaff = json.optBoolean("can_staff")
            val tickets = json.optJSONArray("tickets") ?: JSONArray()
            if (tickets.length() == 0) {
                emptyView.text = "No tickets yet."
                return@post
            }
            emptyView.visibility = View.GONE
            for (i in 0 until tickets.length()) {
                val t = tickets.getJSONObject(i)
                val name = t.optString("subject")
                val meta = subtitle(t)
                // Each row captures its own ticket object. A missing id becomes 0, which
                // openTicket ignores.
                list.addView(row(name, meta) { openTicket(t.optInt("id")) })
            }
        }
    }

    /**
     * A response without a "ticket" object leaves the "Loading..." title from openTicket and
     * changes nothing else.
     */
    private fun bindDetail(json: JSONObject) {
        val ticket = json.optJSONObject("ticket") ?: return
        canStaff = json.optBoolean("can_staff")
        detailTitle.text = ticket.optString("subject")
        detailMeta.text = subtitle(ticket)

        val status = ticket.optString("status")
        // Must come after the canStaff assignment above, because paintStatus decides visibility
        // from it.
        paintStatus(status)

        messages.removeAllViews()
        val thread = json.optJSONArray("messages") ?: JSONArray()
        if (thread.length() == 0) {
            messages.addView(TextView(activity).apply {
                text = "No messages yet."
                setTextColor(activity.getColor(R.color.muted))
            })
            return
        }
        for (i in 0 until thread.length()) {
            messages.addView(bubble(thread.getJSONObject(i)))
        }
    }

    /**
     * Rebuilds the row with four equal-width buttons (weight 1 each) and highlights the one
     * matching current. An unknown status highlights none, and non-staff users get the row hidden.
     */
    private fun paintStatus(current: String) {
        statusRow.removeAllViews()
        if (!canStaff) {
            statusRow.visibility = View.GONE
            return
        }
        statusRow.visibility = View.VISIBLE
        val options = listOf(
            "open" to "Open",
            "in_progress" to "In progress",
            "pending_customer" to "Waiting",
            "closed" to "Closed",
        )
        for ((value, label) in options) {
            val selected = value == current
            val button = Button(activity).apply {
                text = label
                isAllCaps = false
                textSize = 11f
                layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(4) }
                backgroundTintList = ColorStateList.valueOf(
                    activity.getColor(if (selected) R.color.primary else R.color.button_disabled)
                )
                setTextColor(activity.getColor(if (selected) R.color.white else R.color.text))
                // Tapping the status that is already selected still sends a request.
                setOnClickListener { updateStatus(value) }
            }
            statusRow.addView(button)
        }
    }

    /**
     * Returns quietly with no token, no open ticket, or another status or reply request running.
     * Errors are toasted directly, not routed through fail, so a login error here does not reach
     * onAuthFail.
     */
    private fun updateStatus(status: String) {
        val tok = token() ?: return
        if (openId <= 0 || busy) return
        busy = true
        // The id captured here lets the callback skip repainting if a different ticket is open
        // when the answer arrives.
        val id = openId
        post(mapOf("action" to "ticket_status", "token" to tok, "ticket_id" to openId.toString(), "status" to status)) { ok, error, json ->
            busy = false
            if (!ok) toast(error) else if (openId == id) bindDetail(json)
        }
    }

    /**
     * Whitespace-only text is not sent, and the input is left as it was.
     */
    private fun sendReply() {
        val tok = token() ?: return
        val text = replyInput.text.toString().trim()
        if (text.isEmpty() || openId <= 0 || busy) return
        busy = true
        replyButton.isEnabled = false
        val id = openId
        post(mapOf("action" to "ticket_reply", "token" to tok, "ticket_id" to openId.toString(), "body" to text)) { ok, error, json ->
            busy = false
            replyButton.isEnabled = true
            // On failure the reply text stays in the input so it can be sent again. An answer for a
            // ticket left since changes nothing on the one open now.
            if (!ok) {
                toast(error)
            } else if (openId == id) {
                replyInput.setText("")
                hideKeyboard()
                bindDetail(json)
            }
        }
    }

    // ---------- helpers ----------

    private fun subtitle(t: JSONObject): String {
        // Joins the parts with " · ". For example, status "pending_customer" and priority "urgent"
        // with no requester or time give "Waiting · Urgent". A missing or unknown status shows as
        // "Open".
        val parts = mutableListOf<String>()
        parts += when (t.optString("status")) {
            "in_progress" -> "In progress"
            "pending_customer" -> "Waiting"
            "closed" -> "Closed"
            else -> "Open"
        }
        val priority = t.optString("priority")
        if (priority.isNotBlank()) parts += priority.replaceFirstChar { it.uppercase() }
        val requester = t.optString("requester_name")
        if (requester.isNotBlank()) parts += requester
        val updated = t.optString("updated_at")
        // Keeps the first 16 characters. A shorter value is left out entirely rather than shown in
        // part.
        if (updated.length >= 16) parts += updated.substring(0, 16)
        return parts.joinToString(" · ")
    }

    /**
     * Own messages are right-aligned on the "mine" background and labelled "You". Other messages
     * are left-aligned and show author_name.
     */
    private fun bubble(message: JSONObject): View {
        val mine = message.optBoolean("mine")
        val bubble = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            setBackgroundResource(if (mine) R.drawable.card_bg_mine else R.drawable.card_bg)
        }
        val author = if (mine) "You" else message.optString("author_name")
        // The staff badge also applies to the user's own messages, giving "You · Staff".
        val badge = if (message.optBoolean("staff")) " · Staff" else ""
        bubble.addView(TextView(activity).apply {
            text = author + badge
            setTextColor(activity.getColor(R.color.muted))
            textSize = 12f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        bubble.addView(TextView(activity).apply {
            text = message.optString("body")
            setTextColor(activity.getColor(R.color.text))
            textSize = 15f
            setPadding(0, dp(2), 0, 0)
        })
        val created = message.optString("created_at")
        // Uses the same 16-character rule as subtitle: shorter timestamps are not shown.
        if (created.length >= 16) {
            bubble.addView(TextView(activity).apply {
                text = created.substring(0, 16)
                setTextColor(activity.getColor(R.color.muted))
                textSize = 11f
                setPadding(0, dp(4), 0, 0)
            })
        }
        // The width is 86% of the screen, truncated. For example, a 1080 px wide screen gives 928
        // px (928.8 truncated).
        bubble.layoutParams = LinearLayout.LayoutParams(
            (activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = if (mine) Gravity.END else Gravity.START
            bottomMargin = dp(8)
        }
        return bubble
    }

    /**
     * The subtitle line is skipped when blank. Since subtitle always includes a status word, list
     * rows always get one.
     */
    private fun row(title: String, subtitle: String, onClick: () -> Unit): View {
        val r = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setBackgroundResource(R.drawable.card_bg)
            layoutParams = LinearLayout.LayoutParams(match(), wrap()).apply { bottomMargin = dp(8) }
            setOnClickListener { onClick() }
        }
        r.addView(TextView(activity).apply {
            text = title
            setTextColor(activity.getColor(R.color.text))
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        if (subtitle.isNotBlank()) {
            r.addView(TextView(activity).apply {
                text = subtitle
                setTextColor(activity.getColor(R.color.muted))
                textSize = 13f
                setPadding(0, dp(4), 0, 0)
            })
        }
        return r
    }

    /**
     * Stacks subject, the priority caption, the spinner and the body, inside a ScrollView so the
     * form can scroll when it is taller than the dialog.
     */
    private fun form(priorityLabel: String, priority: Spinner, subject: EditText, body: EditText): ScrollView {
        val sheet = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
            addView(subject)
            addView(TextView(activity).apply {
                text = priorityLabel
                setTextColor(activity.getColor(R.color.muted))
                textSize = 13f
                setPadding(dp(4), dp(12), dp(4), dp(4))
            })
            addView(priority)
            addView(body)
        }
        return ScrollView(activity).apply { addView(sheet) }
    }

    /**
     * Multi-line fields get a 96 dp minimum height and newline input. Single-line fields get 48
     * dp.
     */
    private fun field(hint: String, multi: Boolean = false): EditText = EditText(activity).apply {
        this.hint = hint
        setHintTextColor(activity.getColor(R.color.muted))
        setTextColor(activity.getColor(R.color.text))
        setBackgroundResource(R.drawable.input_bg)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        minHeight = dp(if (multi) 96 else 48)
        inputType = if (multi) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        layoutParams = LinearLayout.LayoutParams(match(), wrap()).apply { topMargin = dp(8) }
    }

    private fun link(label: String, onClick: () -> Unit): TextView = TextView(activity).apply {
        text = label
        setTextColor(activity.getColor(R.color.primary))
        textSize = 15f
        setPadding(0, dp(4), 0, dp(8))
        setOnClickListener { onClick() }
    }

    /**
     * An error containing "log in" in any letter case goes to onAuthFail instead of a toast, so
     * this depends on the server's error wording.
     */
    private fun fail(message: String) {
        if (message.contains("log in", ignoreCase = true)) onAuthFail(message) else toast(message)
    }

    /**
     * Does nothing if no InputMethodManager is available. Otherwise it hides the keyboard using
     * root's window token.
     */
    private fun hideKeyboard() {
        val imm = activity.getSystemService(InputMethodManager::class.java) ?: return
        imm.hideSoftInputFromWindow(root.windowToken, 0)
    }

    /**
     * Truncates toward zero. For example, 14 dp at density 2.625 gives 36 px (36.75 truncated).
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    private fun match() = ViewGroup.LayoutParams.MATCH_PARENT
    private fun wrap() = ViewGroup.LayoutParams.WRAP_CONTENT
}
