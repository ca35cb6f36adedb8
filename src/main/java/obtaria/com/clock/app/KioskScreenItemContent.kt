/*
 * Renders one cell of the kiosk person grid: it takes the person at the given index, decides
 * whether they may act at the current branch, and wraps their card in a clickable Card whose
 * handler is a PersonSelectAction. The shared kiosk state (error text, selection, PIN setup fields
 * and the current time) comes in as Compose state holders and is handed on, so the cell writes to
 * state its caller owns.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class KioskScreenItemContent(
    private val items: List<KioskPerson>,
    private val branchId: MutableIntState,
    private val error: MutableState<String>,
    private val selected: MutableState<KioskPerson?>,
    private val setupPin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val pinConfirm: MutableState<String>,
    private val pinMessage: MutableState<String>,
    private val now: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws if index is outside the list, so the grid's item count must equal
        // items.size.
        val pessoa = items[index]
        // Sem filiais associadas, a pessoa é aceita em qualquer filial.
        val allowed = pessoa.branches.isEmpty() || pessoa.branches.contains(branchId.intValue)
        val colors = CardDefaults.cardColors(
            containerColor = Color.White,
        )
        // Keyed on allowed and pessoa, so the click handler is rebuilt whenever either changes.
        val onAction = remember(allowed, pessoa) {
            // The action gets the state holders themselves rather than their current values, so
            // its writes reach the caller's state.
            PersonSelectAction(allowed, pessoa, error, selected, setupPin, pin, pinConfirm, pinMessage)
        }
        Card(onClick = onAction, modifier = Modifier.fillMaxWidth().height(132.dp), colors = colors) {
            KioskPersonCard(pessoa, now)
        }
    }
}
