package obtaria.com.clock.app

/**
 * One comment on a task.
 */
data class TaskComment(
    val id: Int,
    val body: String,
    val createdAt: String,
    val userName: String,
)
