/*
 * Binds reloadList to one token and one set of state holders, turning the reload of the ticket
 * list into a suspend () -> Unit that takes no arguments.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

class ReloadTicketsAction(
    private val api: ClockApi,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val status: MutableState<String>,
    private val canStaff: MutableState<Boolean>,
    private val tickets: MutableState<List<HelpTicket>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        reloadList(api, token, loading, error, status, canStaff, tickets)
    }
}
