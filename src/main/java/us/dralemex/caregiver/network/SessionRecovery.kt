package us.dralemex.caregiver.network

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

/** Carries one replay budget through coroutines. */
object SessionRecovery {
    val current = ThreadLocal<RecoveryBudget>()

    fun passContext(): ThreadContextElement<RecoveryBudget> = current.asContextElement(RecoveryBudget())

    /** Request tag for operations whose 401 is their domain result, not a lost session. */
    object NoRecovery
}
