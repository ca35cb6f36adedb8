package obtaria.com.clock.app

/** Estado de uma jornada offline. */
data class OfflineRun(
    val running: Boolean,
    val startEpoch: Long,
    val taskId: Int,
    val customerId: Int,
    val notes: String,
)
