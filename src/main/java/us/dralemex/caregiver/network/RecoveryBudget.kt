package us.dralemex.caregiver.network

/** One replay budget for one outer request and the authentication recovery operations it spawns. */
class RecoveryBudget {
    private var attempted = false

    @Synchronized
    fun claim(): Boolean {
        if (attempted) return false
        attempted = true
        return true
    }
}
