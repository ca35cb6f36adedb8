package obtaria.com.clock.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
  // Read-only notes are never posted. Close and Done both land here and simply dismiss the editor.
  if (!note.canEdit) {
    onClose()
    return
  }
  // A note with neither a title nor content is not saved.
  if (readTitle(title).isBlank() && contentNow(listMode, checks, body).isBlank()) {
    setError(error, "Write something first, or delete the note.")
    return
  }
  // The payload is built inside the coroutine, so it reflects the state values at the moment the
  // coroutine runs.
  scope.launch {
    setSaving(saving, true)
    // This clears any message left over from an earlier attempt so it does not persist through a
    // new save.
    setError(error, "")
    val result = api.post(
      toSaveFields(
        note.copy(
          title = readTitle(title).trim(), content = contentNow(listMode, checks, body),
          color = readColor(color),
          pinned = isPinned(pinned), archived = isArchived(archived),
          scope = readScopeName(scopeName), categoryId = readCategoryId(categoryId),
        ), token,
      ),
    )
    // The saving flag is cleared before the result is checked, so it drops on success and failure
    // alike.
    setSaving(saving, false)
    if (result.success) {
      if (closeAfter) onSaved()
    } else {
      // When the post fails, the same fields are rebuilt and offered to the offline queue. A true
      // return means the queue accepted them.
      if (OfflineStore.queueIfOffline(context, result.message, "notes_save",
          toSaveFields(note.copy(
            title = readTitle(title).trim(), content = contentNow(listMode, checks, body),
            color = readColor(color),
            pinned = isPinned(pinned), archived = isArchived(archived),
            scope = readScopeName(scopeName), categoryId = readCategoryId(categoryId),
          ), token))
      ) {
          // A queued save counts as done, so the editor still closes when closeAfter is set. If
          // the queue declines, the server message is shown and the editor stays open.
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

@Composable
private fun closeLabel(color: Color) {
  Text("Close", color = color)
}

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
  // Close saves rather than discards. It passes closeAfter = true, exactly like Done.
  save(note, onClose, scope, title, listMode, checks, body, error, api, token, context, onSaved,
    saving, color, pinned, archived, scopeName, categoryId, true)
}

@Composable
private fun doneLabel(note: HubNote, color: Color) {
  // For read-only notes, save only closes, so the primary button is labelled to match.
  Text(if (note.canEdit) "Done" else "Close", color = color, fontWeight = FontWeight.Bold)
}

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

private fun onTitleChanged(title: MutableState<String>, it: String) {
  setTitle(title, it)
}

private fun toggleCheckItem(note: HubNote, checks: MutableState<List<CheckItem>>, i: Int) {
  if (!note.canEdit) return
  // An index outside the list leaves every item unchanged.
  setChecks(checks, readChecks(checks).mapIndexed { idx, it -> if (idx == i) it.copy(done = !it.done) else it })
}

private fun editCheckItemText(checks: MutableState<List<CheckItem>>, i: Int, value: String) {
  setChecks(checks, readChecks(checks).mapIndexed { idx, it -> if (idx == i) it.copy(text = value) else it })
}

private fun addCheckItem(checks: MutableState<List<CheckItem>>) {
  // New items start empty. Empty items are dropped at save time (dropEmpty = true) but kept when
  // switching to text.
  setChecks(checks, readChecks(checks) + CheckItem(done = false, text = ""))
}

@Composable
private fun addItemLabel(color: Color) {
  Text("Add item", color = color)
}

private fun onBodyChanged(body: MutableState<String>, it: String) {
  setBody(body, it)
}

private fun onColorChanged(note: HubNote, color: MutableState<String>, it: String) {
  // Read-only notes keep their colour.
  if (note.canEdit) setBodyText(color, it)
}

private fun togglePinned(pinned: MutableState<Boolean>) {
  setPinned(pinned, !isPinned(pinned))
}

@Composable
private fun pinnedLabel(color: Color, pinned: MutableState<Boolean>) {
  Text(if (isPinned(pinned)) "Pinned" else "Pin", color = color)
}

private fun toggleListMode(
  listMode: MutableState<Boolean>,
  checks: MutableState<List<CheckItem>>,
  body: MutableState<String>,
) {
  // The content is converted before the mode flag flips, so anything reading the flag finds
  // content in the matching form.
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

@Composable
private fun listModeLabel(color: Color, listMode: MutableState<Boolean>) {
  // The label names the mode a tap switches to, not the current one.
  Text(if (isListMode(listMode)) "Text" else "List", color = color)
}
