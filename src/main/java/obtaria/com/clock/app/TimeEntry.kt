/*
 * Holds one time entry as immutable values, with start and end kept as unparsed strings beside a
 * stored duration in minutes.
 */
package obtaria.com.clock.app

/**
 * All fifteen fields are non-null and have no defaults, so every value must be supplied.
 */
data class TimeEntry(
    val id: Int,
    val startAt: String,
    val endAt: String,
    val durationMinutes: Int,
    val status: String,
    val notes: String,
    val projectName: String,
    val clientName: String,
    val taskId: Int,
    val customerId: Int,
    val running: Boolean,
    val canSubmit: Boolean,
    val canContinue: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean
)
