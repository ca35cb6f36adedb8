/*
 * Helpers and composable pieces for a note editor: a visibility toggle and label, an archive
 * toggle that also saves, a folder dropdown, and the buttons of a delete confirmation. The caller
 * owns all state as MutableState objects and passes them in. The pieces read and write that state
 * through the noteEditorLambda functions. Clicks only change this shared state, except archiving,
 * which goes on to noteEditorSave, and deleting, which calls ClockApi in a coroutine.
 */
package obtaria.com.clock.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch

/**
 * Only an exact "private" becomes "shared". Any other value, including "shared" or an unexpected
 * string such as "public", becomes "private", so repeated taps settle into the two known values.
 */
internal fun toggleVisibility(state: androidx.compose.runtime.MutableState<String>) {
    noteEditorLambda134(state, if (noteEditorLambda133(state) == "private") "shared" else "private")
}

/**
 * Uses the same "private" test as toggleVisibility, so any value other than "private" is labelled
 * "Shared".
 */
@Composable private fun androidx.compose.foundation.layout.RowScope.VisibilityLabel(color: androidx.compose.ui.graphics.Color, visibility: androidx.compose.runtime.MutableState<String>) {
    androidx.compose.material3.Text(if (noteEditorLambda133(visibility) == "private") "Private" else "Shared", color = color)
}

// Toggles the archived flag and saves the note right away.
internal fun toggleArchivedAndSave(
    archived: androidx.compose.runtime.MutableState<Boolean>,
    note: HubNote,
    onSaved: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    title: androidx.compose.runtime.MutableState<TextFieldValue>,
    body: androidx.compose.runtime.MutableState<TextFieldValue>,
    tags: androidx.compose.runtime.MutableState<TextFieldValue>,
    visibility: androidx.compose.runtime.MutableState<String>,
    selectedFolderId: androidx.compose.runtime.MutableState<Int>,
    api: ClockApi,
    token: String,
    context: Context,
    onClose: () -> Unit,
    selectedNoteId: androidx.compose.runtime.MutableState<Int?>,
    messages: androidx.compose.runtime.MutableState<List<HubMessage>>,
    reply: androidx.compose.runtime.MutableState<TextFieldValue>,
    observers: androidx.compose.runtime.MutableState<List<HubNoteObserver>>,
    lastNoteId: androidx.compose.runtime.MutableState<Int?>,
) {
    // The flag is handed its new value before the save, and the same archived state is passed into
    // noteEditorSave, so the save is given the flipped value.
    noteEditorLambda131(archived, !noteEditorLambda130(archived))
    noteEditorSave(note, onSaved, scope, title, body, tags, visibility, selectedFolderId, api, token, context, onClose, selectedNoteId, messages, reply, archived, observers, lastNoteId, true)
}

/**
 * The label names the action the next tap performs, not the current state.
 */
@Composable private fun androidx.compose.foundation.layout.RowScope.ArchiveLabel(color: androidx.compose.ui.graphics.Color, archived: androidx.compose.runtime.MutableState<Boolean>) {
    androidx.compose.material3.Text(if (noteEditorLambda130(archived)) "Unarchive" else "Archive", color = color)
}

internal fun setFolderExpanded(folderExpanded: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { noteEditorLambda140(folderExpanded, value) }

@Composable private fun androidx.compose.material3.ExposedDropdownMenuBoxScope.FolderMenu(
    folderExpanded: androidx.compose.runtime.MutableState<Boolean>,
    folders: List<NamedItem>,
    color: androidx.compose.ui.graphics.Color,
    selectedFolderId: androidx.compose.runtime.MutableState<Int>,
) {
    // menuAnchor ties this button to the enclosing ExposedDropdownMenuBox so the menu opens at it.
    androidx.compose.material3.TextButton(
        onClick = { noteEditorLambda140(folderExpanded, true) },
        modifier = Modifier.menuAnchor(),
        content = {
            val name = folders.firstOrNull { it.id == noteEditorLambda136(selectedFolderId) }?.name ?: "Label"
            androidx.compose.material3.Text(name, color = color)
        },
    )
    // The expanded flag is read once here and then passed as a plain Boolean to the menu.
    val expanded = noteEditorLambda139(folderExpanded)
    // Dismissing and every item choice both close the menu; each item stores its folder id first.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { noteEditorLambda140(folderExpanded, false) }, content = {
        // Id 0 means no folder selected
        androidx.compose.material3.DropdownMenuItem(text = { androidx.compose.material3.Text("None") }, onClick = { noteEditorLambda137(selectedFolderId, 0); noteEditorLambda140(folderExpanded, false) })
        folders.forEach { folder ->
            androidx.compose.material3.DropdownMenuItem(text = { androidx.compose.material3.Text(folder.name) }, onClick = { noteEditorLambda137(selectedFolderId, folder.id); noteEditorLambda140(folderExpanded, false) })
        }
    })
}

internal fun openDeleteConfirm(state: androidx.compose.runtime.MutableState<Boolean>) {
    noteEditorLambda143(state, true)
}

internal fun closeDeleteConfirm(state: androidx.compose.runtime.MutableState<Boolean>) {
    noteEditorLambda143(state, false)
}

@Composable private fun DeleteConfirmButton(scope: kotlinx.coroutines.CoroutineScope, api: ClockApi, token: String, note: HubNote, onSaved: () -> Unit, showDeleteConfirm: androidx.compose.runtime.MutableState<Boolean>, deleting: androidx.compose.runtime.MutableState<Boolean>) {
    // The dialog flag is cleared before the request starts. The finally block resets deleting even
    // if deleteHubNote throws, but onSaved runs only when the delete returns normally.
    androidx.compose.material3.TextButton(onClick = { noteEditorLambda143(showDeleteConfirm, false); scope.launch { deleting.value = true; try { api.deleteHubNote(token, note.id); onSaved() } finally { deleting.value = false } } }, content = { androidx.compose.material3.Text("Delete") })
}

@Composable private fun CancelDeleteButton(showDeleteConfirm: androidx.compose.runtime.MutableState<Boolean>) {
    // Cancel only clears the dialog flag and makes no API call.
    androidx.compose.material3.TextButton(onClick = { noteEditorLambda143(showDeleteConfirm, false) }, content = { androidx.compose.material3.Text("Cancel") })
}
