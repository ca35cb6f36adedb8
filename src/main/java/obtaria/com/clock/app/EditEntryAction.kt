/*
 * Invoking this no-argument callback stores its captured entry in the shared editing state,
 * selecting that entry for editing.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class EditEntryAction(
    private val entry: VaultEntry,
    private val editing: MutableState<VaultEntry?>,
) : () -> Unit {
    override fun invoke() {
        setEditing(editing, entry)
    }
}

fun setEditing(editing: MutableState<VaultEntry?>, entry: VaultEntry) { editing.value = entry }
