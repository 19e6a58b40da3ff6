/*
 * Monotonic change counter: stored atomically adds one to a StateFlow that observers collect
 * through changes.
 */
package us.dralemex.caregiver.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CacheRevision {
    private val value = MutableStateFlow(0L)
    val changes: StateFlow<Long> = value.asStateFlow()

    fun stored() {
        value.update { it + 1L }
    }
}
