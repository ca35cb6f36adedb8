/*
 * Renders notes in two Compose views: a card body showing a checklist or text preview, and a modal
 * dialog with the full note and pin, trash and delete actions. Both take the caller's
 * CoroutineScope and ClockApi. Taps launch coroutines that call the API and then invoke a callback
 * (onClick or onChanged) so the caller can reload. The checklist toggle refetches the note before
 * saving, so the change is computed from fetched content rather than the displayed copy. The
 * dialog holds its own note state, seeded from the passed note and replaced when the fetch
 * returns.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Draws one note card: its title row, checklist items or body text, and the label line.
@Composable
private fun NoteCardContent(note: HubNote, textColor: Color, mutedColor: Color, scope: CoroutineScope, api: ClockApi, noteId: String, onClick: () -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(note.title, Modifier.weight(1f), color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (note.pinned) Text("Pin", color = mutedColor, fontSize = 11.sp)
        }
        when {
            isChecklist(note.content) -> {
                // Trimmed blank lines are dropped before indexing, so for "☐ a\n\n☑ b" the rows
                // get indices 0 and 1. Only the first seven such lines get a row, so later items
                // cannot be toggled from the card.
                val items = note.content.lines().map { it.trim() }.filter { it.isNotEmpty() }.take(7)
                items.forEachIndexed { index, raw ->
                    val checked = raw.startsWith("☑")
                    // Both marks are stripped and one is put back, so a line with no mark is shown
                    // as unchecked "☐".
                    val textPart = raw.removePrefix("☑").removePrefix("☐").trim()
                    val checkText = if (checked) "☑ $textPart" else "☐ $textPart"
                    Text(
                        checkText,
                        Modifier.padding(top = 4.dp)
                            .clickable {
                                // Taps on a note the displayed copy marks read-only do nothing.
                                // Edit permission is checked again on the refetched note.
                                if (!note.canEdit) return@clickable
                                scope.launch {
                                    // The toggle is applied to freshly fetched content. If the
                                    // fetch gives no note, nothing is saved.
                                    val current = api.note(noteId).note
                                    val editable = current != null &&
                                        current.canEdit &&
                                        !hasOtherNameCheckedCheckboxLine(current.content, index)
                                    if (editable) {
                                        // Title, scope, category, pin state and tags come from the
                                        // reloaded note.
                                        api.saveNote(noteId, current.title, toggledChecklistLine(current.content, index), current.scope, current.categoryId, current.pinned, current.tags)
                                        // Runs only after saveNote returns. A refused edit gives
                                        // the caller no callback.
                                        onClick()
                                    }
                                }
                            },
                        color = textColor,
                        fontSize = 13.sp,
                        textDecoration = if (checked) TextDecoration.LineThrough else null
                    )
                }
            }
            // Non-checklist text is capped at eight lines. Blank content draws nothing between the
            // title and the labels.
            note.content.isNotBlank() -> Text(note.content, Modifier.padding(top = 6.dp), color = textColor, fontSize = 13.sp, maxLines = 8)
        }
        // A private note in category "Work" shows "Private · Work". A non-private note with a
        // blank category gets no label line.
        val labels = listOfNotNull(if (note.scope == "private") "Private" else null, note.categoryName.takeIf { it.isNotBlank() })
        if (labels.isNotEmpty()) Text(labels.joinToString(" \u00b7 "), Modifier.padding(top = 8.dp), color = mutedColor, fontSize = 11.sp)
    }
}

/**
 * Shows one note in a dialog. Each action button is enabled by its matching permission flag and
 * calls onChanged and then onDismiss once the API call returns.
 */
@Composable
private fun NoteDetailDialog(initial: HubNote, scope: CoroutineScope, api: ClockApi, onDismiss: () -> Unit, onChanged: () -> Unit) {
    // Keyed on the note id, so opening a different note resets the state instead of showing the
    // previous note.
    var note by remember(initial.id) { mutableStateOf(initial) }
    LaunchedEffect(initial.id) {
        // Falls back to the passed note when the fetch yields null.
        note = api.note(initial.id).note ?: initial
    }
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(8.dp), color = TileAlt, tonalElevation = 6.dp, modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp).imePadding()) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(note.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Any entity type other than "location" is labelled "Person". authorName is
                // preferred over userName, and listOfNotNull drops a null name or a blank
                // category.
                val meta = listOfNotNull(
                    note.scope.uppercase(java.util.Locale.US),
                    if (note.userEntityType == "location") "Location" else "Person",
                    note.authorName ?: note.userName,
                    note.categoryName.takeIf { it.isNotBlank() }
                ).joinToString(" - ")
                if (meta.isNotBlank()) Text(meta, color = Feed, fontSize = 12.sp)
                Text(note.content.ifBlank { "No text" }, color = Color.White, fontSize = 14.sp)
                if (note.attachments.isNotEmpty()) {
                    note.attachments.forEach { FeedAttachment(it, mutedColor = TextDim) }
                }
                // Falls back to userName when there are no linked contacts or every name is blank.
                Text(note.linkedContacts.joinToString(", ") { it.name }.ifBlank { note.userName }, color = TextDim, fontSize = 12.sp)
                Spacer(Modifier.fillMaxWidth().heightIn(min = 4.dp))
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Sends the negation of the currently shown flag. The dialog
                                // closes instead of updating in place, so the new state appears
                                // only through the caller's refresh.
                                api.updateNoteFlag(note.id, "pinned", !note.pinned)
                                onChanged()
                                onDismiss()
                            }
                        },
                        enabled = note.canPin
                    ) { Text(if (note.pinned) "Unpin" else "Pin", color = if (note.canPin) Feed else TextDim) }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // Same pattern as pin: a trashed note is restored and any other
                                // note is trashed.
                                api.updateNoteFlag(note.id, "trashed", !note.trashed)
                                onChanged()
                                onDismiss()
                            }
                        },
                        enabled = note.canTrash
                    ) { Text(if (note.trashed) "Restore" else "Trash", color = if (note.canTrash) Feed else TextDim) }
                    TextButton(
                        onClick = {
                            scope.launch {
                                api.deleteNote(note.id)
                                onChanged()
                                onDismiss()
                            }
                        },
                        enabled = note.canDelete
                    ) { Text("Delete", color = if (note.canDelete) Red else TextDim) }
                    TextButton(onClick = onDismiss) { Text("Close", color = TextDim) }
                }
            }
        }
    }
}
