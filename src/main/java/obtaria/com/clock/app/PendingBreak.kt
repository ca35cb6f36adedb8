/*
 * Immutable value pairing a break flag, a start epoch and extra minutes.
 */
package obtaria.com.clock.app

data class PendingBreak(
    val onBreak: Boolean,
    val startEpoch: Long,
    val extraMinutes: Int
)
