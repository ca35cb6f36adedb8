package obtaria.com.clock.app

/**
 * One message in a ticket's clarification thread.
 */
data class ClarificationMessage(
    val id: Int,
    val fromName: String,
    val message: String,
    val isReply: Boolean,
)
