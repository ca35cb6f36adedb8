package obtaria.com.clock.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** What the hub answered: message is never null and data is empty when the hub sent none. */
class ApiResult(val success: Boolean, val message: String, val data: JSONObject) {
    /** The array under key as id/name pairs. */
    fun list(key: String): List<NamedItem> {
        val array = data.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { NamedItem(it.optInt("id"), it.optString("name")) }
        }
    }
}

private const val NETWORK_ERROR = "Network error"

/** Client of the hub: every call is one POST of a JSON object with its action and token. */
class ClockApi(private val baseUrl: String) {
    suspend fun post(fields: Map<String, Any?>): ApiResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
            fields.forEach { (key, value) -> body.put(key, JSONObject.wrap(value) ?: JSONObject.NULL) }
            val connection = URL(baseUrl.trim()).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            connection.disconnect()
            val json = try { JSONObject(text) } catch (e: Exception) {
                return@withContext ApiResult(false, "The server sent an unexpected reply (HTTP $code).", JSONObject())
            }
            ApiResult(json.optBoolean("success"), json.optString("message"), json.optJSONObject("data") ?: JSONObject())
        } catch (e: Exception) {
            ApiResult(false, "$NETWORK_ERROR: ${e.message ?: e.javaClass.simpleName}", JSONObject())
        }
    }
}

/** True for the failure that post gives when the hub cannot be reached. */
fun isNetworkError(message: String): Boolean = message.startsWith(NETWORK_ERROR)

/** True when the hub refused the token: the person has to sign in again. */
fun isSessionInvalid(message: String): Boolean {
    val text = message.lowercase()
    return "session" in text && ("expired" in text || "invalid" in text)
}

/** The message to show for a failed call: a network failure names the server that could not be reached. */
fun networkErrorMessage(message: String, serverName: String): String =
    if (isNetworkError(message)) "Cannot reach ${serverName.ifBlank { "the server" }}. Check the connection and the Server URL." else message

fun offlineSavedMessage(): String = "Saved on this phone. It will send when the connection returns."
