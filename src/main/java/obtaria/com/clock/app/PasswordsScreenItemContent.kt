/*
 * Supplies the per-index item content for a lazy list of vault entries. The list calls invoke with
 * its scope, the index, the composer and change flags, and invoke forwards them to the stored
 * composable. That composable casts the item at the index to VaultEntry and draws it as a
 * clickable white card.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Draws the card of one vault entry in the passwords list.
class PasswordsScreenItemContent(
    private val items: List<*>,
    private val editing: MutableState<*>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * The item is cast from an untyped list, so anything other than a VaultEntry at that index
     * throws ClassCastException. The click action is remembered per item, so it is rebuilt only
     * when a different entry lands at that index, and it shares the editing state passed in.
     */
    @Suppress("UNCHECKED_CAST")
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item: VaultEntry = items.get(index) as VaultEntry
        Card(
            onClick = remember(item) { EditEntryAction(item, editing as MutableState<VaultEntry?>) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 0.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            content = {
                EntryCardContent(item)(this)
            }
        )
    }

    /**
     * invoke adds no logic of its own; the card is composed entirely inside content, using the
     * composer the caller passes.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A composable lambda compiles to a function that also takes the composer and change flags.
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>)(scope, index, composer, changed)
    }
}
