/*
 * Sends the trimmed reply text as a ticket_reply for the ticket in selectedId, then refreshes the
 * staff flag, ticket and messages from the response. The reply box is emptied only after a
 * successful post.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class SendTicketReplyAction(
    private val api: ClockApi,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val selectedId: MutableIntState,
    private val reply: MutableState<String>,
    private val canStaff: MutableState<Boolean>,
    private val ticket: MutableState<HelpTicket?>,
    private val messages: MutableState<List<TicketMessage>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        loading.value = true
        error.value = ""
        val result = api.post(
            mapOf(
                "action" to "ticket_reply",
                "token" to token,
                "ticket_id" to selectedId.intValue,
                "body" to reply.value.trim()
            )
        )
        loading.value = false
        // On failure the reply text stays, so the user can retry without typing it again.
        if (!result.success) {
            error.value = result.message
            return
        }
        canStaff.value = result.data.optBoolean("can_staff", canStaff.value)
        ticket.value = result.data.optJSONObject("ticket")?.toHelpTicket()
        messages.value = result.data.optJSONArray("messages").toTicketMessages()
        reply.value = ""
    }
}
