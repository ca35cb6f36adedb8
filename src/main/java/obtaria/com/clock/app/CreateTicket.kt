/*
 * Sends a create-ticket request to the API with the trimmed subject and body and the chosen
 * priority. On success it opens the new ticket by the id the server returns; on failure it stores
 * the server's message in the error state and stops.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun createTicket(
    api: ClockApi,
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    priority: MutableState<String>,
    canStaff: MutableState<Boolean>,
    ticket: MutableState<HelpTicket?>,
    messages: MutableState<List<TicketMessage>>,
    selectedId: MutableIntState,
    mode: MutableState<String>,
    reply: MutableState<String>,
) {
    // Clearing the old error before the call means a stale message never sits beside a fresh
    // attempt.
    loading.value = true
    error.value = ""
    val r = api.post(
        mapOf(
            "action" to "ticket_create",
            "token" to token,
            "subject" to subject.value.trim(),
            "body" to body.value.trim(),
            "priority" to priority.value,
        ),
    )
    loading.value = false
    if (!r.success) {
        error.value = r.message
        return
    }
    // optInt yields 0 when the response has no usable ticket id.
    openTicket(
        api = api,
        token = token,
        loading = loading,
        error = error,
        canStaff = canStaff,
        ticket = ticket,
        messages = messages,
        selectedId = selectedId,
        mode = mode,
        reply = reply,
        id = r.data.optInt("ticket_id"),
    )
}
