package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

suspend fun reloadNotesOnFilterChange(api: ClockApi, token: String, loading: MutableState<Boolean>, error: MutableState<String>, search: MutableState<String>, archived: MutableState<Boolean>, categories: MutableState<List<NamedItem>>, notes: MutableState<List<HubNote>>) {
    // Identical to reloadNotesAfterSave; every state holder goes to reloadNotes unchanged.
    reloadNotes(api, token, loading, error, search, archived, categories, notes)
}
