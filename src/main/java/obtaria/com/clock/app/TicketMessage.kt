package obtaria.com.clock.app

/**
 * One message in a support-ticket conversation.
 *
 * `staff` marks a message written by staff; `mine` marks the current
 * user's own message.
 */
data class TicketMessage(
    val id: Int,
    val body: String,
    val createdAt: String,
    val authorName: String,
    val staff: Boolean,
    val mine: Boolean,
)
