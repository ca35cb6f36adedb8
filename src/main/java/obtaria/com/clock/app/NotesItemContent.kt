/*
 * Renders one grid cell per index as a NoteCard, handing it an open action tied to the editing
 * state and a delete action that shares the screen's loading, error, filter and note-list states.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class NotesItemContent(
    private val items: List<HubNote>,
    private val api: ClockApi,
    private val token: String,
    private val coroutineScope: CoroutineScope,
    private val editing: MutableState<HubNote?>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val search: MutableState<String>,
    private val archived: MutableState<Boolean>,
    private val categories: MutableState<List<String>>,
    private val notes: MutableState<List<HubNote>>,
) {
        @Composable
        operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
            val note = items[index]
            // Remembering keeps each action across recompositions: the open action is rebuilt only
            // when note changes, and the delete action only when coroutineScope, api or token
            // change.
            NoteCard(note, api, token, remember(note) { openNoteAction(note, editing) }, remember(coroutineScope, api, token) { deleteNoteAction(coroutineScope, api, token, loading, error, search, archived, categories, notes) })
        }
}
