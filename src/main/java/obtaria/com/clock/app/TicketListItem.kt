/*
 * Draws one help ticket as a clickable card in a lazy list. The class captures the item list, a
 * coroutine scope, the API and every shared screen state once. The list then calls invoke with
 * each index. A tap hands the ticket and those same state holders to an open-ticket launcher, so
 * its results land in state the rest of the screen already reads.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaTeal
import kotlinx.coroutines.CoroutineScope

private class TicketListItem(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val api: ClockApi,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val canStaff: MutableState<Boolean>,
    private val ticketState: MutableState<HelpTicket?>,
    private val messages: MutableState<List<TicketMessage>>,
    private val selectedId: MutableIntState,
    private val mode: MutableState<String>,
    private val reply: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast assumes every entry in items is a HelpTicket; any other type throws
        // ClassCastException.
        val t = items[index] as HelpTicket
        // The click lambda is remembered on scope, api, token and ticket, so it is rebuilt only
        // when one of these changes. The state holders are read through when the lambda runs, so
        // they are not needed as keys.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            onClick = remember(coroutineScope, api, token, t) {
                {
                    // A fresh launcher is built on each tap for the tapped ticket and invoked
                    // straight away.
                    OpenTicketLauncher(
                        scope = coroutineScope,
                        item = t,
                        api = api,
                        token = token,
                        loading = loading,
                        error = error,
                        canStaff = canStaff,
                        ticket = ticketState,
                        messages = messages,
                        selectedId = selectedId,
                        mode = mode,
                        reply = reply,
                    ).invoke()
                }
            },
        ) {
            Column(Modifier.padding(14.dp)) {
                Text(t.subject, fontWeight = FontWeight.SemiBold, color = HexaNavy)
                // Shows the status label and the priority with its first letter upper-cased, so
                // "high" reads "High".
                Text(
                    "${ticketStatusLabel(t.status)} · ${t.priority.replaceFirstChar { c -> c.uppercase() }}",
                    fontSize = 13.sp,
                    color = HexaTeal,
                )
                // Requester details appear only for staff and only when a requester name exists. A
                // blank company is filtered out, so the line shows just the requester rather than
                // a trailing separator.
                if (canStaff.value && t.requesterName.isNotBlank()) {
                    Text(
                        listOf(t.requesterName, t.companyName).filter { it.isNotBlank() }.joinToString(" · "),
                        fontSize = 13.sp,
                        color = HexaMuted,
                    )
                }
            }
        }
    }
}
