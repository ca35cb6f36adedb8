/*
 * No-argument callback that starts a reload of the notes list in a coroutine.
 */
package obtaria.com.clock.app

import kotlinx.coroutines.launch

internal class ReloadAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: ClockApi,
    private val token: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val search: androidx.compose.runtime.MutableState<String>,
    private val archived: androidx.compose.runtime.MutableState<Boolean>,
    private val categories: androidx.compose.runtime.MutableState<List<NamedItem>>,
    private val notes: androidx.compose.runtime.MutableState<List<HubNote>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns as soon as the coroutine is launched. Each call starts a separate
        // coroutine that runs reloadNotes with the api, the token and all the shared states.
        scope.launch {
            reloadNotes(api, token, loading, error, search, archived, categories, notes)
        }
    }
}
