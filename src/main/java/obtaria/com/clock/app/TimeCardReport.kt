/*
 * Models a time card for one period and builds it from the hub's JSON reply.
 */
package obtaria.com.clock.app

import org.json.JSONObject

/** A person's time card for one period, as the hub's time_card action sends it. */
class TimeCardReport(
    val companyName: String,
    val userName: String,
    val userEmail: String,
    val dateFrom: String,
    val dateTo: String,
    val paidMinutes: Int,
    val breakMinutes: Int,
    val lines: List<TimeCardLine>,
)

/**
 * Absent keys read as "", 0 or false, and absent coordinates as 0.0.
 */
fun JSONObject.toTimeCardReport(): TimeCardReport {
    val array = optJSONArray("lines")
    /**
     * A missing lines array gives an empty list; entries that are not objects are dropped by
     * mapNotNull.
     */
    val lines = (0 until (array?.length() ?: 0)).mapNotNull { i ->
        array?.optJSONObject(i)?.let {
            // Arguments are positional, so their order must follow TimeCardLine's constructor.
            TimeCardLine(
                it.optString("start_at"), it.optString("end_at"), it.optInt("paid_minutes"), it.optInt("break_minutes"),
                it.optString("status"), it.optString("notes"), it.optString("project_name"), it.optString("client_name"),
                it.optString("job_name"), it.optString("branch_name"), it.optBoolean("running"),
                it.optDouble("start_lat", 0.0), it.optDouble("start_lng", 0.0), it.optDouble("end_lat", 0.0), it.optDouble("end_lng", 0.0),
            )
        }
    }
    return TimeCardReport(
        optString("company_name"), optString("user_name"), optString("user_email"), optString("date_from"),
        optString("date_to"), optInt("paid_minutes"), optInt("break_minutes"), lines,
    )
}
