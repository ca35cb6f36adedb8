/*
 * Sends a time-off request built from the trimmed start, end and reason fields, shows the server's
 * reply, and on success clears the reason and reloads the time-off panel with the same state
 * holders.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun submitTimeOffRequest(
    api: ClockApi,
    token: String,
    start: MutableState<String>,
    end: MutableState<String>,
    reason: MutableState<String>,
    message: MutableState<String>,
    scope: CoroutineScope,
    mine: MutableState<List<JSONObject>>,
    pending: MutableState<List<JSONObject>>,
    canReview: MutableState<Boolean>
) {
    val result = api.post(
        mapOf(
            "action" to "time_off_request",
            "token" to token,
            "start_date" to readTimeOffStart(start).trim(),
            "end_date" to readTimeOffEnd(end).trim(),
            "reason" to readTimeOffReason(reason).trim()
        )
    )
    // The message is written before the success check, so errors are shown too.
    writeTimeOffMessage(message, result.message)
    if (result.success) {
        // Only the reason is reset; the start and end dates stay filled in.
        writeTimeOffReason(reason, "")
        loadTimeOffPanel(scope, api, token, message, mine, pending, canReview)
    }
}
