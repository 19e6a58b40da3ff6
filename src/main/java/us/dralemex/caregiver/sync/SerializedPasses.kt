package us.dralemex.caregiver.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Whole sync passes are mutually exclusive. */
internal class SerializedPasses {
    private val mutex = Mutex()

    /**
     * The Mutex is not reentrant: calling run inside a pass never returns.
     */
    suspend fun <T> run(pass: suspend () -> T): T = mutex.withLock { pass() }
}
