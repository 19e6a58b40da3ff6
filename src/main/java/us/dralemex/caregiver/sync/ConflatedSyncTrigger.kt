package us.dralemex.caregiver.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Runs [block] in [scope] once per request. Requests that arrive while a run is in progress fold
 * into one follow-up run.
 */
internal class ConflatedSyncTrigger(scope: CoroutineScope, block: suspend () -> Unit) {
    private val requests = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch { for (request in requests) block() }
    }

    fun request() {
        requests.trySend(Unit)
    }
}
