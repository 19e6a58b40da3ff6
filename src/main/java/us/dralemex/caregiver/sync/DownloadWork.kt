package us.dralemex.caregiver.sync

/**
 * A schedule download that stays requested until one is stored. [isPending] and [setPending] keep
 * the flag wherever the owner chooses.
 */
internal class DownloadWork(
    private val isPending: () -> Boolean,
    private val setPending: (Boolean) -> Unit
) {
    fun pending(): Boolean = isPending()

    fun request() = setPending(true)

    /** The flag is cleared only when [block] returns; a throw leaves the download requested. */
    fun <T> store(block: () -> T): T = block().also { setPending(false) }
}
