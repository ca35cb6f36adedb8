/*
 * Renders one staggered-grid cell by taking the note at the given index and showing it in a
 * NoteCard. The card gets an edit action built from that note and a reload callback. The reload
 * callback launches reloadNotes in the given scope and passes the shared states along. An index
 * outside items throws.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

internal class ItemContent(
    private val items: List<HubNote>,
    private val api: ClockApi,
    private val token: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val editing: androidx.compose.runtime.MutableState<HubNote?>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val search: androidx.compose.runtime.MutableState<String>,
    private val archived: androidx.compose.runtime.MutableState<Boolean>,
    private val categories: androidx.compose.runtime.MutableState<List<NamedItem>>,
    private val notes: androidx.compose.runtime.MutableState<List<HubNote>>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope.invoke(index: Int) {
        val note = items[index]
        // Both callbacks are remembered, keyed by the note or by scope, api and token, so
        // recomposition reuses them.
        NoteCard(
            note,
            api,
            token,
            remember(note) { NoteEditAction(note, editing) },
            remember(scope, api, token) {
                {
                    scope.launch {
                        reloadNotes(api, token, loading, error, search, archived, categories, notes)
                    }
                }
            },
        )
    }
}
