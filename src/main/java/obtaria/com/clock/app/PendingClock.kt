package obtaria.com.clock.app

/**
 * A clock action waiting to run; taskId, customerId and notes default to null, so only action is required.
 */
internal data class PendingClock(
    val action: String,
    val taskId: Int? = null,
    val customerId: Int? = null,
    val notes: String? = null
)
