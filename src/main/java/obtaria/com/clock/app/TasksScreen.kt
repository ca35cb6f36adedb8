/*
 * Shows a work-task screen that switches between three modes kept in local state: a filtered task
 * list, one task's detail with status chips and comments, and a form for creating a task. Each
 * server exchange goes through api.post with an "action" key and the session token, and each
 * result is read from its success flag, message and JSON data. The list is fetched by the
 * top-level reloadList, which writes straight into the screen's state holders, so the screen hands
 * it those holders rather than values. A single loading flag and a single error string are shared
 * by every mode, so any request shows its spinner and message in whatever mode is on screen.
 * Mappers at the end turn JSON arrays and objects into WorkTask and TaskComment values, using zero
 * or empty strings for missing fields.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaClockOut
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mode is chosen in this order: `creating` first, then `selectedId` greater than zero,
 * otherwise the list. openId lets the caller open one task's detail on entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    modifier: Modifier = Modifier,
    api: ClockApi,
    token: String,
    openId: Int = 0,
    onBack: () -> Unit
) {
    // Coroutines started from button handlers run in this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // These holders are kept as MutableState objects, not only as delegated vars, because
    // reloadList and TaskCardContent take the holders themselves. Writes through either path
    // update the same state.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val tasksState = remember { mutableStateOf<List<WorkTask>>(emptyList()) }
    val tasks by tasksState
    // Starts false, so the Mine/All chips stay hidden until a list response reports can_manage as
    // true.
    val canManageState = remember { mutableStateOf(false) }
    val canManage by canManageState

    // list filters (server-side)
    val viewState = remember { mutableStateOf("mine") }
    // Either "mine" or "all". It is sent as the "view" field of tasks_list, and changing it
    // restarts the list-loading effect below.
    var view by viewState
    val statusState = remember { mutableStateOf("") } // "" = all, or pending/in_progress/done
    var status by statusState

    // which task is open: 0 = list, >0 = detail id
    var selectedId by remember { mutableStateOf(0) }
    // Holds the last fetched task. While it is null in detail mode, the spinner is shown.
    var detail by remember { mutableStateOf<WorkTask?>(null) }
    var comments by remember { mutableStateOf<List<TaskComment>>(emptyList()) }
    var commentDraft by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }

    // create form
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var priority by remember { mutableStateOf("medium") }
    var dueDate by remember { mutableStateOf("") }
    var assigneeId by remember { mutableStateOf(0) } // 0 = unassigned
    // Filled only when "+ New" is tapped. If staff_list fails, it keeps its previous contents and
    // no error is shown.
    var assignees by remember { mutableStateOf<List<NamedItem>>(emptyList()) }
    var priorityOpen by remember { mutableStateOf(false) }
    var assigneeOpen by remember { mutableStateOf(false) }

    // A zero-argument local wrapper. The call inside resolves to the eight-argument top-level
    // reloadList because the arities differ, so handlers can simply call reloadList().
    suspend fun reloadList() = reloadList(token, api, loadingState, errorState, viewState, statusState, canManageState, tasksState)

    // open the given task directly
    LaunchedEffect(openId) {
        // Only a positive id opens detail. The effect is keyed on openId, so it runs again only
        // when the caller passes a different id.
        if (openId > 0) selectedId = openId
    }

    // first load + whenever filters change, reload the list
    LaunchedEffect(view, status) { reloadList() }

    Column(modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        // header strip
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back appears only in the form or in detail. Otherwise a Spacer keeps three children
            // in the row, so "Tasks" stays the middle item under SpaceBetween.
            if (creating || selectedId > 0) {
                // Leaving the form only clears `creating`, so typed fields survive until the next
                // "+ New". Leaving detail clears the selection and refetches the list, so status
                // changes made in detail show up there.
                TextButton(onClick = {
                    if (creating) {
                        creating = false
                    } else {
                        selectedId = 0
                        detail = null
                        scope.launch { reloadList() }
                    }
                }) { Text("Back") }
            } else {
                Spacer(Modifier.height(1.dp))
            }
            Text("Tasks", color = HexaNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (selectedId == 0 && !creating) {
                TextButton(onClick = {
                    creating = true
                    error = ""
                    scope.launch {
                        // The staff list is fetched each time the form opens. The form appears at
                        // once, offering only "Unassigned" until this response arrives.
                        val r = api.post(mapOf("action" to "staff_list", "token" to token))
                        if (r.success) {
                            val arr = r.data.optJSONArray("staff")
                            val out = mutableListOf<NamedItem>()
                            // Entries that are not JSON objects are skipped. A missing id becomes
                            // 0 and a missing name becomes "".
                            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                                out.add(NamedItem(it.optInt("id", 0), it.optString("name", "")))
                            }
                            assignees = out
                        }
                    }
                }) { Text("+ New") }
            } else {
                Spacer(Modifier.height(1.dp))
            }
        }

        // The shared error line sits above whichever mode is showing. Each new request clears it
        // before it is sent.
        if (error.isNotBlank()) {
            Text(error, color = HexaClockOut, modifier = Modifier.padding(bottom = 8.dp))
        }

        when {
            // ---- create a new task
            creating -> {
                OutlinedTextField(
                    value = title, onValueChange = { title = it },
                    label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = description, onValueChange = { description = it },
                    label = { Text("Description") }, modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))

                // priority
                ExposedDropdownMenuBox(expanded = priorityOpen, onExpandedChange = { priorityOpen = !priorityOpen }) {
                    OutlinedTextField(
                        value = priority.replaceFirstChar { it.uppercase() },
                        onValueChange = {}, readOnly = true, label = { Text("Priority") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = priorityOpen) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = priorityOpen, onDismissRequest = { priorityOpen = false }) {
                        // These three lower-case strings are the only priorities the form can
                        // send.
                        listOf("low", "medium", "high").forEach { v ->
                            DropdownMenuItem(
                                text = { Text(v.replaceFirstChar { it.uppercase() }) },
                                onClick = { priority = v; priorityOpen = false }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                // Free text with no format check here. It is sent exactly as typed, and an empty
                // field is sent as an empty string.
                OutlinedTextField(
                    value = dueDate, onValueChange = { dueDate = it },
                    label = { Text("Due date (optional)") }, placeholder = { Text("YYYY-MM-DD") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )

                // assignee
                Spacer(Modifier.height(8.dp))
                ExposedDropdownMenuBox(expanded = assigneeOpen, onExpandedChange = { assigneeOpen = !assigneeOpen }) {
                    // Falls back to "Unassigned" when assigneeId is 0 or is not in the current
                    // assignees list.
                    val selName = assignees.firstOrNull { it.id == assigneeId }?.name ?: "Unassigned"
                    OutlinedTextField(
                        value = selName, onValueChange = {}, readOnly = true, label = { Text("Assign to") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = assigneeOpen) },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = assigneeOpen, onDismissRequest = { assigneeOpen = false }) {
                        // 0 stands for no assignee and is sent unchanged as assigned_to_user_id.
                        DropdownMenuItem(text = { Text("Unassigned") }, onClick = { assigneeId = 0; assigneeOpen = false })
                        assignees.forEach { a ->
                            DropdownMenuItem(text = { Text(a.name) }, onClick = { assigneeId = a.id; assigneeOpen = false })
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        scope.launch {
                            loading = true
                            error = ""
                            // The title is not checked before sending. Any rejection comes back
                            // through r.message and is shown on the shared error line.
                            val r = api.post(
                                mapOf(
                                    "action" to "task_create", "token" to token, "title" to title,
                                    "description" to description, "priority" to priority,
                                    "due_date" to dueDate, "assigned_to_user_id" to assigneeId
                                )
                            )
                            // Loading is cleared before the result is checked, so the button turns
                            // on again after a failure as well.
                            loading = false
                            // On failure the form keeps its values, so the user can correct them
                            // and retry.
                            if (!r.success) { error = r.message; return@launch }
                            // The fields are reset to their starting values only after success.
                            // Then the form closes and the list is refetched with the current
                            // filters.
                            title = ""
                            description = ""
                            priority = "medium"
                            dueDate = ""
                            assigneeId = 0
                            creating = false
                            reloadList()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
                ) { Text(if (loading) "Saving..." else "Create task") }
            }

            // ---- a single task detail
            selectedId > 0 -> {
                // Copying into a local val allows the null check to smart-cast t for the rest of
                // the branch.
                val t = detail
                // The shared loading flag also covers later requests, such as a status change or a
                // comment post, so the detail is replaced by the spinner until each one ends.
                if (loading || t == null) {
                    CircularProgressIndicator(color = HexaTeal)
                } else {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        item {
                            Text(t.title, color = HexaNavy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            // For example, status "in_progress" and priority "high" render as "In
                            // progress · High".
                            Text(statusLabel(t.status) + " · " + t.priority.replaceFirstChar { it.uppercase() }, color = HexaMuted)
                            if (t.assignedToName.isNotBlank()) Text("Assigned to ${t.assignedToName}", color = HexaMuted, fontSize = 13.sp)
                            if (t.dueDate.isNotBlank()) Text("Due ${t.dueDate}", color = HexaMuted, fontSize = 13.sp)
                            if (t.description.isNotBlank()) {
                                Spacer(Modifier.height(8.dp)); Text(t.description, color = HexaNavy)
                            }

                            Spacer(Modifier.height(12.dp))
                            // status quick-change
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // One chip per status. Tapping the chip for the current status
                                // sends nothing.
                                listOf("pending", "in_progress", "done").forEach { s ->
                                    FilterChip(
                                        selected = t.status == s,
                                        onClick = {
                                            if (t.status != s) {
                                                // On success only the local detail copy changes. The
                                                // list shows the new status after Back triggers its
                                                // reload.
                                                scope.launch {
                                                    loading = true
                                                    error = ""
                                                    val r = api.post(
                                                        mapOf(
                                                            "action" to "task_update_status", "token" to token,
                                                            "task_id" to t.id, "status" to s
                                                        )
                                                    )
                                                    loading = false
                                                    if (!r.success) { error = r.message; return@launch }
                                                    // copy keeps every other field of the task and
                                                    // replaces only its status.
                                                    detail = t.copy(status = s)
                                                }
                                            }
                                        },
                                        label = { Text(statusLabel(s)) }
                                    )
                                }
                            }

                            Spacer(Modifier.height(16.dp))
                            Text("Comments", color = HexaNavy, fontWeight = FontWeight.SemiBold)
                        }
                        // Compose requires distinct keys within one lazy list, so comment ids from
                        // the server must be unique.
                        items(comments, key = { it.id }) { c ->
                            Text("${c.userName}${if (c.createdAt.isNotBlank()) " · ${c.createdAt}" else ""}", color = HexaMuted, fontSize = 12.sp)
                            Text(c.body, color = HexaNavy)
                            Spacer(Modifier.height(10.dp))
                        }
                        item {
                            OutlinedTextField(value = commentDraft, onValueChange = { commentDraft = it }, label = { Text("Add a comment") }, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                            // The button is enabled only when no request is running and the draft
                            // has non-blank text. The body is sent untrimmed.
                            Button(
                                onClick = {
                                    scope.launch {
                                        loading = true
                                        error = ""
                                        val r = api.post(
                                            mapOf(
                                                "action" to "task_add_comment", "token" to token,
                                                "task_id" to t.id, "body" to commentDraft
                                            )
                                        )
                                        loading = false
                                        if (!r.success) { error = r.message; return@launch }
                                        // The draft is cleared only after the comment is accepted.
                                        // A second task_detail call then refreshes both the task
                                        // and its comments. If that refresh fails, the old
                                        // comments stay and no error is shown.
                                        commentDraft = ""
                                        // refresh the task with its comments
                                        val d = api.post(mapOf("action" to "task_detail", "token" to token, "task_id" to t.id))
                                        if (d.success) {
                                            d.data.optJSONObject("task")?.let { detail = it.toWorkTask() }
                                            comments = toTaskComments(d.data.optJSONArray("comments"))
                                        }
                                    }
                                },
                                enabled = !loading && commentDraft.isNotBlank(),
                                colors = ButtonDefaults.buttonColors(containerColor = HexaTeal)
                            ) { Text("Post comment") }
                            PhotoAttach(api, token, "task", t.id)
                        }
                    }
                }

                // This effect lives inside the detail branch. It runs when the branch enters
                // composition and again whenever selectedId changes, so opening from a list tap or
                // from openId both fetch the task.
                LaunchedEffect(selectedId) {
                    loading = true
                    error = ""
                    val r = api.post(mapOf("action" to "task_detail", "token" to token, "task_id" to selectedId))
                    loading = false
                    if (!r.success) { error = r.message; return@LaunchedEffect }
                    // If the response has no "task" object, detail stays null and the spinner
                    // remains on screen.
                    detail = r.data.optJSONObject("task")?.toWorkTask()
                    comments = toTaskComments(r.data.optJSONArray("comments"))
                }
            }

            // ---- the list (default)
            else -> {
                // The Mine/All chips are shown only when the last list response granted
                // can_manage.
                if (canManage) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = view == "mine", onClick = { view = "mine" }, label = { Text("Mine") })
                        FilterChip(selected = view == "all", onClick = { view = "all" }, label = { Text("All") })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The empty string stands for all statuses and is sent as-is in the status
                    // field.
                    FilterChip(selected = status == "", onClick = { status = "" }, label = { Text("All") })
                    FilterChip(selected = status == "pending", onClick = { status = "pending" }, label = { Text("Pending") })
                    FilterChip(selected = status == "in_progress", onClick = { status = "in_progress" }, label = { Text("In progress") })
                    FilterChip(selected = status == "done", onClick = { status = "done" }, label = { Text("Done") })
                }
                Spacer(Modifier.height(8.dp))

                // The empty-list message appears only when there is no error. After a failed load,
                // the error line above is the only message, and the lazy list draws whatever tasks
                // were kept.
                if (loading) {
                    CircularProgressIndicator(color = HexaTeal)
                } else if (error.isBlank() && tasks.isEmpty()) {
                    Text("No tasks in this list.", color = HexaMuted)
                } else {
                    LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(tasks, key = { it.id }) { t ->
                            ElevatedCard(onClick = { selectedId = t.id }, modifier = Modifier.fillMaxWidth()) {
                                // Passes the holder rather than its value, so the card reads the
                                // current view when it composes.
                                TaskCardContent(t, viewState)
                            }
                        }
                    }
                }
            }
        }
    }
}

// ---- helpers ----

/** A task's card in the list: title, status and priority, and the assignee in the "all" view. */
@Composable
fun TaskCardContent(t: WorkTask, view: MutableState<String>) {
    Column(Modifier.padding(12.dp)) {
        Text(t.title, color = HexaNavy, fontWeight = FontWeight.Bold)
        Text(statusLabel(t.status) + " · " + t.priority.replaceFirstChar { it.uppercase() }, color = HexaMuted, fontSize = 13.sp)
        // The assignee line appears only in the "all" view, and only when a name came back.
        if (view.value == "all" && t.assignedToName.isNotBlank()) Text("→ ${t.assignedToName}", color = HexaMuted, fontSize = 12.sp)
    }
}

// fetches the list once more when the first attempt failed without any data
suspend fun reloadList(
    token: String,
    api: ClockApi,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    view: MutableState<String>,
    status: MutableState<String>,
    canManage: MutableState<Boolean>,
    tasks: MutableState<List<WorkTask>>
) {
    // The loading flag is raised and the error cleared before the request, so the list shows the
    // spinner for the whole call, including any retry.
    loading.value = true
    error.value = ""
    // The same map is reused for a retry, so both attempts use the filter values read at this
    // point.
    val request = mapOf("action" to "tasks_list", "token" to token, "view" to view.value, "status" to status.value)
    var r = api.post(request)
    // JSONObject.length counts keys, so the retry fires only when the call failed and its data has
    // no keys. For example, a failure with {} posts again, while a failure carrying any key does
    // not. Only the last attempt's result is used.
    if (!r.success && r.data.length() == 0) r = api.post(request)
    loading.value = false
    // On failure, tasks and canManage keep their previous values, so the last list stays under the
    // error.
    if (!r.success) { error.value = r.message; return }
    // A missing can_manage key counts as false, which hides the Mine/All chips.
    canManage.value = r.data.optBoolean("can_manage", false)
    tasks.value = toWorkTasks(r.data.optJSONArray("tasks"))
}

/**
 * For example, "done" becomes "Done". Any other value, including an empty or unknown status, shows
 * as "Pending".
 */
private fun statusLabel(s: String): String = when (s) {
    "in_progress" -> "In progress"
    "done" -> "Done"
    else -> "Pending"
}

// ---- mappers ----

private fun toWorkTasks(arr: JSONArray?): List<WorkTask> {
    // A null array gives an empty list. Non-object entries are skipped, and the rest keep their
    // server order.
    val out = mutableListOf<WorkTask>()
    if (arr == null) return out
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it.toWorkTask()) }
    return out
}

/**
 * The arguments are positional, so their order must match the WorkTask constructor. Missing keys
 * become 0 or "".
 */
private fun JSONObject.toWorkTask(): WorkTask {
    return WorkTask(
        optInt("id", 0),
        optString("title", ""),
        optString("description", ""),
        optString("status", ""),
        optString("priority", ""),
        optString("due_date", ""),
        optInt("assigned_to_user_id", 0),
        optString("assigned_to_name", ""),
        optString("created_by_name", "")
    )
}

/**
 * Works like toWorkTasks: a null array gives an empty list, and non-object entries are skipped.
 */
private fun toTaskComments(arr: JSONArray?): List<TaskComment> {
    val out = mutableListOf<TaskComment>()
    if (arr == null) return out
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
        // Positional fields, in order: id, body, created_at and user_name, each defaulting to 0 or
        // "" when absent.
        out.add(TaskComment(it.optInt("id", 0), it.optString("body", ""), it.optString("created_at", ""), it.optString("user_name", "")))
    }
    return out
}
