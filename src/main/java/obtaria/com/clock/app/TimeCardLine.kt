package obtaria.com.clock.app

/**
 * One line of a time card.
 *
 * `running` is true for a span that is still open.
 */
data class TimeCardLine(
    val startAt: String,         // local "yyyy-MM-dd HH:mm:ss"
    val endAt: String,
    val paidMinutes: Int,
    val breakMinutes: Int,
    val status: String,
    val notes: String,
    val projectName: String,
    val clientName: String,
    val jobName: String,
    val branchName: String,
    val running: Boolean,
    /** Clock-in coordinates (0,0 when none were given). */
    val startLat: Double = 0.0,
    val startLng: Double = 0.0,
    /** Clock-out coordinates (0,0 when none were given). */
    val endLat: Double = 0.0,
    val endLng: Double = 0.0,
)
