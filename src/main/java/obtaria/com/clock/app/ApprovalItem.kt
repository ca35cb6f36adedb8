/*
 * Immutable value for one time entry in an approval list: its worker, times, duration, status,
 * project and client.
 */
package obtaria.com.clock.app

data class ApprovalItem(
    val id: Int,
    val userName: String,
    val startAt: String,
    val endAt: String,
    val durationMinutes: Int,
    val status: String,
    val notes: String,
    val projectName: String,
    val clientName: String,
    val offMinutes: Int = 0,
)
