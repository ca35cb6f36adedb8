package obtaria.com.clock.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlarmOn
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import kotlinx.coroutines.CoroutineScope

/** Composable note editor */
@Composable
private fun NoteComposer(
    color: Color,
    editing: MutableState<Boolean>,
    titleText: MutableState<String>,
    bodyText: MutableState<String>,
    pinned: MutableState<Boolean>,
    tagText: MutableState<String>,
    scope: CoroutineScope,
    api: ClockApi,
    noteId: String,
    context: Context,
    onSaved: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    reminderSet: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    errorText: MutableState<String>
) {
    // Every field lives in the caller's MutableState holders, so typed text and toggles persist
    // when the editor collapses and reopens.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In collapsed mode, only the prompt line is shown, and tapping it opens the full editor.
        if (!editing.value) {
            Text(
                "Take a note…",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { editing.value = true }
                    .padding(vertical = 6.dp),
                color = HexaMuted,
                fontSize = 16.sp
            )
        } else {
            // The title is kept to one line, while the body below starts at three lines and can
            // grow.
            OutlinedTextField(
                value = titleText.value,
                onValueChange = { titleText.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Title") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences
                ),
                singleLine = true
            )
            // The body placeholder changes with the pin toggle.
            OutlinedTextField(
                value = bodyText.value,
                onValueChange = { bodyText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                placeholder = {
                    Text(if (pinned.value) "Note" else "Take a note...")
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences
                ),
                minLines = 3
            )
            // Color labels
            ColorDots(tagText.value, color, onChange = { tagText.value = it })
            // Action row
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Delete
                TextButton(onClick = { confirmDelete.value = true }) {
                    // Tapping delete only sets confirmDelete, and nothing is removed here. The
                    // icon takes the note color while that flag is set.
                    Icon(
                        Icons.Outlined.Delete,
                        contentDescription = null,
                        tint = if (confirmDelete.value) color else HexaMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
                // Pin
                TextButton(
                    onClick = { pinned.value = !pinned.value }
                ) {
                    Icon(
                        Icons.Outlined.PushPin,
                        contentDescription = null,
                        tint = if (pinned.value) color else HexaMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
                // Remind
                TextButton(
                    onClick = { reminderSet.value = !reminderSet.value }
                ) {
                    // This only flips reminderSet, and no reminder is scheduled in this function.
                    Icon(
                        Icons.Outlined.AlarmOn,
                        contentDescription = null,
                        tint = if (reminderSet.value) color else HexaMuted,
                        modifier = Modifier.size(18.dp)
                    )
                }
                // Save
                TextButton(
                    onClick = {
                        if (titleText.value.isNotBlank() || bodyText.value.isNotBlank()) {
                            // The note saves only when the title or body has non-whitespace text.
                            // Otherwise the tap does nothing and the editor stays open. When it
                            // does save, the editor collapses before onSaved runs.
                            editing.value = false
                            onSaved()
                        }
                    }
                ) {
                    // The label follows the saved flag, which this function reads but never sets.
                    Text(if (saved.value) "Saved" else "Save", color = color)
                }
            }
            // A blank or whitespace-only error string shows nothing.
            if (errorText.value.isNotBlank()) {
                Text(errorText.value, color = HexaClockOut)
            }
        }
    }
}
