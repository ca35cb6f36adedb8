/*
 * Deletes one vault entry by posting the session token and entry id to the server, then reports
 * the outcome.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class PasswordDeleteAction(
    private val api: ClockApi,
    private val token: String,
    private val entry: VaultEntry,
    private val onMessage: (String) -> Unit,
    private val onSaved: () -> Unit,
    private val error: MutableState<String>,
) {
    suspend fun run() {
        val response = api.post(
            mapOf(
                "action" to "passwords_delete",
                "token" to token,
                "id" to entry.id,
            ),
        )
        // Failure stores the server message in error and runs neither callback; success shows a
        // message before onSaved.
        if (!response.success) error.value = response.message
        else {
            onMessage("Password deleted")
            onSaved()
        }
    }
}
