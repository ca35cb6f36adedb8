/*
 * Shows a chat screen that switches between three views stored in one string state: the thread
 * list, a people picker for starting a direct message, and a single open thread. The list view
 * calls chat_list every 8 seconds while it is shown. The thread view calls chat_messages every 5
 * seconds with a since_id cursor and merges the replies into the message list. Most state is kept
 * in remembered MutableState holders that are passed to openThread and the action helpers, so
 * those helpers can change the thread and the view. Opening a thread resets this per-thread state,
 * which restarts the message-polling effect for the new kind and id.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * When openId is positive and openKind is not blank, the screen opens straight into that thread;
 * otherwise it starts on the list view.
 */
@Composable
fun ChatScreen(
    modifier: Modifier = Modifier,
    api: ClockApi,
    token: String,
    openKind: String = "",
    openId: Int = 0,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val viewState = remember { mutableStateOf("list") } // list | people | thread
    var view by viewState
    // Several values are kept as holder objects as well as delegated variables, because openThread
    // and the action helpers take the holders and write to them directly.
    val threadKindState = remember { mutableStateOf("") }
    val threadKind by threadKindState
    val threadIdState = remember { mutableIntStateOf(0) }
    val threadId by threadIdState
    val threadTitleState = remember { mutableStateOf("") }
    var threadTitle by threadTitleState
    var channels by remember { mutableStateOf(listOf<ChatThread>()) }
    var groups by remember { mutableStateOf(listOf<ChatThread>()) }
    var directs by remember { mutableStateOf(listOf<ChatThread>()) }
    var people by remember { mutableStateOf(listOf<NamedItem>()) }
    val messagesState = remember { mutableStateOf(listOf<ChatMessage>()) }
    var messages by messagesState
    val draftState = remember { mutableStateOf("") }
    var draft by draftState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val listState = rememberLazyListState()

    // With silent set, the spinner flag is left alone, so background refreshes do not flash the
    // loading indicator. On failure the error text is set and the lists already shown are kept.
    suspend fun loadList(silent: Boolean = false) {
        if (!silent) loading = true
        val request = mapOf("action" to "chat_list", "token" to token)
        var resp = api.post(request)
        // Retry once when the call failed without any response body.
        if (!resp.success && resp.data.length() == 0) {
            resp = api.post(request)
        }
        // The loading flag is cleared on both success and failure, so the spinner cannot stay up
        // after a failed call.
        loading = false
        if (!resp.success) {
            error = resp.message
            return
        }
        error = ""
        channels = resp.data.optJSONArray("channels").toChatThreads()
        groups = resp.data.optJSONArray("groups").toChatThreads()
        directs = resp.data.optJSONArray("directs").toChatThreads()
        people = resp.list("people")
    }

    // The text is trimmed before the empty check, so a draft of only spaces is never sent. The
    // sending flag is only read here and is not set; the reply helper receives its holder.
    fun sendNow() {
        val text = draft.trim()
        if (text.isEmpty() || sending) return
        scope.launch {
            runCatching {
                // runCatching swallows any exception from the reply helper, so the line below that
                // resets sending still runs and the Send button becomes usable again.
                SendChatReply(api, token, text, context, sendingState, errorState, threadKindState, threadIdState, draftState, messagesState)()
            }
            sending = false
        }
    }

    // The title is passed as blank, so the header reads "Chat" until the first message fetch
    // returns a title.
    LaunchedEffect(openKind, openId) {
        if (openId > 0 && openKind.isNotBlank()) {
            openThread(threadKindState, threadIdState, threadTitleState, messagesState, draftState, errorState, loadingState, viewState, openKind, openId, "")
        }
    }

    // This effect is keyed on view. Leaving the list cancels the endless refresh loop, and
    // returning to it restarts the loop with a load that shows the spinner.
    LaunchedEffect(view) {
        if (view == "list") {
            loadList()
            while (true) {
                delay(8_000)
                loadList(silent = true)
            }
        }
    }

    // The effect restarts whenever the view, kind or id changes. Each restart resets sinceId to 0
    // and firstFetch to true, so the first response after opening a thread replaces the list
    // instead of merging into it.
    LaunchedEffect(view, threadKind, threadId) {
        if (view != "thread" || threadId <= 0) return@LaunchedEffect
        var sinceId = 0
        var firstFetch = true
        while (true) {
            val request = mapOf("action" to "chat_messages", "token" to token, "kind" to threadKind, "id" to threadId, "since_id" to sinceId)
            var resp = api.post(request)
            // On the first fetch, retry once when the call failed without any response body.
            if (firstFetch && !resp.success && resp.data.length() == 0) {
                resp = api.post(request)
            }
            if (resp.success) {
                val fetched = resp.data.optJSONArray("messages").toChatMessages()
                // A cursor of 0 means a full load, which replaces the messages. A later poll
                // merges into them: with ids 1, 2, 3 held and sinceId 3, a reply containing id 4
                // gives 1 to 4, and the cursor moves to 4.
                messages = if (sinceId != 0) mergeChatMessages(messages, fetched) else fetched
                // If no messages are held, the cursor keeps its old value instead of dropping
                // back.
                val newest = messages.maxOfOrNull { it.id } ?: sinceId
                if (newest > sinceId) sinceId = newest
                val t = resp.data.optString("title")
                if (t.isNotBlank()) threadTitle = t
                error = ""
            } else if (firstFetch) {
                error = resp.message
            }
            // Only openThread sets loading to true, so the thread spinner shows only until the
            // first response arrives.
            loading = false
            delay(5_000)
            // The flag is cleared after the first pass, so only the first request gets the extra
            // retry.
            firstFetch = false
        }
    }

    // The effect is keyed on the message count, so it scrolls to the newest message only when a
    // poll adds or removes messages. A merge that only replaces existing ids does not scroll.
    LaunchedEffect(messages.size, view) {
        if (view == "thread" && messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        // The header row uses SpaceBetween with a weighted title, so a spacer takes the place of
        // whichever button is hidden.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (view == "list") {
                Spacer(Modifier.height(1.dp))
            } else {
                // Going back clears the error and sets view to list, which restarts the list
                // refresh effect.
                TextButton(onClick = {
                    view = "list"
                    error = ""
                }) {
                    Text("Back")
                }
            }
            // The thread title falls back to "Chat" while it is still blank, for example before
            // the first fetch has returned.
            Text(
                if (view == "thread") threadTitle.ifBlank { "Chat" } else if (view == "people") "New message" else "Chat",
                color = HexaNavy,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            if (view == "list") {
                TextButton(onClick = {
                    error = ""
                    view = "people"
                }) { Text("New") }
            } else {
                Spacer(Modifier.height(1.dp))
            }
        }

        if (error.isNotBlank()) {
            Text(error, color = HexaClockOut, modifier = Modifier.padding(bottom = 8.dp))
        }

        if (view == "people") {
            if (people.isEmpty()) {
                Text("No one else is available in this company.", color = HexaMuted)
            } else {
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(people, key = { "person-${it.id}" }) { p ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // People with an id of zero or less cannot be opened. The
                                    // click shows an error and stays on the picker instead of
                                    // calling the action.
                                    if (p.id <= 0) {
                                        error = "That person is not available for chat."
                                        view = "people"
                                        return@clickable
                                    }
                                    // The action object gets the state holders it needs to load
                                    // the direct thread and switch the view, and it is run at once
                                    // by invoking it.
                                    OpenDirectChatAction(scope, api, token, p, loadingState, errorState, threadKindState, threadIdState, threadTitleState, messagesState, draftState, viewState)()
                                },
                            shape = RoundedCornerShape(14.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                        ) {
                            with(PersonNameLabel(p)) { Content() }
                        }
                    }
                }
            }
        } else if (view == "thread") {
            // The spinner shows only while the first load is pending and no messages are held.
            // Later polls never set loading, so the list stays on screen.
            if (loading && messages.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp), color = HexaTeal)
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The "No messages yet" text is hidden while an error is shown, so an empty
                    // thread and a failed load do not look the same.
                    if (messages.isEmpty() && error.isBlank()) {
                        item { Text("No messages yet.", color = HexaMuted) }
                    }
                    // Messages are keyed by id. The merge keeps ids unique, and ids of zero or
                    // less are dropped during parsing.
                    items(messages, key = { it.id }) { m ->
                        ChatBubble(m)
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { if (it.length <= 4000) draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Message") },
                        maxLines = 4,
                    )
                    Spacer(Modifier.padding(4.dp))
                    Button(
                        onClick = { sendNow() },
                        enabled = !sending && draft.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
                    ) { Text("Send") }
                }
            }
        } else {
            // The list spinner shows only while loading and all three thread lists are empty, so
            // refreshes keep the old rows visible.
            if (loading && channels.isEmpty() && groups.isEmpty() && directs.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp), color = HexaTeal)
            } else {
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The Channels and Direct headings are always shown, while Groups appears only
                    // when there are groups. Direct also shows a placeholder when it has no
                    // threads.
                    item { ChatSection("Channels") }
                    items(channels, key = { "channel-${it.id}" }) { ch ->
                        ChatThreadRow(ch, OpenChannelThreadAction(ch, threadKindState, threadIdState, threadTitleState, messagesState, draftState, errorState, loadingState, viewState))
                    }
                    if (groups.isNotEmpty()) {
                        item { ChatSection("Groups") }
                        items(groups, key = { "group-${it.id}" }) { g ->
                            ChatThreadRow(g, OpenGroupThreadAction(g, threadKindState, threadIdState, threadTitleState, messagesState, draftState, errorState, loadingState, viewState))
                        }
                    }
                    item { ChatSection("Direct") }
                    if (directs.isEmpty()) {
                        item { Text("No direct messages yet.", color = HexaMuted) }
                    }
                    items(directs, key = { "direct-${it.id}" }) { d ->
                        ChatThreadRow(d, OpenDirectThreadAction(d, threadKindState, threadIdState, threadTitleState, messagesState, draftState, errorState, loadingState, viewState))
                    }
                }
            }
        }
    }
}

/**
 * Section heading placed between the groups of thread rows in the list view.
 */
@Composable
private fun ChatSection(label: String) {
    Text(
        label,
        color = HexaMuted,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Resets the per-thread state and switches the view to "thread". The message-polling effect then
 * starts for the new kind and id.
 */
fun openThread(
    kindState: MutableState<String>,
    threadIdState: MutableIntState,
    titleState: MutableState<String>,
    messagesState: MutableState<List<ChatMessage>>,
    draftState: MutableState<String>,
    errorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    modeState: MutableState<String>,
    kind: String,
    id: Int,
    title: String,
) {
    // Clearing the messages and setting loading to true makes the thread view show its spinner
    // until the polling effect gets its first response. Setting the view to "thread" starts that
    // effect.
    kindState.value = kind
    threadIdState.intValue = id
    titleState.value = title
    messagesState.value = listOf()
    draftState.value = ""
    errorState.value = ""
    loadingState.value = true
    modeState.value = "thread"
}

/**
 * The unread badge is hidden at 0 and capped in its text: 5 shows "5" and 150 shows "99+".
 */
@Composable
fun ChatThreadRow(thread: ChatThread, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(thread.name, color = HexaNavy, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (thread.preview.isNotBlank()) {
                    Text(
                        thread.preview,
                        color = HexaMuted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            if (thread.unread > 0) {
                Text(
                    if (thread.unread > 99) "99+" else thread.unread.toString(),
                    color = HexaTeal,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}

/**
 * Your own messages are aligned right on a mint card. Other people's messages are aligned left on
 * white, with the sender's name above the card when it is present.
 */
@Composable
private fun ChatBubble(message: ChatMessage) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
    ) {
        if (!message.mine && message.userName.isNotBlank()) {
            Text(message.userName, color = HexaMuted, fontSize = 12.sp)
        }
        Card(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = if (message.mine) HexaMint else Color.White),
        ) {
            Text(message.body, color = HexaNavy, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        // The length check keeps substring from throwing on short or empty timestamps. For text
        // shaped like "YYYY-MM-DD HH:MM:SS", characters 5 to 15 give "MM-DD HH:MM".
        if (message.createdAt.length >= 16) {
            Text(message.createdAt.substring(5, 16), color = HexaMuted, fontSize = 11.sp)
        }
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped. Missing fields
 * fall back to org.json's opt defaults, which are 0 for numbers and an empty string for text.
 */
fun JSONArray?.toChatThreads(): List<ChatThread> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        val j = optJSONObject(i) ?: return@mapNotNull null
        ChatThread(
            id = j.optInt("id"),
            name = j.optString("name"),
            preview = j.optString("preview"),
            unread = j.optInt("unread"),
        )
    }
}

/**
 * Entries that are not objects, or that have no positive id, are dropped, because toChatMessage
 * returns null for them.
 */
private fun JSONArray?.toChatMessages(): List<ChatMessage> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { i ->
        optJSONObject(i).toChatMessage()
    }
}

/**
 * A message with an id of zero or less is rejected, because the id is both the list key and the
 * since_id cursor.
 */
fun JSONObject?.toChatMessage(): ChatMessage? {
    if (this == null) return null
    val id = optInt("id")
    if (id <= 0) return null
    return ChatMessage(
        id = id,
        userName = optString("user_name"),
        body = optString("body"),
        createdAt = optString("created_at"),
        mine = optBoolean("mine"),
    )
}

/**
 * An incoming message replaces a held message that has the same id, and the result is sorted by
 * ascending id. For example, existing 1, 2, 3 merged with incoming 3 and 4 gives 1, 2, the new 3,
 * and 4.
 */
fun mergeChatMessages(existing: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
    val merged = LinkedHashMap<Int, ChatMessage>(existing.size.coerceAtLeast(16))
    for (message in existing) merged[message.id] = message
    for (message in incoming) merged[message.id] = message
    return merged.values.sortedBy { it.id }
}
