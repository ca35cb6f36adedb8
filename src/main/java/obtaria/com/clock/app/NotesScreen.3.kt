package obtaria.com.clock.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Card preview of a note with inline pin, delete and checklist toggles, each of which calls
 * onChanged on success.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NoteCard(
    note: HubNote,
    api: ClockApi,
    token: String,
    onOpen: () -> Unit,
    onChanged: () -> Unit,
) {
    val bg = noteColor(note.color)
    val fg = noteInk(note.color)
    // Muted tone is chosen by contrast: light grey on white ink, dark grey otherwise.
    val muted = if (fg == Color.White) Color(0xFFE0E0E0) else Color(0xFF5F6368)
    // Launched requests are cancelled when this card leaves composition.
    val scope = rememberCoroutineScope()

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Fallback order is the title, then the first 30 characters of content, then
                // "Untitled" when both are blank.
                Text(
                    note.title.ifBlank { note.content.take(30).ifBlank { "Untitled" } },
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = {
                    scope.launch {
                        // runCatching wraps both the call and onChanged, so a failed patch is
                        // silently dropped and the card is not refreshed. The new pinned value is
                        // the negation of the state last drawn.
                        runCatching { api.patchNote(token, note.id, mapOf("pinned" to !note.pinned)); onChanged() }
                    }
                }) {
                    Icon(Icons.Outlined.PushPin, contentDescription = "Pin",
                        tint = if (note.pinned) fg else muted)
                }
                IconButton(onClick = {
                    scope.launch { runCatching { api.deleteNote(token, note.id); onChanged() } }
                }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = muted)
                }
            }
            // Any type other than "text", or a text note with blank content, falls through to the
            // item list, which may be empty.
            if (note.type == "text" && note.content.isNotBlank()) {
                Text(
                    note.content, style = MaterialTheme.typography.bodySmall,
                    color = fg, maxLines = 6, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                Column(Modifier.padding(top = 6.dp)) {
                    note.items.take(6).forEach { item ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 1.dp),
                        ) {
                            // Toggling a checkbox saves the whole item list through the API.
                            Checkbox(
                                checked = item.done,
                                onCheckedChange = {
                                    scope.launch {
                                        // Every item is rebuilt with its text and done flag, and
                                        // only the item whose id matches the clicked one is
                                        // flipped. The list comes from this composition's note, so
                                        // a toggle made before onChanged refreshes the card can be
                                        // overwritten by the next one.
                                        val newItems = note.items.map {
                                            mapOf("text" to it.text, "done" to (if (it.id == item.id) !it.done else it.done))
                                        }
                                        runCatching { api.patchNote(token, note.id, mapOf("items" to newItems)); onChanged() }
                                    }
                                },
                                modifier = Modifier.size(20.dp),
                                colors = CheckboxDefaults.colors(
                                    checkedColor = fg, uncheckedColor = muted,
                                ),
                            )
                            Text(" " + item.text, style = MaterialTheme.typography.bodySmall,
                                color = if (item.done) muted else fg,
                                textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Matches the take(6) above, so 9 items show six rows and "+3 more".
                    if (note.items.size > 6) Text("+${note.items.size - 6} more",
                        style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }
            // Compact tag preview showing at most four tags.
            val previewTags = note.tags.take(4)
            // Skipping the FlowRow keeps untagged notes free of the extra 8dp top gap.
            if (previewTags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    previewTags.forEach { t ->
                        obtaria.com.clock.app.ui.TagChip(
                            name = t.name,
                            compact = true,
                        )
                    }
                }
            }
        }
    }
}
