/*
 * Wraps reloadPasswords as a suspendable action, holding the api, token, view and the loading,
 * error, search, categories and entries states it forwards unchanged on each run.
 */
package obtaria.com.clock.app

import android.view.View
import androidx.compose.runtime.MutableState

class ReloadPasswordsAction(
    private val api: ClockApi,
    private val token: String,
    private val view: View,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val search: MutableState<String>,
    private val categories: MutableState<List<NamedItem>>,
    private val entries: MutableState<List<VaultEntry>>,
) {
    suspend fun run() {
        reloadPasswords(api, token, view, loading, error, search, categories, entries)
    }
}
