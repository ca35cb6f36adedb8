/*
 * No-argument callback that hands its note and editing state to setEditing.
 */
package obtaria.com.clock.app

private class EditNoteAction(private val note: HubNote, private val editing: androidx.compose.runtime.MutableState<HubNote?>) : () -> Unit {
    override fun invoke() {
        setEditing(editing, note)
    }
}
