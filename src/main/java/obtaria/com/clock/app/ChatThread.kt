/*
 * Holds one chat thread's id, name, preview text and unread count.
 */
package obtaria.com.clock.app

data class ChatThread(
    val id: Int,
    val name: String,
    val preview: String,
    val unread: Int,
)
