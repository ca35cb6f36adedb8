/*
 * Renders one row of a lazy list of chat threads. It reads the ChatThread at the given index and
 * remembers a ChatThreadSelectAction built from that thread and the nine shared screen state
 * holders. It then passes the thread and that action to ChatThreadRow. Every row gets the same
 * state holders, so selecting any thread writes into the same screen state. Change flags from the
 * caller, together with the composer's own checks, decide whether the row is recomposed or
 * skipped.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class ChatScreenItemContent(
    private val items: List<Any?>,
    private val kind: MutableState<String>,
    private val threadId: MutableIntState,
    private val title: MutableState<String>,
    private val messages: MutableState<List<ChatMessage>>,
    private val draft: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val mode: MutableState<String>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When the caller left the itemScope bits unset, composer.changed fills them in: 4 if the
        // scope changed, 2 if it is the same. The 0x30 bits are filled in the same way for index,
        // with 0x20 and 0x10.
        if (changed and 0x6 == 0) {
            changed =
                changed or if (composer.changed(itemScope)) {
                    4
                } else {
                    2
                }
        }
        if (changed and 0x30 == 0) {
            changed =
                changed or if (composer.changed(index)) {
                    0x20
                } else {
                    0x10
                }
        }
        // The masked bits equal 0x92 only when itemScope is the same (2), index is the same
        // (0x10), bit 0x80 is set and bit 0x1 is clear. Only in that case may shouldExecute skip
        // the body and go to skipToGroupEnd.
        if (composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Each element of items must be a ChatThread, or this cast throws.
            val thread = this.items[index] as ChatThread
            composer.startReplaceGroup(-1395220269)
            sourceInformation(composer, "CN(thread)*368@15413L47,368@15391L69:ChatScreen.kt#1fz5j8")
            sourceInformationMarkerStart(composer, 1617561562, "CC(remember):ChatScreen.kt#9igjgp")
            val threadChanged = composer.changed(thread)
            var rememberedValue = composer.rememberedValue()
            // The action is rebuilt only on first composition or when the thread changes, so
            // ChatThreadRow otherwise receives the same onSelect instance.
            if (threadChanged || rememberedValue == Composer.Empty) {
                rememberedValue = ChatThreadSelectAction(thread, kind, threadId, title, messages, draft, error, loading, mode)
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelect = rememberedValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            ChatThreadRow(thread, onSelect, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
