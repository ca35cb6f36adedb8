/*
 * Wraps opening one ticket as a suspend () -> Unit, holding the ticket item and every state holder
 * openTicket needs, so the caller only has to invoke it.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class OpenTicketAction(
    private val item: HelpTicket,
    private val api: ClockApi,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val canStaff: MutableState<Boolean>,
    private val ticket: MutableState<HelpTicket?>,
    private val messages: MutableState<List<TicketMessage>>,
    private val selectedId: MutableIntState,
    private val mode: MutableState<String>,
    private val reply: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only item.id is passed on, as the last argument; nothing else from item is used here.
        openTicket(
            api, token, loading, error, canStaff, ticket,
            messages, selectedId, mode, reply, item.id
        )
    }
}
