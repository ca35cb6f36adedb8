/*
 * Starts a direct conversation with a person. A coroutine asks the server for a thread through
 * chat_open, then opens it with openThread as kind "direct". The loading and error states are set
 * around the request. On failure the server's message is shown and no thread is opened.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenDirectChatAction(
    private val scope: CoroutineScope,
    private val api: ClockApi,
    private val token: String,
    private val person: NamedItem,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val threadIdState: MutableIntState,
    private val titleState: MutableState<String>,
    private val messagesState: MutableState<List<ChatMessage>>,
    private val draftState: MutableState<String>,
    private val modeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setLoading(loadingState, true)
            setError(errorState, "")
            // The person's id is sent as to_user_id, and the server answers with the thread to
            // use.
            val result = api.post(mapOf("action" to "chat_open", "token" to token, "to_user_id" to person.id))
            // Loading is cleared before the result is checked, so it resets on both success and
            // failure.
            setLoading(loadingState, false)
            if (!result.success) {
                setError(errorState, result.message)
                return@launch
            }
            // The thread id comes from the response's "id", and optInt gives 0 when it is absent.
            // The title falls back to the person's name when the response has no "title".
            openThread(
                kindState,
                threadIdState,
                titleState,
                messagesState,
                draftState,
                errorState,
                loadingState,
                modeState,
                "direct",
                result.data.optInt("id"),
                result.data.optString("title", person.name)
            )
        }
    }
}
