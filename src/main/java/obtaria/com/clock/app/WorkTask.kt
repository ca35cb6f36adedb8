package obtaria.com.clock.app

/**
 * One task from the hub; missing fields are 0 or "" (see TasksScreen's toWorkTask).
 */
data class WorkTask(
    val id: Int,
    val title: String,
    val description: String,
    val status: String,
    val priority: String,
    val dueDate: String,
    val assignedToUserId: Int,
    val assignedToName: String,
    val createdByName: String,
)
