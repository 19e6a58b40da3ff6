package us.dralemex.caregiver.location

/** GPS configuration with its default values. */
data class GpsSettings(
    val required: Boolean = true,
    val heartbeatMinutes: Int = 15,
    val lastKnownMaxMinutes: Int = 120,
    val noticeMinutes: Int = 60,
    val autoClockOutEnabled: Boolean = false
)
