/*
 * Deletes a note by id; a failure puts the server message in error, and otherwise onSaved is
 * called.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

suspend fun noteEditorDelete(api: ClockApi, token: String, note: HubNote, onSaved: () -> Unit, error: MutableState<String>) {
    val fields = mapOf("action" to "notes_delete", "token" to token, "id" to note.id)
    val response = api.post(fields)
    if (!response.success) error.value = response.message else onSaved()
}
