package obtaria.com.clock.app

/**
 * File-private; taskId, customerId and notes default to null, so only action is required.
 */
private data class PendingClock(
    val action: String,
    val taskId: Int? = null,
    val customerId: Int? = null,
    val notes: String? = null
)
