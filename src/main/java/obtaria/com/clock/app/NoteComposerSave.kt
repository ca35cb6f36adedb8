/*
 * Saves a composer note from its state holders and then resets them. The saving flag is set only
 * around the post; on failure the note is queued offline if possible, otherwise the server message
 * is shown.
 */
package obtaria.com.clock.app

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun noteComposerSave(
    api: ClockApi, token: String, content: String, context: Context, onSaved: () -> Unit, saving: MutableState<Boolean>, error: MutableState<String>, title: MutableState<String>, color: MutableState<String>, pinned: MutableState<Boolean>, privateNote: MutableState<Boolean>, body: MutableState<String>, open: MutableState<Boolean>, listMode: MutableState<Boolean>
) {
    saving.value = true
    error.value = ""
    // Booleans are sent as "1" or "0" and privacy as scope "private" or "shared"; id and
    // category_id are fixed at 0.
    val fields = mapOf("action" to "notes_save", "token" to token, "id" to 0, "title" to title.value.trim(), "content" to content, "background_color" to color.value, "pinned" to (if (pinned.value) "1" else "0"), "archived" to "0", "scope" to (if (privateNote.value) "private" else "shared"), "category_id" to 0)
    val res = api.post(fields)
    saving.value = false
    if (!res.success) {
        // These are the same fields without action and token, because the action is passed to the
        // queue as its own argument.
        val queuedFields = mapOf("id" to 0, "title" to title.value.trim(), "content" to content, "background_color" to color.value, "pinned" to (if (pinned.value) "1" else "0"), "archived" to "0", "scope" to (if (privateNote.value) "private" else "shared"), "category_id" to 0)
        val queuedOffline = OfflineStore.queueIfOffline(context, res.message, "notes_save", queuedFields)
        // When queued, only title, body and open are reset, so pin, privacy, list mode and color
        // keep their values.
        if (queuedOffline) {
            error.value = "Saved on this phone. It will send when the connection returns."
            title.value = ""
            body.value = ""
            open.value = false
        } else {
            error.value = res.message
        }
        return
    }
    // On success every composer field returns to its default, color "#ffffcc", before onSaved
    // runs.
    title.value = ""
    body.value = ""
    pinned.value = false
    privateNote.value = false
    listMode.value = false
    color.value = "#ffffcc"
    open.value = false
    onSaved()
}
