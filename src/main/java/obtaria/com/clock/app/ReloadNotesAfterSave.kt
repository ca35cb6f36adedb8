package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

suspend fun reloadNotesAfterSave(api: ClockApi, token: String, loading: MutableState<Boolean>, error: MutableState<String>, search: MutableState<String>, archived: MutableState<Boolean>, categories: MutableState<List<NamedItem>>, notes: MutableState<List<HubNote>>) {
    // Identical to reloadNotesOnFilterChange; every state holder goes to reloadNotes unchanged.
    reloadNotes(api, token, loading, error, search, archived, categories, notes)
}
