/*
 * Sends the task form fields to the API as a task_create request and sets loading while the call
 * runs. On failure, the server message goes into error and the form is kept. On success, the text
 * fields and the assignee are reset, the create form closes and reloadList refreshes tasks.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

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
    loading.value = true
    error.value = ""
    val body = mapOf(
        "action" to "task_create",
        "token" to token,
        "title" to title.value.trim(),
        "description" to description.value.trim(),
        "priority" to priority.value,
        "due_date" to dueDate.value.trim(),
        "assigned_to_user_id" to assigneeId.value
    )
    val response = api.post(body)
    loading.value = false
    if (!response.success) {
        error.value = response.message
    } else {
        // Priority is not reset here, so the next new task starts with the last chosen priority.
        title.value = ""
        description.value = ""
        dueDate.value = ""
        assigneeId.value = 0
        creating.value = false
        reloadList(token, api, loading, error, view, status, canManage, tasks)
    }
}
