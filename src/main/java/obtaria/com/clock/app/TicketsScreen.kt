/*
 * Shows a help-ticket screen with three modes held in one `mode` string: a filterable ticket list,
 * a form for a new ticket, and a detail view with the message thread and a reply box. Every server
 * exchange goes through `api.post` with an action map and the session token, and its response's
 * `success`, `message` and `data` fields drive the UI. `reloadList` and `openTicket` write the
 * results straight into state holders passed in by `TicketsScreen`, and `openTicket` is the only
 * path into the detail mode. The JSON helpers at the bottom turn response arrays and objects into
 * `HelpTicket` and `TicketMessage` values, using empty or zero defaults for missing keys.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaOutline
import obtaria.com.clock.app.ui.theme.HexaTeal

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry composable: a positive `openId` jumps straight to that ticket's detail, otherwise the list
 * loads for the current status filter. All screen state lives in `remember` holders, so it
 * survives recomposition but resets when the composable leaves the tree.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketsScreen(
    modifier: Modifier = Modifier,
    api: ClockApi,
    token: String,
    openId: Int = 0
) {
    // Button handlers launch their server calls in this scope, which is tied to the composition,
    // so leaving the screen cancels any call still running.
    val scope = rememberCoroutineScope()
    // Shared by the detail message list so the scroll effect below can move it to the newest
    // message.
    val listState = rememberLazyListState()

    // True while any request runs; it disables the action buttons and shows the list spinner. It
    // starts true so the spinner appears before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    // Last server error message; an empty string means no error, and each new request clears it
    // first.
    val error = remember { mutableStateOf("") }
    // Set from the server's `can_staff` flag; it controls the requester line and the status-change
    // buttons.
    val canStaff = remember { mutableStateOf(false) }
    // List filter key sent to the server; an empty string is the "All" chip.
    val status = remember { mutableStateOf("") }
    val tickets = remember { mutableStateOf<List<HelpTicket>>(emptyList()) }

    // One of "list", "create" or "detail"; any other value falls into the list branch of the
    // `when` below.
    val mode = remember { mutableStateOf("list") }
    // Id of the ticket shown in detail. Only `openTicket` sets it, and the reply request and
    // `PhotoAttach` read it.
    val selectedId = remember { mutableIntStateOf(0) }
    val ticket = remember { mutableStateOf<HelpTicket?>(null) }
    val messages = remember { mutableStateOf<List<TicketMessage>>(emptyList()) }

    // Draft reply text; it is cleared whenever a ticket is opened and after a successful send.
    val reply = remember { mutableStateOf("") }

    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Stored in lowercase as sent to the server; the form shows it capitalised.
    val priority = remember { mutableStateOf("normal") }
    val priorityMenuOpen = remember { mutableStateOf(false) }

    // Runs on first composition and again whenever `openId` changes. Zero or a negative value does
    // nothing here, so the list effect alone decides what is shown.
    LaunchedEffect(openId) {
        if (openId > 0) {
            openTicket(
                api = api,
                token = token,
                loading = loading,
                error = error,
                canStaff = canStaff,
                ticket = ticket,
                messages = messages,
                selectedId = selectedId,
                mode = mode,
                reply = reply,
                id = openId
            )
        }
    }

    // Keyed on the filter, so it runs once at start and again on each chip tap. The mode check
    // stops a filter change from replacing the list while a ticket or the form is open.
    LaunchedEffect(status.value) {
        if (mode.value == "list") {
            reloadList(
                api = api,
                token = token,
                loading = loading,
                error = error,
                status = status,
                canStaff = canStaff,
                tickets = tickets
            )
        }
    }

    // Keep the newest message in view while a ticket is open.
    LaunchedEffect(messages.value.size, mode.value) {
        // Runs when the message count or the mode changes, so a new reply or opening a ticket
        // scrolls down. With 5 messages it scrolls to index 4; with none it does nothing, since
        // `lastIndex` would be -1.
        if (mode.value == "detail" && messages.value.isNotEmpty()) {
            listState.animateScrollToItem(messages.value.lastIndex)
        }
    }

    // `imePadding` lifts the content above the soft keyboard so the reply and form fields stay
    // visible while typing.
    Column(
        modifier = modifier.fillMaxSize().imePadding().padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // Header row with SpaceBetween: left slot, title, right slot. A 1dp spacer fills any empty
        // slot so the title stays in the middle position.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (mode.value == "list") {
                Spacer(modifier = Modifier.height(1.dp))
            } else {
                // Back switches the mode before reloading. The status effect will not rerun
                // because the filter has not changed, so the list has to be fetched here to show
                // edits made in detail.
                TextButton(onClick = {
                    mode.value = "list"
                    error.value = ""
                    scope.launch {
                        reloadList(
                            api = api,
                            token = token,
                            loading = loading,
                            error = error,
                            status = status,
                            canStaff = canStaff,
                            tickets = tickets
                        )
                    }
                }) { Text("Back") }
            }

            Text(
                text = if (mode.value == "create") "New ticket" else "Tickets",
                color = HexaNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            if (mode.value == "list") {
                // Resets the form each time so a draft from an earlier visit does not carry over;
                // the priority goes back to "normal".
                TextButton(onClick = {
                    mode.value = "create"
                    error.value = ""
                    subject.value = ""
                    body.value = ""
                    priority.value = "normal"
                }) { Text("New") }
            } else {
                Spacer(modifier = Modifier.height(1.dp))
            }
        }

        // A single error line serves every mode, shown above the mode content.
        if (error.value.isNotBlank()) {
            Text(text = error.value, modifier = Modifier.padding(bottom = 8.dp), color = HexaClockOut)
        }

        when (mode.value) {
            "create" -> {
                OutlinedTextField(
                    value = subject.value,
                    onValueChange = { subject.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Subject") },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Tapping the anchor toggles the menu; choosing an item or dismissing closes it.
                ExposedDropdownMenuBox(
                    expanded = priorityMenuOpen.value,
                    onExpandedChange = { priorityMenuOpen.value = !priorityMenuOpen.value }
                ) {
                    // Read-only, so the empty `onValueChange` never fires; the value is the stored
                    // level capitalised, for example "urgent" becomes "Urgent".
                    OutlinedTextField(
                        value = priority.value.replaceFirstChar { it.uppercase() },
                        onValueChange = {},
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Priority") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = priorityMenuOpen.value) }
                    )
                    ExposedDropdownMenu(expanded = priorityMenuOpen.value, onDismissRequest = { priorityMenuOpen.value = false }) {
                        // These lowercase keys are the values sent as `priority`; only the label
                        // is capitalised.
                        listOf("low", "normal", "high", "urgent").forEach { level ->
                            DropdownMenuItem(
                                text = { Text(level.replaceFirstChar { it.uppercase() }) },
                                onClick = {
                                    priority.value = level
                                    priorityMenuOpen.value = false
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                OutlinedTextField(
                    value = body.value,
                    onValueChange = { body.value = it },
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    label = { Text("Describe the issue") }
                )
                Spacer(modifier = Modifier.height(12.dp))

                // Creates the ticket and then opens it in detail. On failure the form stays with
                // its inputs intact and the error shown.
                Button(
                    onClick = {
                        scope.launch {
                            // Setting loading first disables this button, which blocks a double
                            // tap from posting twice.
                            loading.value = true
                            error.value = ""

                            // Subject and body are trimmed before sending, so the server receives
                            // no leading or trailing whitespace.
                            val response = api.post(
                                mapOf(
                                    "action" to "ticket_create",
                                    "token" to token,
                                    "subject" to subject.value.trim(),
                                    "body" to body.value.trim(),
                                    "priority" to priority.value
                                )
                            )

                            // Cleared before the success check so a failure leaves the button
                            // enabled; `openTicket` sets it again for its own request.
                            loading.value = false
                            if (!response.success) {
                                error.value = response.message
                                return@launch
                            }

                            // The new id comes from `ticket_id`; `optInt` gives 0 when the key is
                            // missing or not a number.
                            openTicket(
                                api = api,
                                token = token,
                                loading = loading,
                                error = error,
                                canStaff = canStaff,
                                ticket = ticket,
                                messages = messages,
                                selectedId = selectedId,
                                mode = mode,
                                reply = reply,
                                id = response.data.optInt("ticket_id")
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading.value && subject.value.trim().length >= 2 && body.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
                ) { Text(if (loading.value) "Saving..." else "Create ticket") }
            }

            "detail" -> {
                // Copied to a local so the null check holds for the whole block. If `openTicket`
                // got no ticket object, the header and status buttons are skipped but the thread
                // and reply box still show.
                val current = ticket.value
                if (current != null) {
                    Text(current.subject, color = HexaNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Status and priority joined with a dot, for example "In progress · High";
                    // unknown statuses read "Open" through `ticketStatusLabel`.
                    Text(
                        "${ticketStatusLabel(current.status)} · ${current.priority.replaceFirstChar { it.uppercase() }}",
                        color = HexaMuted,
                        fontSize = 13.sp
                    )
                    // Requester and company appear only to staff and only when a requester name
                    // exists; a blank company is filtered out, so just the requester shows with no
                    // trailing separator.
                    if (canStaff.value && current.requesterName.isNotBlank()) {
                        Text(
                            listOf(current.requesterName, current.companyName)
                                .filter { it.isNotBlank() }
                                .joinToString(" · "),
                            color = HexaMuted,
                            fontSize = 13.sp
                        )
                    }

                    if (canStaff.value) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // One button per status. The current status is a disabled filled
                            // button coloured teal so it reads as selected, and the other three
                            // can be tapped to change the status.
                            listOf("open" to "Open", "in_progress" to "In progress", "pending_customer" to "Waiting", "closed" to "Closed").forEach { (key, label) ->
                                if (current.status == key) {
                                    Button(
                                        onClick = {},
                                        modifier = Modifier.height(36.dp),
                                        enabled = false,
                                        colors = ButtonDefaults.buttonColors(
                                            disabledContainerColor = HexaTeal,
                                            disabledContentColor = Color.White
                                        )
                                    ) { Text(label, fontSize = 12.sp) }
                                } else {
                                    // Each click captures this loop's `key` and the `current.id`
                                    // from the render in which the button was built.
                                    OutlinedButton(
                                        onClick = {
                                            scope.launch {
                                                loading.value = true
                                                error.value = ""

                                                // Status-change request; on success the reply may
                                                // carry a fresh ticket and messages.
                                                val response = api.post(
                                                    mapOf(
                                                        "action" to "ticket_status",
                                                        "token" to token,
                                                        "ticket_id" to current.id,
                                                        "status" to key
                                                    )
                                                )

                                                loading.value = false
                                                if (!response.success) {
                                                    error.value = response.message
                                                    return@launch
                                                }

                                                // Falls back to the existing flag when the response
                                                // omits `can_staff`, so a partial reply does not
                                                // demote a staff user.
                                                canStaff.value = response.data.optBoolean("can_staff", canStaff.value)
                                                // The ticket and the messages are each replaced only
                                                // if present in the response; a missing part keeps
                                                // what is on screen.
                                                val ticketObj = response.data.optJSONObject("ticket")
                                                if (ticketObj != null) ticket.value = ticketObj.toHelpTicket()
                                                response.data.optJSONArray("messages")?.let {
                                                    messages.value = it.toTicketMessages()
                                                }
                                            }
                                        },
                                        modifier = Modifier.height(36.dp),
                                        enabled = !loading.value
                                    ) { Text(label, fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // `weight(1f)` gives the thread all remaining height, pinning the reply field and
                // buttons to the bottom of the column.
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Messages are keyed by id, so ids must be unique within the list, because
                    // Compose rejects duplicate keys in a lazy list.
                    items(messages.value, key = { it.id }) { message ->
                        val mine = message.mine
                        // Own messages are indented 32dp from the start with a teal border, and
                        // others 32dp from the end, giving a left/right chat layout.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = if (mine) 32.dp else 0.dp,
                                    end = if (mine) 0.dp else 32.dp
                                ),
                            colors = CardDefaults.cardColors(
                                containerColor = Color.White
                            ),
                            border = BorderStroke(
                                1.dp,
                                if (mine) HexaTeal.copy(alpha = 0.5f) else HexaOutline
                            )
                        ) {
                            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        if (mine) "You" else (message.authorName.ifBlank { "Support" }),
                                        color = HexaNavy,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(message.createdAt, color = HexaMuted, fontSize = 11.sp)
                                }
                                Text(message.body, color = HexaNavy)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                OutlinedTextField(
                    value = reply.value,
                    onValueChange = { reply.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reply") }
                )
                Spacer(modifier = Modifier.height(8.dp))

                // Posts the reply and refreshes the thread from the response. The button is
                // disabled while loading or while the text is blank.
                Button(
                    onClick = {
                        scope.launch {
                            loading.value = true
                            error.value = ""

                            // Uses `selectedId` rather than the ticket object, so a reply still
                            // goes to the opened id even when `ticket` is null.
                            val response = api.post(
                                mapOf(
                                    "action" to "ticket_reply",
                                    "token" to token,
                                    "ticket_id" to selectedId.intValue,
                                    "body" to reply.value.trim()
                                )
                            )

                            loading.value = false
                            if (!response.success) {
                                error.value = response.message
                                return@launch
                            }

                            // The draft is cleared only on success; after a failure the text stays
                            // for a retry.
                            reply.value = ""
                            // Same merge rules as the status change: keep the old staff flag, and
                            // replace the ticket and messages only when returned.
                            canStaff.value = response.data.optBoolean("can_staff", canStaff.value)
                            val ticketObj = response.data.optJSONObject("ticket")
                            if (ticketObj != null) ticket.value = ticketObj.toHelpTicket()
                            response.data.optJSONArray("messages")?.let {
                                messages.value = it.toTicketMessages()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    enabled = !loading.value && reply.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
                ) { Text(if (loading.value) "Sending..." else "Send") }
                // Passed the "ticket" kind and the currently selected ticket id.
                PhotoAttach(api, token, "ticket", selectedId.intValue)
            }

            else -> {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The first chip's empty key asks for all statuses; the other keys match the
                    // ones used by `ticketStatusLabel`.
                    listOf("" to "All", "open" to "Open", "in_progress" to "In progress", "pending_customer" to "Waiting", "closed" to "Closed").forEach { (key, label) ->
                        FilterChip(
                            selected = status.value == key,
                            onClick = { status.value = key },
                            label = { Text(label) }
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))

                // The spinner shows only when nothing is listed yet. During a reload with tickets
                // already loaded, the old list stays until the response replaces it.
                if (loading.value && tickets.value.isEmpty()) {
                    CircularProgressIndicator(color = HexaTeal)
                } else if (tickets.value.isEmpty()) {
                    // The empty-list notice is left blank when an error is present, because the
                    // error line above already explains why the list is empty.
                    Text(if (error.value.isBlank()) "No tickets in this list." else "", color = HexaMuted)
                } else {
                    // Keyed by ticket id, so the ids in one response must be unique.
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(tickets.value, key = { it.id }) { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                border = BorderStroke(1.dp, HexaOutline)
                            ) {
                                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Text(item.subject, color = HexaNavy, fontWeight = FontWeight.Bold)
                                        Text(ticketStatusLabel(item.status), color = HexaMuted)
                                    }
                                    Text(item.priority.replaceFirstChar { it.uppercase() }, color = HexaMuted, fontSize = 12.sp)
                                    Text(item.updatedAt, color = HexaMuted, fontSize = 11.sp)
                                    // Same staff-only requester line as in detail, at a smaller
                                    // size.
                                    if (canStaff.value && item.requesterName.isNotBlank()) {
                                        Text(
                                            listOf(item.requesterName, item.companyName)
                                                .filter { it.isNotBlank() }
                                                .joinToString(" · "),
                                            color = HexaMuted,
                                            fontSize = 12.sp
                                        )
                                    }
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        // Opening is asynchronous: the list stays on screen until
                                        // `openTicket` succeeds and switches the mode.
                                        OutlinedButton(onClick = {
                                            scope.launch {
                                                openTicket(
                                                    api = api,
                                                    token = token,
                                                    loading = loading,
                                                    error = error,
                                                    canStaff = canStaff,
                                                    ticket = ticket,
                                                    messages = messages,
                                                    selectedId = selectedId,
                                                    mode = mode,
                                                    reply = reply,
                                                    id = item.id
                                                )
                                            }
                                        }) { Text("Open") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps server status keys to display labels. Any other value, including an empty string, reads
 * "Open"; "resolved", for example, shows as "Open".
 */
fun ticketStatusLabel(status: String): String {
    return when (status) {
        "pending_customer" -> "Waiting"
        "in_progress" -> "In progress"
        "closed" -> "Closed"
        else -> "Open"
    }
}

/**
 * A null array yields an empty list, and entries that are not JSON objects are skipped rather than
 * turned into empty tickets.
 */
private fun JSONArray?.toHelpTickets(): List<HelpTicket> {
    if (this == null) return emptyList()
    val out = mutableListOf<HelpTicket>()
    for (i in 0 until this.length()) {
        val obj = optJSONObject(i) ?: continue
        out += obj.toHelpTicket()
    }
    return out
}

/**
 * Missing keys give org.json defaults: 0 for the id and "" for the strings, so a bare object
 * becomes a ticket with id 0 and blank fields.
 */
fun JSONObject.toHelpTicket(): HelpTicket {
    return HelpTicket(
        id = optInt("id"),
        subject = optString("subject"),
        status = optString("status"),
        priority = optString("priority"),
        updatedAt = optString("updated_at"),
        companyName = optString("company_name"),
        requesterName = optString("requester_name")
    )
}

/**
 * Null input gives an empty list and non-object entries are skipped; a missing `mine` or `staff`
 * reads false, so such messages render as someone else's.
 */
fun JSONArray?.toTicketMessages(): List<TicketMessage> {
    if (this == null) return emptyList()
    val out = mutableListOf<TicketMessage>()
    for (i in 0 until this.length()) {
        val obj = optJSONObject(i) ?: continue
        out += TicketMessage(
            id = obj.optInt("id"),
            body = obj.optString("body"),
            createdAt = obj.optString("created_at"),
            authorName = obj.optString("author_name"),
            staff = obj.optBoolean("staff"),
            mine = obj.optBoolean("mine"),
        )
    }
    return out
}

/**
 * Fetches the list for the current filter into `tickets`. On failure the previous list stays in
 * place and only the error is set.
 */
suspend fun reloadList(
    api: ClockApi,
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableState<String>,
    canStaff: MutableState<Boolean>,
    tickets: MutableState<List<HelpTicket>>
) {
    // The error is cleared before the request so a stale message does not linger through a
    // successful reload.
    loading.value = true
    error.value = ""

    val response = api.post(
        mapOf(
            "action" to "tickets_list",
            "token" to token,
            "status" to status.value
        )
    )

    loading.value = false
    if (!response.success) {
        error.value = response.message
        return
    }

    // Unlike the detail calls, a missing `can_staff` resets the flag to false here, so each list
    // load sets it anew.
    canStaff.value = response.data.optBoolean("can_staff", false)
    // A missing `tickets` array becomes an empty list through the null-receiver helper.
    tickets.value = response.data.optJSONArray("tickets").toHelpTickets()
}

/**
 * Loads one ticket and its messages, then switches to detail. On failure nothing but the error
 * changes, so the caller's current mode stays on screen.
 */
suspend fun openTicket(
    api: ClockApi,
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    canStaff: MutableState<Boolean>,
    ticket: MutableState<HelpTicket?>,
    messages: MutableState<List<TicketMessage>>,
    selectedId: MutableIntState,
    mode: MutableState<String>,
    reply: MutableState<String>,
    id: Int
) {
    loading.value = true
    error.value = ""

    val response = api.post(
        mapOf(
            "action" to "ticket_detail",
            "token" to token,
            "ticket_id" to id
        )
    )

    loading.value = false
    if (!response.success) {
        error.value = response.message
        return
    }

    // A missing flag keeps the previous value, as in the reply and status handlers.
    canStaff.value = response.data.optBoolean("can_staff", canStaff.value)
    val ticketObj = response.data.optJSONObject("ticket")
    // Unlike the reply and status handlers, a missing ticket object clears the stored ticket, so
    // the detail header hides instead of showing the previous ticket.
    ticket.value = if (ticketObj != null) ticketObj.toHelpTicket() else null
    messages.value = response.data.optJSONArray("messages").toTicketMessages()
    // The id, the mode switch and the cleared draft come after the data is stored, so the detail
    // view first renders with the new ticket, and a failed open leaves the old selection intact.
    selectedId.intValue = id
    mode.value = "detail"
    reply.value = ""
}
