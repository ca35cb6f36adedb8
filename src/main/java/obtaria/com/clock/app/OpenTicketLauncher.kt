/*
 * Wraps OpenTicketAction in a plain () -> Unit, so a caller that cannot suspend, such as a click
 * handler, can open a ticket by launching it in the given scope.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenTicketLauncher(
    private val scope: CoroutineScope,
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
) : () -> Unit {
    override fun invoke() {
        // Each call launches a separate coroutine with a fresh action, so repeated calls can run
        // several opens at once against the same state.
        scope.launch {
            OpenTicketAction(
                item, api, token, loading, error, canStaff, ticket,
                messages, selectedId, mode, reply
            ).invoke()
        }
    }
}
