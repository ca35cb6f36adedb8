/*
 * Immutable value holding one chat message's id, sender, body and timestamp.
 */
package obtaria.com.clock.app

data class ChatMessage(
    val id: Int,
    val userName: String,
    val body: String,
    val createdAt: String,
    val mine: Boolean
)
