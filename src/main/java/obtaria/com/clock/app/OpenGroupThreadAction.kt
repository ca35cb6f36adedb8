/*
 * Provides a no-argument callback that opens an existing group thread. It passes the thread's id
 * and name, with the shared state holders, to openThread.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class OpenGroupThreadAction(
    private val thread: ChatThread,
    private val kindState: MutableState<String>,
    private val threadIdState: MutableIntState,
    private val titleState: MutableState<String>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val draftState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val modeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The kind "group" tells openThread how to treat the thread, and the other arguments match
        // the channel and direct variants.
        openThread(kindState, threadIdState, titleState, messagesState, draftState, errorState, loadingState, modeState, "group", thread.id, thread.name)
    }
}
