/*
 * Holds one pay period's label, state text and per-status counts as an immutable value.
 */
package obtaria.com.clock.app

data class PayPeriod(
    val label: String,
    val state: String,
    val onClock: Int,
    val notSubmitted: Int,
    val needsApproval: Int,
    val ready: Int,
    val onDraft: Int,
    val closed: Int
)
