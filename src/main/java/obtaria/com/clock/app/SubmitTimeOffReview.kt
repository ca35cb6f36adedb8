/*
 * Sends a reviewer's decision on one time-off request, chosen by id, shows the server's reply, and
 * on success reloads the time-off panel with the same state holders.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun submitTimeOffReview(
    api: ClockApi,
    token: String,
    id: Int,
    decision: String,
    message: MutableState<String>,
    scope: CoroutineScope,
    mine: MutableState<List<JSONObject>>,
    pending: MutableState<List<JSONObject>>,
    canReview: MutableState<Boolean>
) {
    val result = api.post(
        mapOf(
            "action" to "time_off_review",
            "token" to token,
            "id" to id,
            "decision" to decision
        )
    )
    writeTimeOffMessage(message, result.message)
    // On failure nothing is reloaded, so the lists keep their earlier contents.
    if (result.success) {
        loadTimeOffPanel(scope, api, token, message, mine, pending, canReview)
    }
}
