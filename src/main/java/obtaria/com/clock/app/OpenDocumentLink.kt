/*
 * Asks the server for a link to one file by its id and opens it with an external viewer, or shows
 * the server's message when no link comes back.
 */
package obtaria.com.clock.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun openDocumentLink(
    api: ClockApi,
    token: String,
    file: JSONObject,
    context: Context,
    message: MutableState<String>
) {
    // optInt sends 0 when the file JSON has no id.
    val result = api.post(
        mapOf(
            "action" to "document_link",
            "token" to token,
            "id" to file.optInt("id")
        )
    )
    val url = result.data.optString("url")
    // A blank url counts as failure even if success is true.
    if (result.success && url.isNotBlank()) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } else {
        writeFilesMessage(message, result.message)
    }
}
