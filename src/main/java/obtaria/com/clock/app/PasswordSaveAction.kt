/*
 * Creates or updates a vault entry by posting the trimmed editor fields with the token. A null
 * entry means a new record and is sent with id 0. The request runs between setting and clearing
 * the saving flag. Failure leaves the server message in error; success reports added or saved and
 * then calls onSaved.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class PasswordSaveAction(
    private val api: ClockApi,
    private val token: String,
    private val entry: VaultEntry?,
    private val onMessage: (String) -> Unit,
    private val onSaved: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val title: MutableState<String>,
    private val username: MutableState<String>,
    private val url: MutableState<String>,
    private val notes: MutableState<String>,
    private val scopeName: MutableState<String>,
    private val categoryId: MutableState<Int>,
    private val touched: MutableState<Boolean>,
    private val password: MutableState<String>,
) {
    suspend fun run() {
        saving.value = true
        // Clears any message from an earlier attempt so it does not stay visible during this save.
        error.value = ""
        val response = api.post(
            mapOf(
                "action" to "passwords_save",
                "token" to token,
                "id" to (entry?.id ?: 0),
                "title" to title.value.trim(),
                "username" to username.value.trim(),
                "url" to url.value.trim(),
                "notes" to notes.value.trim(),
                "scope" to scopeName.value,
                "category_id" to categoryId.value,
                // An existing entry keeps its password unless the field was edited
                "password" to if (entry == null || touched.value) password.value else "",
            ),
        )
        // Reset before branching, so both success and failure responses end with saving false.
        saving.value = false
        if (!response.success) error.value = response.message
        else {
            onMessage(if (entry == null) "Password added" else "Password saved")
            onSaved()
        }
    }
}
