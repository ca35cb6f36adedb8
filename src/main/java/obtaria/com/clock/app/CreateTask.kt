package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

/**
 * Posts the form as a task_create action; on success it clears the form and reloads the task list.
 */
suspend fun createTask(
    api: ClockApi,
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    title: MutableState<String>,
    description: MutableState<String>,
    priority: MutableState<String>,
    dueDate: MutableState<String>,
    assigneeId: MutableState<Int>,
    creating: MutableState<Boolean>,
    view: MutableState<String>,
    status: MutableState<String>,
    canManage: MutableState<Boolean>,
    tasks: MutableState<List<WorkTask>>
) {
    val finalToken = token
    loading.setValue(true)
    // Clears any earlier message so a stale error isn't shown during this attempt.
    error.setValue("")
    val body = mapOf(
        "action" to "task_create",
        "token" to finalToken,
        "title" to title.getValue().trim(),
        "description" to description.getValue().trim(),
        "priority" to priority.getValue(),
        "due_date" to dueDate.getValue().trim(),
        "assigned_to_user_id" to assigneeId.getValue()
    )
    val response = api.post(body)
    // Cleared whether or not the post succeeded.
    loading.setValue(false)
    if (!response.success) {
        // The form fields keep their typed values after a failure.
        error.setValue(response.message)
    } else {
        // Priority is not reset, so the next task starts with the last chosen one.
        title.setValue("")
        description.setValue("")
        dueDate.setValue("")
        assigneeId.setValue(0)
        creating.setValue(false)
        reloadList(finalToken, api, loading, error, view, status, canManage, tasks)
    }
}

/** The state's value, read as createTask reads it. */
fun <T> MutableState<T>.getValue(): T = value

/** Sets the state's value, as createTask writes it. */
fun <T> MutableState<T>.setValue(v: T) { value = v }
