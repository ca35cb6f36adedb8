/*
 * Invoking it makes this note the one being edited.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class NoteEditAction(private val note: HubNote, private val editing: MutableState<HubNote?>) : () -> Unit {
    override fun invoke() {
        editing.value = note
    }
}
