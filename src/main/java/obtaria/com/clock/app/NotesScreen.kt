/*
 * Shows a searchable list of notes fetched from a server through ClockApi, lets the user create
 * new ones, and opens one at a time in a full editor, all in Compose. NotesScreen owns the screen
 * state: search text, archived switch, categories, notes and the note being edited. A change to
 * the search or the switch restarts a load, and a non-null editing note replaces the list with
 * NoteEditor until it closes. New notes go out through NoteComposer as note_create or
 * checklist_create; edits go through save, which posts toSaveFields and may hand a failed request
 * to OfflineStore. Checklists are stored as plain text with ☐ or ☑ line markers, and the helpers
 * at the end convert between that text, CheckItem lists and plain lines.
 */
package obtaria.com.clock.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.AlarmOn
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import obtaria.com.clock.app.ui.theme.HexaClockOut
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaTeal
import org.json.JSONArray
import org.json.JSONObject

/** The notes: search, the archived ones, the composer, the notes as cards, and the editor of the one opened. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesScreen(modifier: Modifier = Modifier, api: ClockApi, token: String) {
    // Coroutine scope tied to this composition; used for the reload after an editor save and
    // handed to the grid item content.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner is drawn before the first response arrives.
    val loading = remember { mutableStateOf(true) }
    // An empty string means no error; the message row is drawn only when this is not blank.
    val error = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val archived = remember { mutableStateOf(false) }
    val categories = remember { mutableStateOf<List<NamedItem>>(emptyList()) }
    val notes = remember { mutableStateOf<List<HubNote>>(emptyList()) }
    // Non-null switches the whole screen to NoteEditor for that note; null shows the search row,
    // composer and list.
    val editing = remember { mutableStateOf<HubNote?>(null) }
    // Keyed on the search text and the archived switch, so each change starts a new load.
    LaunchedEffect(search.value, archived.value) { reloadNotesOnFilterChange(api, token, loading, error, search, archived, categories, notes) }
    Column(modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Read once into a local val, because a MutableState's value cannot be smart-cast from
        // HubNote? to HubNote.
        val current = editing.value
        if (current != null) {
            // Closing only clears editing and keeps the current list, while saving also clears
            // editing and then launches a reload so the list shows the saved note.
            NoteEditor(current, categories.value, api, token, onClose = { editing.value = null }, onSaved = {
                editing.value = null
                scope.launch { reloadNotesAfterSave(api, token, loading, error, search, archived, categories, notes) }
            })
            // Returning from the Column here means the search row, composer and list are not drawn
            // while a note is open.
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each keystroke writes search.value, which is a key of the LaunchedEffect above, so
            // the running load is cancelled and a new one starts with the new text.
            OutlinedTextField(search.value, { search.value = it }, Modifier.weight(1f), singleLine = true, label = { Text("Search notes") })
            // Flipping the chip also changes a LaunchedEffect key, so the list is reloaded with
            // archived set to "1" or "0".
            FilterChip(archived.value, { archived.value = !archived.value }, { Text("Archived") }, Modifier.padding(start = 8.dp))
        }
        // Wrapped in remember with no keys, so the same ReloadAction object is passed to
        // NoteComposer on every recomposition; it is built from this screen's scope and state
        // holders.
        NoteComposer(api, token, onSaved = remember { ReloadAction(scope, api, token, loading, error, search, archived, categories, notes) })
        // The error text stays above the list until the next load clears it.
        if (error.value.isNotBlank()) Text(error.value, color = HexaClockOut)
        val list = notes.value
        when {
            // The spinner shows only while loading with nothing to show; once notes are present, a
            // reload keeps the old cards visible until the new list replaces them.
            loading.value && list.isEmpty() -> CircularProgressIndicator(color = HexaTeal)
            // The empty message depends on the search: a blank search means there are no notes
            // yet, otherwise nothing matched.
            list.isEmpty() -> Text(if (search.value.isBlank()) "Notes you take show up here." else "No notes match that search.", color = HexaMuted)
            else -> {
                // Built again on each composition from the current list and the screen's state
                // holders.
                val content = ItemContent(list, api, token, scope, editing, loading, error, search, archived, categories, notes)
                // Two fixed columns; cards of different heights are packed into a staggered
                // layout.
                LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(2), Modifier.fillMaxSize(), verticalItemSpacing = 8.dp,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items are addressed by index into list; the key and content-type objects are
                    // built from that same list.
                    items(list.size, key = ItemKey({ it.id }, list), contentType = ItemType(list)) { with(content) { invoke(it) } }
                }
            }
        }
    }
}

/** Loads, through notes_list, the notes that match the search (archived ones or the others) and the categories. */
suspend fun reloadNotes(
    api: ClockApi, token: String, loading: MutableState<Boolean>, error: MutableState<String>, search: MutableState<String>,
    archived: MutableState<Boolean>, categories: MutableState<List<NamedItem>>, notes: MutableState<List<HubNote>>,
) {
    // Loading is set and the old error cleared before the request, so a retry never shows a stale
    // message.
    loading.value = true
    error.value = ""
    // The search is trimmed before sending, and the archived switch is sent as the string "1" or
    // "0".
    val response = api.post(mapOf("action" to "notes_list", "token" to token, "search" to search.value.trim(),
        "archived" to if (archived.value) "1" else "0"))
    // Cleared before the success check, so a failed request also stops the spinner.
    loading.value = false
    // On failure only the error is set; the previous categories and notes stay as they were.
    if (!response.success) {
        error.value = response.message
        return
    }
    categories.value = response.list("categories")
    // optJSONArray gives null when "notes" is missing or not an array, and toHubNotes turns that
    // into an empty list.
    notes.value = response.data.optJSONArray("notes").toHubNotes()
}

/**
 * A collapsed card that expands into a form for a new note or checklist. It posts note_create or
 * checklist_create itself and calls onSaved only after a successful response. All the form state
 * lives here and is reset after a successful save, but not when the form is closed.
 */
@Composable
private fun NoteComposer(api: ClockApi, token: String, onSaved: () -> Unit) {
	val context = LocalContext.current
	// While false, only the prompt line is drawn; tapping it sets this to true.
	var open by remember { mutableStateOf(false) }
	var title by remember { mutableStateOf("") }
	var body by remember { mutableStateOf("") }
	// The default colour, which is also the value restored after a save and the fallback used when
	// parsing a note.
	var hex by remember { mutableStateOf("#ffffcc") }
	var sticky by remember { mutableStateOf(false) }
	var checklist by remember { mutableStateOf(false) }
	var saving by remember { mutableStateOf(false) }
	var pickReminder by remember { mutableStateOf(false) }
	// Empty means no reminder; otherwise it holds the date, and optionally the time, built by the
	// picker callback below.
	var reminderIso by remember { mutableStateOf("") }
	val scope = rememberCoroutineScope()
	// Ink is worked out from hex even while collapsed, so the prompt text uses the current
	// colour's ink on a white card.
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
				// Stops drawing the card's content after the prompt, so none of the form is
				// composed while collapsed.
				return@Card
			}
			// The placeholder is drawn inside decorationBox only while the title is empty, in the
			// ink colour so it stays readable on dark swatches.
			BasicTextField(value = title, onValueChange = { title = it }, singleLine = true, textStyle = MaterialTheme.typography.titleMedium.copy(color = ink), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), keyboardActions = KeyboardActions(), cursorBrush = SolidColor(ink), decorationBox = { innerTextField -> Box { if (title.isEmpty()) Text("Title", color = ink, style = MaterialTheme.typography.titleMedium); innerTextField() } }, modifier = Modifier.fillMaxWidth())
			BasicTextField(value = body, onValueChange = { body = it }, textStyle = MaterialTheme.typography.bodyMedium.copy(color = ink), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), keyboardActions = KeyboardActions(), cursorBrush = SolidColor(ink), decorationBox = { innerTextField -> Box { if (body.isEmpty()) Text("Take a note…", color = ink, style = MaterialTheme.typography.bodyMedium); innerTextField() } }, minLines = 2, modifier = Modifier.fillMaxWidth())
			// Written with its full name, because only the items extension for lazy lists is
			// imported here.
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
				// The icon turns primary once a reminder has been picked, so the user can see one
				// is set.
				IconButton(onClick = { pickReminder = true }) { Icon(Icons.Default.Schedule, contentDescription = "Reminder", tint = if (reminderIso.isNotBlank()) MaterialTheme.colorScheme.primary else LocalContentColor.current) }
				Spacer(modifier = Modifier.weight(1f))
				// Enabled only when no save is running and the title or the body has some
				// non-whitespace text.
				Button(enabled = !saving && (title.trim().isNotBlank() || body.trim().isNotBlank()), onClick = {
					val payload = mutableMapOf<String, String>()
					if (checklist) {
						payload["action"] = "checklist_create"
						payload["token"] = token
						payload["title"] = title.trim()
						// The body is split on newlines, blank lines are dropped and each item is
						// trimmed, then sent as a JSON array string; for example "milk\n\n eggs "
						// becomes ["milk","eggs"].
						payload["items"] = JSONArray().apply { body.trim().split("\n").filter { it.trim().isNotBlank() }.forEach { put(it.trim()) } }.toString()
						// Sent as an empty JSON array string, so a new note starts with no
						// categories.
						payload["category_ids"] = "[]"
					} else {
						payload["action"] = "note_create"
						payload["token"] = token
						payload["title"] = title.trim()
						payload["body"] = body.trim()
						payload["color"] = hex
						// The server gets sticky as "1" or "0", the same encoding used for pinned
						// and archived elsewhere.
						payload["sticky"] = if (sticky) "1" else "0"
						payload["category_ids"] = "[]"
						// The reminder key is added only when one was picked, so a note without
						// one carries no reminder_due field.
						if (reminderIso.isNotBlank()) payload["reminder_due"] = reminderIso
					}
					saving = true
					scope.launch {
						val r = api.post(payload)
						// Cleared before the success check, so the button is enabled again after a
						// failure too.
						saving = false
						if (!r.success) {
							// Falls back to "Error" when the server message is empty, so the toast
							// always has text.
							Toast.makeText(context, r.message.ifEmpty { "Error" }, Toast.LENGTH_LONG).show()
							return@launch
						}
						// On success every field goes back to its default and the card collapses
						// before onSaved runs.
						title = ""; body = ""; hex = "#ffffcc"; sticky = false; checklist = false; reminderIso = ""; open = false
						onSaved()
					}
				}) { Text("Save") }
				// Closing only collapses the card; the typed title, body and options stay and
				// reappear when it is opened again.
				TextButton(onClick = { open = false }) { Text("Close") }
			}
			if (pickReminder) {
				// The dialog reports year, month, day, hour and minute; only this callback writes
				// reminderIso.
				DateTimePickerDialog(
					onDismiss = { pickReminder = false },
					onConfirmed = { y, m, d, hh, mm ->
						reminderIso = buildString {
							// The year is padded to four digits and the month and day to two,
							// separated by hyphens.
							append("%04d-%02d-%02d".format(y, m, d))
							// The time is added as "T" plus two-digit hours and minutes only when
							// the hour is non-negative, so a negative hour gives a date-only
							// value.
							if (hh >= 0) append("T%02d:%02d".format(hh, mm))
						}
						pickReminder = false
					}
				)
			}
		}
	}
}

/**
 * The fixed swatch choices, as hex strings; both colour pickers draw exactly these and nothing
 * else.
 */
private val NOTE_HEXES = listOf("#ffffff", "#f6cbd4", "#fad6b0", "#fcecc9", "#ffffcc", "#cafadb", "#c1d4e8", "#c8e4f0", "#cfdcef", "#e0d0e8", "#eed8df", "#d9c9bc")

/** The note colours, each with its colour to draw. */
private val notePalette = NOTE_HEXES.map { it to noteColor(it) }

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
    // A form whose state is all held by the caller: a prompt until editing is set, then title,
    // body, colour dots and an action row. It sends no request itself. Save only collapses the
    // form and calls onSaved, and the other buttons just flip the caller's flags.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // While not editing, only the prompt is drawn, and tapping it sets the caller's editing
        // flag.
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
            ColorDots(tagText.value, color, onPick = { tagText.value = it })
            // Action row
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Delete
                TextButton(onClick = { confirmDelete.value = true }) {
                    // The button only sets confirmDelete; in this composable the flag affects
                    // nothing but this icon's tint.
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
                    // Pinning flips the caller's flag; the tint shows the current value.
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
                    // Like pin, this only flips reminderSet; no date is chosen here.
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
                            // Collapses the form before calling onSaved; a blank title and blank
                            // body together make the tap do nothing.
                            editing.value = false
                            onSaved()
                        }
                    }
                ) {
                    // The label follows the caller's saved flag, which this composable never sets.
                    Text(if (saved.value) "Saved" else "Save", color = color)
                }
            }
            // Errors are shown from the caller's state; nothing here writes them.
            if (errorText.value.isNotBlank()) {
                Text(errorText.value, color = HexaClockOut)
            }
        }
    }
}

/**
 * The editor for one note, as a scrolling column in the note's colour. Each field is a
 * MutableState created once per note.id, because save and toggleListMode take the state objects,
 * not their values. Back and Save both go through save, which closes the editor only after a
 * successful or queued save. Read-only notes get disabled fields and no action row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NoteEditor(
    note: HubNote, categories: List<NamedItem>, api: ClockApi, token: String, onClose: () -> Unit, onSaved: () -> Unit
) {
    // remember(note.id) re-seeds the value when a note with another id is passed, but keeps the
    // edits while the same note recomposes.
    val titleState = remember(note.id) { mutableStateOf(note.title) }; var title by titleState
    val bodyState = remember(note.id) { mutableStateOf(if (isChecklist(note.content)) "" else note.content) }; var body by bodyState
    // Checklist content goes into items and leaves body empty; for example "☐ milk\n☑ eggs" gives
    // [open "milk", done "eggs"].
    val itemsState = remember(note.id) { mutableStateOf(if (isChecklist(note.content)) parseChecks(note.content) else emptyList()) }; var items by itemsState
    val checklistState = remember(note.id) { mutableStateOf(isChecklist(note.content)) }; var checklist by checklistState
    val colorState = remember(note.id) { mutableStateOf(note.color) }; var color by colorState
    val pinnedState = remember(note.id) { mutableStateOf(note.pinned) }; var pinned by pinnedState
    val archivedState = remember(note.id) { mutableStateOf(note.archived) }; var archived by archivedState
    val scopeState = remember(note.id) { mutableStateOf(note.scope) }; var scope by scopeState
    val categoryIdState = remember(note.id) { mutableStateOf(note.categoryId) }; var categoryId by categoryIdState
    var catExpanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Unlike the note fields, saving and error are not keyed on note.id, so they carry over if a
    // different note is passed in.
    val savingState = remember { mutableStateOf(false) }; val saving by savingState
    val errorState = remember { mutableStateOf("") }; val error by errorState
    val coroutineScope = rememberCoroutineScope(); val ctx = LocalContext.current
    // Both colours come from the edited colour state, so picking a dot recolours the editor at
    // once.
    val ink = noteInk(color); val bg = noteColor(color)

    // The saving check stops a second request while one is running; closeAfter is true, so a
    // successful save also calls onSaved.
    fun save() {
        if (saving) return
        save(note, onClose, coroutineScope, titleState, checklistState, itemsState, bodyState, errorState, api, token, ctx,
            onSaved, savingState, colorState, pinnedState, archivedState, scopeState, categoryIdState, true)
    }

    Column(
        Modifier.fillMaxSize().background(bg, RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // For an editable note Back saves, and closing then depends on that save succeeding or
            // being queued; a read-only note just closes.
            TextButton(onClick = { if (note.canEdit) save() else onClose() }) { Text("Back", color = ink) }
            // A note with id 0 is one not yet on the server, so the button reads Create.
            TextButton(onClick = { save() }, enabled = !saving) { Text(if (note.id == 0) "Create" else "Save", color = ink) }
        }
        OutlinedTextField(title, { title = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text("Title") }, enabled = note.canEdit)
        if (checklist) {
            // Each edit copies the list and replaces one element by index; assigning a new list is
            // what triggers recomposition.
            items.forEachIndexed { i, c ->
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(if (c.done) "☑" else "☐", color = ink, fontSize = 18.sp,
                        modifier = Modifier.clickable { if (note.canEdit) items = items.toMutableList().also { it[i] = it[i].copy(done = !it[i].done) } })
                    OutlinedTextField(c.text, { t -> items = items.toMutableList().also { it[i] = it[i].copy(text = t) } },
                        modifier = Modifier.weight(1f).padding(start = 6.dp), placeholder = { Text("Item") }, enabled = note.canEdit)
                }
            }
            // The new item is empty; if it is still empty at save time, serializeChecks with
            // dropEmpty leaves it out.
            if (note.canEdit) TextButton(onClick = { items = items + CheckItem(done = false, text = "") }) { Text("Add item", color = ink) }
        } else {
            OutlinedTextField(body, { body = it }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { Text("Note") }, minLines = 6, enabled = note.canEdit)
        }
        // Picks are ignored for read-only notes, though the dots are still drawn.
        ColorDots(color, ink) { if (note.canEdit) color = it }
        if (note.canEdit) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton(onClick = { pinned = !pinned }) { Text(if (pinned) "Unpin" else "Pin", color = ink) }
                // Each switch converts the content to the other form, and save sends the one
                // matching the current mode.
                TextButton(onClick = { toggleListMode(checklistState, itemsState, bodyState) }) {
                    Text(if (checklist) "Text" else "Checklist", color = ink)
                }
                // Any value other than "shared" becomes "shared" on the first tap; only "shared"
                // turns into "private".
                TextButton(onClick = { scope = if (scope == "shared") "private" else "shared" }) {
                    Text(if (scope == "shared") "Shared" else "Private", color = ink)
                }
                // The archived state is written before save runs, and save reads the state inside
                // its coroutine, so the request carries the new value and a success closes the
                // editor.
                TextButton(onClick = { archived = !archived; save() }) { Text(if (archived) "Unarchive" else "Archive", color = ink) }
                ExposedDropdownMenuBox(expanded = catExpanded, onExpandedChange = { catExpanded = !catExpanded }) {
                    // Shows the name of the category whose id matches; when none matches, as with
                    // id 0, the field reads "Category".
                    TextField(categories.find { it.id == categoryId }?.name ?: "Category", { }, readOnly = true,
                        label = null, trailingIcon = {},
                        colors = ExposedDropdownMenuDefaults.textFieldColors(),
                        modifier = Modifier.menuAnchor())
                    // This is the menu from the box's own scope, anchored to the read-only field
                    // through menuAnchor.
                    ExposedDropdownMenu(expanded = catExpanded, onDismissRequest = { catExpanded = false }) {
                        // "None" clears the category: id 0 means no category.
                        DropdownMenuItem(text = { Text("None") }, onClick = { categoryId = 0; catExpanded = false })
                        categories.forEach { c -> DropdownMenuItem(text = { Text(c.name, color = ink) },
                            onClick = { categoryId = c.id; catExpanded = false }) }
                    }
                }
                // This only raises the confirmation dialog below; nothing is deleted until it is
                // confirmed.
                TextButton(onClick = { confirmDelete = true }) { Text("Delete") }
            }
        }
        if (error.isNotBlank()) Text(error, color = HexaClockOut, modifier = Modifier.padding(top = 8.dp))
    }
    // Confirming closes the dialog before the delete coroutine starts; the delete gets onSaved and
    // the editor's error state.
    if (confirmDelete) AlertDialog(onDismissRequest = { confirmDelete = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                coroutineScope.launch {
                    noteEditorDelete(api, token, note, onSaved, errorState)
                }
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Keep") } },
        title = { Text("Delete note?") },
        text = { Text("This permanently deletes the note.") })
}

/**
 * These one-line readers and setters wrap MutableState.value, so the plain functions below can
 * read and write the editor's state objects.
 */
private fun readTitle(state: MutableState<String>): String = state.value

private fun readBody(state: MutableState<String>): String = state.value

private fun readChecks(state: MutableState<List<CheckItem>>): List<CheckItem> = state.value

private fun isListMode(state: MutableState<Boolean>): Boolean = state.value

private fun setListMode(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readColor(state: MutableState<String>): String = state.value

private fun isPinned(state: MutableState<Boolean>): Boolean = state.value

private fun setPinned(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isArchived(state: MutableState<Boolean>): Boolean = state.value

private fun setArchived(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readScopeName(state: MutableState<String>): String = state.value

private fun readCategoryId(state: MutableState<Int>): Int = state.value

private fun setCategoryId(state: MutableState<Int>, value: Int) {
  state.value = value
}

private fun isPickerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isDeleteConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readError(state: MutableState<String>): String = state.value

private fun setTitle(state: MutableState<String>, value: String) { state.value = value }
private fun setBody(state: MutableState<String>, value: String) { state.value = value }
private fun setColor(state: MutableState<String>, value: String) { state.value = value }
private fun setChecks(state: MutableState<List<CheckItem>>, value: List<CheckItem>) { state.value = value }
/**
 * Public setter; handing NotesScreen's editing state a note makes that screen draw NoteEditor for
 * it.
 */
fun setEditing(state: MutableState<HubNote?>, value: HubNote) { state.value = value }

/**
 * Checks the note, then posts notes_save with a copy of the note carrying the current state
 * values. On a failed response, OfflineStore may keep the same fields for later. closeAfter
 * decides whether a successful or queued save calls onSaved.
 */
private fun save(
  note: HubNote,
  onClose: () -> Unit,
  scope: CoroutineScope,
  title: MutableState<String>,
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
  error: MutableState<String>,
  api: ClockApi,
  token: String,
  context: Context,
  onSaved: () -> Unit,
  saving: MutableState<Boolean>,
  color: MutableState<String>,
  pinned: MutableState<Boolean>,
  archived: MutableState<Boolean>,
  scopeName: MutableState<String>,
  categoryId: MutableState<Int>,
  closeAfter: Boolean,
) {
  // Read-only notes are never posted; the editor just closes.
  if (!note.canEdit) {
    onClose()
    return
  }
  // A note with neither a title nor content is not saved.
  if (readTitle(title).isBlank() && contentNow(listMode, checks, body).isBlank()) {
    // The check uses the same content that would be sent, so a checklist made only of empty items
    // counts as blank.
    setError(error, "Write something first, or delete the note.")
    return
  }
  // The request runs in the caller's scope; saving is set at the start of the coroutine and
  // cleared when the response arrives.
  scope.launch {
    setSaving(saving, true)
    setError(error, "")
    // copy keeps the note's id and other fields and overrides only what the editor changes; the
    // title is trimmed and the content comes from contentNow.
    val result = api.post(
        note.copy(
          title = readTitle(title).trim(), content = contentNow(listMode, checks, body),
          color = readColor(color),
          pinned = isPinned(pinned), archived = isArchived(archived),
          scope = readScopeName(scopeName), categoryId = readCategoryId(categoryId),
        ).toSaveFields(token),
    )
    // Cleared whatever the result, so the Save button becomes usable again.
    setSaving(saving, false)
    if (result.success) {
      // Without closeAfter, a successful save leaves the editor open with no message.
      if (closeAfter) onSaved()
    } else {
      // The fields are rebuilt from the state after the response, so edits made while the request
      // was running are included in what is queued.
      if (OfflineStore.queueIfOffline(context, result.message, "notes_save",
          note.copy(
            title = readTitle(title).trim(), content = contentNow(listMode, checks, body),
            color = readColor(color),
            pinned = isPinned(pinned), archived = isArchived(archived),
            scope = readScopeName(scopeName), categoryId = readCategoryId(categoryId),
          ).toSaveFields(token))
      ) {
          // A queued save is reported and then treated like a success, closing the editor when
          // closeAfter is set.
          setError(error, "Saved on this phone. It will send when the connection returns."); if (closeAfter) onSaved()
      } else setError(error, result.message)
    }
  }
}

/** In checklist mode the canonical content is re-serialized from the items before saving. */
private fun contentNow(
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
): String =
  if (isListMode(listMode)) serializeChecks(readChecks(checks), dropEmpty = true) else readBody(body).trim()

/**
 * Plain "Close" text drawn in the given colour.
 */
@Composable
private fun closeLabel(color: Color) {
  Text("Close", color = color)
}

/**
 * Saves with closeAfter set, so closing an editable note only happens after a successful or queued
 * save.
 */
private fun onCloseClick(
  note: HubNote,
  onClose: () -> Unit,
  scope: CoroutineScope,
  title: MutableState<String>,
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
  error: MutableState<String>,
  api: ClockApi,
  token: String,
  context: Context,
  onSaved: () -> Unit,
  saving: MutableState<Boolean>,
  color: MutableState<String>,
  pinned: MutableState<Boolean>,
  archived: MutableState<Boolean>,
  scopeName: MutableState<String>,
  categoryId: MutableState<Int>,
) {
  save(note, onClose, scope, title, listMode, checks, body, error, api, token, context, onSaved,
    saving, color, pinned, archived, scopeName, categoryId, true)
}

/**
 * Reads "Done" for editable notes and "Close" for read-only ones.
 */
@Composable
private fun doneLabel(note: HubNote, color: Color) {
  Text(if (note.canEdit) "Done" else "Close", color = color, fontWeight = FontWeight.Bold)
}

/**
 * Makes the same save call as onCloseClick; which label is shown is up to doneLabel.
 */
private fun onDoneClick(
  note: HubNote,
  onClose: () -> Unit,
  scope: CoroutineScope,
  title: MutableState<String>,
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
  error: MutableState<String>,
  api: ClockApi,
  token: String,
  context: Context,
  onSaved: () -> Unit,
  saving: MutableState<Boolean>,
  color: MutableState<String>,
  pinned: MutableState<Boolean>,
  archived: MutableState<Boolean>,
  scopeName: MutableState<String>,
  categoryId: MutableState<Int>,
) {
  save(note, onClose, scope, title, listMode, checks, body, error, api, token, context, onSaved,
    saving, color, pinned, archived, scopeName, categoryId, true)
}

/**
 * Writes the new title text into the editor state.
 */
private fun onTitleChanged(title: MutableState<String>, it: String) {
  setTitle(title, it)
}

/**
 * Read-only notes are left as they are; an index outside the list changes no item, though a new
 * list is still stored.
 */
private fun toggleCheckItem(note: HubNote, checks: MutableState<List<CheckItem>>, i: Int) {
  if (!note.canEdit) return
  setChecks(checks, readChecks(checks).mapIndexed { idx, it -> if (idx == i) it.copy(done = !it.done) else it })
}

/**
 * Replaces only the text at index i and keeps the done flag; an out-of-range index changes no
 * item.
 */
private fun editCheckItemText(checks: MutableState<List<CheckItem>>, i: Int, value: String) {
  setChecks(checks, readChecks(checks).mapIndexed { idx, it -> if (idx == i) it.copy(text = value) else it })
}

/**
 * Appends an open, empty item at the end.
 */
private fun addCheckItem(checks: MutableState<List<CheckItem>>) {
  setChecks(checks, readChecks(checks) + CheckItem(done = false, text = ""))
}

@Composable
private fun addItemLabel(color: Color) {
  Text("Add item", color = color)
}

/**
 * Writes the new body text into the editor state.
 */
private fun onBodyChanged(body: MutableState<String>, it: String) {
  setBody(body, it)
}

/**
 * Colour picks are ignored for read-only notes.
 */
private fun onColorChanged(note: HubNote, color: MutableState<String>, it: String) {
  if (note.canEdit) setColor(color, it)
}

/**
 * Stores the negation of the current pinned value.
 */
private fun togglePinned(pinned: MutableState<Boolean>) {
  setPinned(pinned, !isPinned(pinned))
}

/**
 * Reads "Pinned" or "Pin" from the state's current value.
 */
@Composable
private fun pinnedLabel(color: Color, pinned: MutableState<Boolean>) {
  Text(if (isPinned(pinned)) "Pinned" else "Pin", color = color)
}

/**
 * Switches the editor between text and checklist, converting the content so that nothing typed is
 * lost in either direction.
 */
private fun toggleListMode(
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
) {
  if (isListMode(listMode)) {
    // List → text: flatten the checklist back to plain lines.
    setBody(body, fromChecklist(serializeChecks(readChecks(checks), dropEmpty = false)))
    setListMode(listMode, false)
  } else {
    // Text → list: turn the body into items.
    setChecks(checks, parseChecks(toChecklist(readBody(body))))
    setListMode(listMode, true)
  }
}

/**
 * The label names the mode a tap switches to, not the current one.
 */
@Composable
private fun listModeLabel(color: Color, listMode: MutableState<Boolean>) {
  Text(if (isListMode(listMode)) "Text" else "List", color = color)
}

/**
 * The preview card for one note in the grid; tapping it calls onOpen. The pin and delete buttons
 * and the checklist boxes send requests straight from the card and call onChanged to let the
 * screen refresh. The card has no state of its own beyond a coroutine scope, so everything drawn
 * comes from note.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteCard(
    note: HubNote,
    api: ClockApi,
    token: String,
    onOpen: () -> Unit,
    onChanged: () -> Unit,
) {
    val bg = noteColor(note.color)
    val fg = noteInk(note.color)
    // White ink means a dark background, so a light grey is used for the muted colour; otherwise a
    // mid grey.
    val muted = if (fg == Color.White) Color(0xFFE0E0E0) else Color(0xFF5F6368)
    val scope = rememberCoroutineScope()

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = bg),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    note.title.ifBlank { note.content.take(30).ifBlank { "Untitled" } },
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = fg, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = {
                    scope.launch {
                        // A failed save is silently dropped and the card is not refreshed. The new
                        // pinned value is the negation of the state last drawn.
                        if (api.post(note.copy(pinned = !note.pinned).toSaveFields(token)).success) onChanged()
                    }
                }) {
                    // The pin is drawn in full ink when pinned and muted otherwise.
                    Icon(Icons.Outlined.PushPin, contentDescription = "Pin",
                        tint = if (note.pinned) fg else muted)
                }
                // Deletes at once, with no confirmation; the error holder is a fresh state that
                // nothing in this card reads.
                IconButton(onClick = {
                    scope.launch { noteEditorDelete(api, token, note, onChanged, mutableStateOf("")) }
                }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = muted)
                }
            }
            // Content that is not a checklist is shown as text; a checklist shows its items.
            val items = parseChecks(note.content)
            // Uses the same rule as the editor, so a note shows as a checklist here exactly when
            // it opens as one.
            if (!isChecklist(note.content)) {
                Text(
                    note.content, style = MaterialTheme.typography.bodySmall,
                    color = fg, maxLines = 6, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                Column(Modifier.padding(top = 6.dp)) {
                    // At most six items are drawn; index is the item's position among non-blank
                    // lines, the same counting toggleChecklistLine uses.
                    items.take(6).forEachIndexed { index, item ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(vertical = 1.dp),
                        ) {
                            // Toggling a checkbox saves the note with that line ticked or cleared.
                            Checkbox(
                                checked = item.done,
                                onCheckedChange = {
                                    scope.launch {
                                        // Only the clicked line is flipped. The content comes from
                                        // this composition's note, so a toggle made before onChanged
                                        // refreshes the card can be overwritten by the next one.
                                        noteCardChecklistToggle(api, note, token, index, onChanged)
                                    }
                                },
                                modifier = Modifier.size(20.dp),
                                colors = CheckboxDefaults.colors(
                                    checkedColor = fg, uncheckedColor = muted,
                                ),
                            )
                            // The leading space separates the text from the small checkbox; done
                            // items are drawn muted and struck through.
                            Text(" " + item.text, style = MaterialTheme.typography.bodySmall,
                                color = if (item.done) muted else fg,
                                textDecoration = if (item.done) TextDecoration.LineThrough else TextDecoration.None,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Counts the hidden items; nine items show six rows and then "+3 more".
                    if (items.size > 6) Text("+${items.size - 6} more",
                        style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }
            // Compact tag preview showing the note's label.
            val previewTags = listOf(note.categoryName).filter { it.isNotBlank() }
            // The list holds the category name at most, so there is either no chip or exactly one.
            if (previewTags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // Each name is drawn as a compact chip.
                    previewTags.forEach { t ->
                        obtaria.com.clock.app.ui.TagChip(
                            name = t,
                            compact = true,
                        )
                    }
                }
            }
        }
    }
}

/** Row of colour swatches; the selected one gets a thicker border in the ink colour. */
@Composable
private fun ColorDots(selected: String, ink: Color, onPick: (String) -> Unit) {
    Row(
        Modifier.padding(top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The comparison ignores case, so "#FFFFCC" selects the "#ffffcc" dot; a colour outside
        // the palette leaves no dot selected.
        notePalette.forEach { (value, _) ->
            val sel = value.equals(selected, ignoreCase = true)
            // The dot is clipped to a circle, and the selected one gets a 3 dp ink border instead
            // of a 1 dp grey one.
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(noteColor(value))
                    .border(
                        if (sel) 3.dp else 1.dp,
                        if (sel) ink else Color(0xFFD0D5DD),
                        CircleShape
                    )
                    .clickable { onPick(value) }
            )
        }
    }
}

// ─── Parsing / conversion helpers ──────────────────────────────────────

private fun JSONArray?.toHubNotes(): List<HubNote> {
    // A missing array gives an empty list rather than null.
    if (this == null) return emptyList()
    // Entries that are not JSON objects are skipped, so the list can be shorter than the array.
    return (0 until length()).mapNotNull { optJSONObject(it)?.toHubNote() }
}

/**
 * Missing keys fall back as follows: id and category_id to 0, scope to "shared", the colour to
 * "#ffffcc" (a blank value too), pinned and archived to false, and can_edit to true.
 */
private fun JSONObject.toHubNote() = HubNote(
    id = optInt("id"),
    title = optString("title"),
    content = optString("content"),
    scope = optString("scope", "shared"),
    color = optString("background_color", "#ffffcc").ifBlank { "#ffffcc" },
    pinned = optBoolean("pinned"),
    archived = optBoolean("archived"),
    categoryId = optInt("category_id"),
    categoryName = optString("category_name"),
    canEdit = optBoolean("can_edit", true)
)

/** Build the notes_save request fields. */
fun HubNote.toSaveFields(
    token: String,
    content: String = this.content
): Map<String, Any> = mapOf(
    "action" to "notes_save",
    "token" to token,
    "id" to id,
    "title" to title,
    "content" to content,
    "background_color" to color,
    "pinned" to if (pinned) "1" else "0",
    "archived" to if (archived) "1" else "0",
    "scope" to scope,
    "category_id" to categoryId
)

/**
 * A hex given without "#" gets one, so "ffffcc" and "#ffffcc" draw alike.
 */
private fun noteColor(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
} catch (e: Exception) {
    // Any string that parseColor rejects is drawn in this fallback colour, not passed on as an
    // error.
    Color(0xFFFFFFCC)
}

/** Readable text colour for a given note background. */
private fun noteInk(hex: String): Color {
    val c = noteColor(hex)
    // Luminance weights are applied directly to the 0 to 1 channel values; "#ffffcc" gives 0.2126
    // + 0.7152 + 0.0722 × 0.8 ≈ 0.986.
    val lum = 0.2126f * c.red + 0.7152f * c.green + 0.0722f * c.blue
    // Below 0.45 the background counts as dark and gets white ink; "#000000" scores 0 and gets
    // white, "#ffffcc" gets dark ink.
    return if (lum < 0.45f) Color.White else Color(0xFF202124)
}

// ─── Checklist helpers ─────────────────────────────────────────────────
// A checklist note stores one item per line, each prefixed with ☐ (open) or
// ☑ (done); a note is rendered as a checklist when every non-blank line
// starts with one of these chars.

/** True when every non-blank line is a checklist item (☐ / ☑). */
private fun isChecklist(content: String): Boolean {
    // Lines are trimmed and blank ones dropped before the test, so indentation and empty lines do
    // not matter.
    val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Blank content is not a checklist, and one plain line among marked ones makes it text; "☐
    // a\nnote" is false.
    return lines.isNotEmpty() && lines.all { it.startsWith("☐") || it.startsWith("☑") }
}

/** Convert plain text into checklist lines. */
private fun toChecklist(content: String): String {
    // Marks each plain line as an open item and keeps lines that already carry a marker.
    val lines = content.lines()
    // Blank or whitespace-only content becomes a single open, empty item.
    if (lines.all { it.isBlank() }) return "☐ "
    return lines.map {
        val t = it.trim()
        when {
            t.isEmpty() -> ""
            // Already-marked lines are only trimmed, so "a\n☑ b\n\n c" becomes "☐ a\n☑ b\n☐ c",
            // with the blank line dropped.
            t.startsWith("☐") || t.startsWith("☑") -> t
            else -> "☐ $t"
        }
    }.filter { it.isNotEmpty() }.joinToString("\n")
}

/** Strip checkbox chars back to plain lines. */
private fun fromChecklist(content: String): String =
    content.lines().joinToString("\n") {
        // Each line is trimmed and loses one leading ☑ and then one leading ☐; plain lines pass
        // through trimmed.
        val t = it.trim()
        // "☑ milk" becomes "milk"; blank lines stay as empty lines, and only the whole result is
        // trimmed at its ends.
        t.removePrefix("☑").removePrefix("☐").trim()
    }.trim()

/**
 * Turns text into items and never returns an empty list: with no non-blank lines it gives one
 * open, empty item.
 */
private fun parseChecks(content: String): List<CheckItem> =
    content.lines().mapNotNull { raw ->
        val t = raw.trim()
        when {
            // The marker need not be followed by a space; "☑milk" also parses as done "milk".
            t.startsWith("☑") -> CheckItem(true, t.removePrefix("☑").trim())
            t.startsWith("☐") -> CheckItem(false, t.removePrefix("☐").trim())
            // Blank lines are skipped, which keeps item indexes in step with the count of
            // non-blank lines.
            t.isEmpty() -> null
            // plain lines become open items
            else -> CheckItem(false, t)
        }
    }.ifEmpty { listOf(CheckItem(false, "")) }

/**
 * Writes each item as its marker, a space and its trimmed text, one per line; with dropEmpty,
 * blank items are left out, so [open "", done "x"] gives "☑ x".
 */
private fun serializeChecks(items: List<CheckItem>, dropEmpty: Boolean): String =
    items.mapNotNull { item ->
        if (dropEmpty && item.text.isBlank()) null
        else "${if (item.done) "☑" else "☐"} ${item.text.trim()}"
    }.joinToString("\n")

/** Toggle the nth non-blank line. */
fun toggleChecklistLine(content: String, index: Int): String {
    // Lines are split with lines() and joined with "\n", so Windows line endings come back as
    // plain newlines.
    val lines = content.lines().toMutableList()
    // seen counts only non-blank lines, so index matches the item positions from parseChecks.
    var seen = 0
    for (i in lines.indices) {
        val t = lines[i].trim()
        if (t.isEmpty()) continue
        // An index at or beyond the number of non-blank lines reaches no line, and the content
        // comes back unchanged apart from line endings.
        if (seen == index) {
            val stripped = t.removePrefix("☑").removePrefix("☐").trim()
            // A ☑ line becomes ☐, and a ☐ or unmarked line becomes ☑; the line is rewritten
            // trimmed, so "☐ a\n\n  ☑ b" at index 1 turns its last line into "☐ b".
            lines[i] = if (t.startsWith("☑")) "☐ $stripped" else "☑ $stripped"
            break
        }
        seen++
    }
    return lines.joinToString("\n")
}
