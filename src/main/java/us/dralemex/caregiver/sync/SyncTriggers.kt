package us.dralemex.caregiver.sync

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import us.dralemex.caregiver.App

/** Requests a sync whenever the default network becomes usable. */
class SyncTriggers(private val app: App) {
    /**
     * SupervisorJob keeps the scope usable after one launched job fails, so later requests can
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val trigger = ConflatedSyncTrigger(scope) {
        try {
            app.sync.syncNow()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled sync stops instead of being treated as
            // a failed one and scheduling the job.
            throw e
        } catch (_: Exception) {
            // A failed sync is left to the scheduled job.
            GpsSyncJob.schedule(app)
        }
    }
    private val networks = ValidatedNetworkGate<Network>()

    fun start() {
        val con = app.getSystemService(ConnectivityManager::class.java)
        con.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // Both capabilities are required because INTERNET alone does not mean the network
                // has been checked to actually reach the internet.
                val usable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Android may repeat callbacks for different capability properties;
                // sync only when this network first becomes usable.
                if (networks.changed(network, usable)) trigger.request()
            }

            // Forgetting a lost network makes a later reconnect to it trigger a sync again.
            override fun onLost(network: Network) = networks.lost(network)
        })
    }
}
