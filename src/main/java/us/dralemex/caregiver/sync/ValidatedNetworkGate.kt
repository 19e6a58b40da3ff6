package us.dralemex.caregiver.sync

/** Reports only the transition from another network to one currently usable. */
class ValidatedNetworkGate<T> {
    /**
     * Last network reported as usable, or null when none is.
     */
    private var validated: T? = null

    /**
     * The check and the update happen as one step, so two concurrent usable updates for the same
     * network report only one transition.
     */
    @Synchronized
    fun changed(network: T, usable: Boolean): Boolean {
        if (usable && validated != network) {
            validated = network
            return true
        }
        // An unusable update clears the current network so that a later
        // usable update for it is reported again.
        if (!usable && validated == network) validated = null
        return false
    }

    @Synchronized
    fun lost(network: T) {
        if (validated == network) validated = null
    }
}
