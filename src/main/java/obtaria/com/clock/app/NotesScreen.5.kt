package obtaria.com.clock.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaClockOut
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteEditor(
    note: HubNote, categories: List<NamedItem>, api: ClockApi, token: String, onClose: () -> Unit, onSaved: () -> Unit
) {
    // Editor state is keyed on note.id, so opening a different note resets these fields. The flags
    // below are not keyed and carry over.
    var title by remember(note.id) { mutableStateOf(note.title) }
    // Content holds either plain text or a serialized checklist. Only the matching field is filled
    // and the other starts empty.
    var body by remember(note.id) { mutableStateOf(if (isChecklist(note.content)) "" else note.content) }
    var items by remember(note.id) { mutableStateOf(if (isChecklist(note.content)) parseChecks(note.content) else emptyList()) }
    var checklist by remember(note.id) { mutableStateOf(isChecklist(note.content)) }
    var color by remember(note.id) { mutableStateOf(note.color) }
    var pinned by remember(note.id) { mutableStateOf(note.pinned) }
    var archived by remember(note.id) { mutableStateOf(note.archived) }
    var scope by remember(note.id) { mutableStateOf(note.scope) }
    var categoryId by remember(note.id) { mutableStateOf(note.categoryId) }
    var catExpanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope2 = rememberCoroutineScope(); val ctx = LocalContext.current
    val ink = noteInk(color); val bg = noteColor(color)

    fun save() {
        // Back, Save and Archive all call this. The guard stops a second request while one is in
        // flight, even though only the Save button is disabled.
        if (saving) return
        saving = true; error = ""
        // The payload is captured before launching, so edits made while the request runs are not
        // sent. The title is trimmed but the body is sent as typed.
        val payload = NoteSave(title.trim(), if (checklist) serializeChecks(items) else body,
            color, pinned, archived, scope, categoryId)
        scope2.launch {
            runCatching {
                // An id of 0 marks a note that does not exist on the server yet
                if (note.id == 0) api.createNote(token, ctx.packageName, payload)
                else api.updateNote(token, ctx.packageName, note.id, payload)
            }.onSuccess { onSaved(); onClose() }
              .onFailure { error = "Couldn't save" }
            // Runs after both success and failure, so the editor is re-enabled either way.
            saving = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(bg, RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // When the note is editable, Back saves and closes only on success. A failed save
            // keeps the editor open and shows the error. Read-only notes just close.
            TextButton(onClick = { if (note.canEdit) save() else onClose() }) { Text("Back", color = ink) }
            TextButton(onClick = { save() }, enabled = !saving) { Text(if (note.id == 0) "Create" else "Save", color = ink) }
        }
        OutlinedTextField(title, { title = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Title") }, enabled = note.canEdit)
        if (checklist) {
            items.forEachIndexed { i, c ->
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (c.done) "☑" else "☐", color = ink, fontSize = 18.sp,
                        modifier = Modifier.clickable { if (note.canEdit) items = items.toMutableList().also { it[i] = it[i].copy(done = !it[i].done) } })
                    OutlinedTextField(c.text, { t -> items = items.toMutableList().also { it[i] = it[i].copy(text = t) } },
                        modifier = Modifier.weight(1f).padding(start = 6.dp), placeholder = { Text("Item") }, enabled = note.canEdit)
                }
            }
            if (note.canEdit) TextButton(onClick = { items = items + CheckItem() }) { Text("Add item", color = ink) }
        } else {
            OutlinedTextField(body, { body = it }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { Text("Note") }, minLines = 6, enabled = note.canEdit)
        }
        ColorDots(color, ink) { if (note.canEdit) color = it }
        if (note.canEdit) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { pinned = !pinned }) { Text(if (pinned) "Unpin" else "Pin", color = ink) }
                // Only the text-to-checklist direction converts content. Each toggle back and
                // forth keeps whichever of body and items already exists, and save sends the one
                // matching the current mode.
                TextButton(onClick = { if (!checklist && body.isNotBlank()) { items = parseChecks(body); body = "" }; checklist = !checklist }) {
                    Text(if (checklist) "Text" else "Checklist", color = ink)
                }
                TextButton(onClick = { scope = if (scope == "shared") "private" else "shared" }) {
                    Text(if (scope == "shared") "Shared" else "Private", color = ink)
                }
                // Archiving saves right away with the flipped flag. A successful save also closes
                // the editor.
                TextButton(onClick = { archived = !archived; save() }) { Text(if (archived) "Unarchive" else "Archive", color = ink) }
                ExposedDropdownMenuBox(expanded = catExpanded, onExpandedChange = { catExpanded = !catExpanded }) {
                    // Shows "Category" when no category is set or the id is not in the list.
                    TextField(categories.find { it.id == categoryId }?.name ?: "Category", { }, readOnly = true,
                        label = null, trailingIcon = {},
                        colors = ExposedDropdownMenuDefaults.textFieldColors(),
                        modifier = Modifier.menuAnchor())
                    ExposedDropdownMenu(expanded = catExpanded, onDismissRequest = { catExpanded = false }) {
                        // "None" clears the category, and the null is sent as-is in the payload.
                        DropdownMenuItem(text = { Text("None") }, onClick = { categoryId = null; catExpanded = false })
                        categories.forEach { c -> DropdownMenuItem(text = { Text(c.name, color = ink) },
                            onClick = { categoryId = c.id; catExpanded = false }) }
                    }
                }
                TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
            }
        }
        if (error.isNotBlank()) Text(error, color = HexaClockOut, modifier = Modifier.padding(top = 8.dp))
    }
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                scope2.launch {
                    // A failure leaves the note untouched and shows the error under the editor.
                    runCatching { api.deleteNote(token, note.id) }
                        .onSuccess { onSaved() }
                        .onFailure { error = "Couldn't delete" }
                }
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Keep") } },
        title = { Text("Delete note?") },
        text = { Text("This permanently deletes the note.") })
}
