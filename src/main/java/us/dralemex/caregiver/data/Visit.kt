/*
 * Holds one visit's schedule, clock times, client and emergency contacts, address, instructions
 * and tasks as a single immutable value. Its members derive a display name and clock-in/out state
 * from those fields.
 */
package us.dralemex.caregiver.data

/**
 * Domain model. This is the UI-shaped representation of a visit, with
 * typed booleans like [requiresEvv].
 */
data class Visit(
    val id: Long,
    val appointmentNumber: String?,
    val status: String?,
    val timezone: String?,

    val scheduledDate: String,
    val scheduledStartTime: String?,
    val scheduledEndTime: String?,
    val scheduledEndDate: String?,
    val isOvernight: Boolean,

    val checkInTime: String?,
    val checkOutTime: String?,

    val requiresEvv: Boolean,
    val evvSignatureMode: String?,

    val clientName: String?,
    val clientPreferredName: String?,
    val clientPhone: String?,
    val clientAllergies: String?,

    val emergencyName: String?,
    val emergencyPhone: String?,
    val emergencyRelationship: String?,

    val addressLine: String?,
    val city: String?,
    val state: String?,
    val zipCode: String?,
    val latitude: Double?,
    val longitude: Double?,

    val visitInstructions: String?,
    val careInstructions: String?,
    val accessInstructions: String?,
    val gateCode: String?,

    val tasksJson: String?,

    val serviceName: String?,
    val transport: VisitTransport? = null
) {
    /**
     * Tries the preferred name, then the client name, and finally "Client", skipping null or blank
     * values. For example, a preferred name of "  " with a client name of "Ann" gives "Ann".
     */
    fun displayName(): String =
        clientPreferredName?.takeIf { it.isNotBlank() }
            ?: clientName?.takeIf { it.isNotBlank() }
            ?: "Client"

    /**
     * This stays true after check-out, so a finished visit has both flags set.
     */
    val isClockedIn: Boolean get() = !checkInTime.isNullOrBlank()
    val isClockedOut: Boolean get() = !checkOutTime.isNullOrBlank()
}
