package obtaria.com.clock.app

/**
 * One help-desk ticket with its requester and company.
 */
data class HelpTicket(
    val id: Int,
    val subject: String,
    val status: String,
    val priority: String,
    val updatedAt: String,
    val requesterName: String,
    val companyName: String,
)
