package us.dralemex.caregiver.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import us.dralemex.caregiver.data.CacheRevision

/**
 * Runs [onChange] on the main thread each time the screen starts and whenever [revision] moves
 * while it is started, so a screen always shows the latest cached copy.
 */
fun LifecycleOwner.observeCache(revision: CacheRevision, onChange: () -> Unit) {
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            revision.changes.collect { onChange() }
        }
    }
}
