/*
 * Posts a ticket_status request that sets the given ticket's status to value, then copies the
 * server's reply into shared Compose state. The loading flag brackets the request, and on failure
 * only the error text changes.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class ChangeTicketStatusAction(
    private val api: ClockApi,
    private val token: String,
    private val current: HelpTicket,
    private val value: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val canStaff: MutableState<Boolean>,
    private val ticket: MutableState<HelpTicket?>,
    private val messages: MutableState<List<TicketMessage>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        loading.value = true
        error.value = ""
        val result = api.post(
            mapOf(
                "action" to "ticket_status",
                "token" to token,
                "ticket_id" to current.id,
                "status" to value
            )
        )
        loading.value = false
        // loading is already cleared at this point, so it drops on both the failure and the
        // success path.
        if (!result.success) {
            error.value = result.message
            return
        }
        // Passing the current value as the fallback keeps canStaff unchanged when the response
        // omits can_staff.
        canStaff.value = result.data.optBoolean("can_staff", canStaff.value)
        ticket.value = result.data.optJSONObject("ticket")?.toHelpTicket()
        messages.value = result.data.optJSONArray("messages").toTicketMessages()
    }
}
