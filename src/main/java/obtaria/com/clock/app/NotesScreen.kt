package obtaria.com.clock.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Collapsible composer that posts a note or a checklist through api, then calls onSaved only after
 * a successful save. Draft fields live in remember state, so they survive collapsing.
 */
@Composable
private fun NoteComposer(api: ClockApi, token: String, onSaved: () -> Unit) {
	val context = LocalContext.current
	var open by remember { mutableStateOf(false) }
	var title by remember { mutableStateOf("") }
	var body by remember { mutableStateOf("") }
	var hex by remember { mutableStateOf("#ffffcc") }
	var sticky by remember { mutableStateOf(false) }
	var checklist by remember { mutableStateOf(false) }
	var saving by remember { mutableStateOf(false) }
	var pickReminder by remember { mutableStateOf(false) }
	var reminderIso by remember { mutableStateOf("") }
	val scope = rememberCoroutineScope()
	val ink = noteInk(hex)
	Card(
		modifier = Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(16.dp),
		colors = CardDefaults.cardColors(
			containerColor = if (open) noteColor(hex) else Color.White
		),
		elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
	) {
		Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
			if (!open) {
				Text("Take a note…", color = ink, modifier = Modifier.fillMaxWidth()
					.clickable { open = true }.padding(vertical = 6.dp))
				// Leaves the Card content early, so nothing below renders while the composer is
				// collapsed.
				return@Card
			}
			BasicTextField(value = title, onValueChange = { title = it }, singleLine = true, textStyle = MaterialTheme.typography.titleMedium.copy(color = ink), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), keyboardActions = KeyboardActions(), cursorBrush = SolidColor(ink), decorationBox = { innerTextField -> Box { if (title.isEmpty()) Text("Title", color = ink, style = MaterialTheme.typography.titleMedium); innerTextField() } }, modifier = Modifier.fillMaxWidth())
			BasicTextField(value = body, onValueChange = { body = it }, textStyle = MaterialTheme.typography.bodyMedium.copy(color = ink), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), keyboardActions = KeyboardActions(), cursorBrush = SolidColor(ink), decorationBox = { innerTextField -> Box { if (body.isEmpty()) Text("Take a note…", color = ink, style = MaterialTheme.typography.bodyMedium); innerTextField() } }, minLines = 2, modifier = Modifier.fillMaxWidth())
			androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
				items(NOTE_HEXES) { h ->
					Box(modifier = Modifier.size(28.dp).background(noteColor(h), CircleShape).border(if (h == hex) 2.dp else 1.dp, if (h == hex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape).clickable { hex = h })
				}
			}
			Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
				Row(verticalAlignment = Alignment.CenterVertically) {
					Checkbox(checked = sticky, onCheckedChange = { sticky = it })
					Text("Sticky", color = ink)
				}
				Row(verticalAlignment = Alignment.CenterVertically) {
					Checkbox(checked = checklist, onCheckedChange = { checklist = it })
					Text("Checklist", color = ink)
				}
				IconButton(onClick = { pickReminder = true }) { Icon(Icons.Default.Schedule, contentDescription = "Reminder", tint = if (reminderIso.isNotBlank()) MaterialTheme.colorScheme.primary else LocalContentColor.current) }
				Spacer(modifier = Modifier.weight(1f))
				// Save stays disabled while a request is in flight, which prevents duplicate
				// posts, and also when both title and body are blank.
				Button(enabled = !saving && (title.trim().isNotBlank() || body.trim().isNotBlank()), onClick = {
					val payload = mutableMapOf<String, String>()
					if (checklist) {
						// Checklist mode sends only the title and items. Colour, sticky and
						// reminder are not sent.
						payload["action"] = "checklist_create"
						payload["token"] = token
						payload["title"] = title.trim()
						// Each non-blank line of body becomes one trimmed item. For example,
						// "milk\n\n eggs " becomes ["milk","eggs"].
						payload["items"] = JSONArray().apply { body.trim().split("\n").filter { it.trim().isNotBlank() }.forEach { put(it.trim()) } }.toString()
						payload["category_ids"] = "[]"
					} else {
						payload["action"] = "note_create"
						payload["token"] = token
						payload["title"] = title.trim()
						payload["body"] = body.trim()
						payload["color"] = hex
						// The payload holds only strings, so the flag is sent as "1" or "0".
						payload["sticky"] = if (sticky) "1" else "0"
						payload["category_ids"] = "[]"
						// The reminder key is sent only when a reminder was picked.
						if (reminderIso.isNotBlank()) payload["reminder_due"] = reminderIso
					}
					saving = true
					scope.launch {
						val r = api.post(payload)
						// saving is cleared before the result is checked, so Save re-enables after
						// a failure. The draft is kept for a retry.
						saving = false
						if (!r.success) {
							// Falls back to "Error" when the server message is empty.
							Toast.makeText(context, r.message.ifEmpty { "Error" }, Toast.LENGTH_LONG).show()
							return@launch
						}
						// This resets to the same defaults as the initial state. "#ffffcc" must
						// stay in NOTE_HEXES, or no swatch shows as selected.
						title = ""; body = ""; hex = "#ffffcc"; sticky = false; checklist = false; reminderIso = ""; open = false
						onSaved()
					}
				}) { Text("Save") }
				// Close only collapses the card, and the draft remains.
				TextButton(onClick = { open = false }) { Text("Close") }
			}
			if (pickReminder) {
				DateTimePickerDialog(
					onDismiss = { pickReminder = false },
					onConfirmed = { y, m, d, hh, mm ->
						reminderIso = buildString {
							append("%04d-%02d-%02d".format(y, m, d))
							// A negative hour means no time was chosen, which gives a date-only
							// "YYYY-MM-DD". Otherwise "THH:MM" is appended.
							if (hh >= 0) append("T%02d:%02d".format(hh, mm))
						}
						pickReminder = false
					}
				)
			}
		}
	}
}

private val NOTE_HEXES = listOf("#ffffff", "#f6cbd4", "#fad6b0", "#fcecc9", "#ffffcc", "#cafadb", "#c1d4e8", "#c8e4f0", "#cfdcef", "#e0d0e8", "#eed8df", "#d9c9bc")
