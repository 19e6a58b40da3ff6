package us.dralemex.caregiver.location

/** Shared monitors for visit-location state. */
internal object CaptureIdentity {
    /** Guards local capture state. */
    val lock = Any()

    /** Guards network-side state. */
    val networkLock = Any()
}
