/*
 * Sends one chat reply and folds the outcome into the screen's state holders. The suspend invoke
 * marks sending and posts chat_send with the current kind and thread id. It then queues the reply
 * offline, shows the error, or clears the draft and merges the returned message. The private
 * helpers at the end only read and write those state holders.
 */
package obtaria.com.clock.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SendChatReply(
    private val api: ClockApi,
    private val token: String,
    private val text: String,
    private val context: Context,
    private val sendingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val kindState: MutableState<String>,
    private val threadIdState: MutableIntState,
    private val draftState: MutableState<String>,
    private val messagesState: MutableState<List<ChatMessage>>
) {
    suspend operator fun invoke() {
        setSending(sendingState, true)
        setError(errorState, "")
        val result = api.post(mapOf("action" to "chat_send", "token" to token, "kind" to getKind(kindState), "id" to getThreadId(threadIdState), "body" to text))
        // Sending is cleared before branching, so it resets on every outcome.
        setSending(sendingState, false)
        if (!result.success) {
            // Kind and thread id are read again here. If OfflineStore accepts the reply as queued,
            // the draft is cleared and a notice replaces the raw error.
            val queued = mapOf("kind" to getKind(kindState), "id" to getThreadId(threadIdState), "body" to text)
            if (OfflineStore.queueIfOffline(context, result.message, "chat_send", queued)) {
                setDraft(draftState, "")
                setError(errorState, "Reply saved on this phone. It will send when the connection returns.")
            } else {
                setError(errorState, result.message)
            }
            return
        }
        setDraft(draftState, "")
        // The parsed message can be null, and in that case the message list is left unchanged.
        val sent = result.data.optJSONObject("message").toChatMessage()
        if (sent != null) {
            setMessages(messagesState, mergeChatMessages(getMessages(messagesState), listOf(sent)))
        }
        val id = result.data.optInt("id")
        // A positive id replaces the current thread id. A value of 0, which optInt returns for a
        // missing id, keeps the old one.
        if (id > 0) setThreadId(threadIdState, id)
        ClockBadge.update(context)
    }
}

private fun setSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setDraft(state: MutableState<String>, value: String) { state.value = value }
private fun setMessages(state: MutableState<List<ChatMessage>>, value: List<ChatMessage>) { state.value = value }
private fun setThreadId(state: MutableIntState, value: Int) { state.intValue = value }
private fun getKind(state: MutableState<String>): String = state.value
private fun getThreadId(state: MutableIntState): Int = state.intValue
private fun getMessages(state: MutableState<List<ChatMessage>>): List<ChatMessage> = state.value
