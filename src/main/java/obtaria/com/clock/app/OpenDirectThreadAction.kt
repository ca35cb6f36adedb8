/*
 * Provides a no-argument callback that opens an already known direct thread. It hands the thread's
 * id and name, with the shared state holders, to openThread as kind "direct".
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class OpenDirectThreadAction(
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
        // No server call is made here, unlike OpenDirectChatAction, because the stored thread id
        // and name are used as they are.
        openThread(kindState, threadIdState, titleState, messagesState, draftState, errorState, loadingState, modeState, "direct", thread.id, thread.name)
    }
}
