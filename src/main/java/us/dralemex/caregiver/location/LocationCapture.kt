/*
 * Produces location fixes for clock decisions, heartbeats and general lookups by racing the
 * LocationManager GPS and network providers against the Fused provider's current-location request.
 * Every observation goes through finish, which accepts only a fix that passes the position and age
 * checks, resumes the waiting coroutine once, and frees both the listener and the Fused token.
 * Accepted fixes and the newest last-known results are stored in the single cached field, which
 * ready, current and prefetch consult before they start a lookup. forClock and heartbeat add
 * fallbacks on top: a fresh lookup first, then newestKnown across the GPS and network providers,
 * Fused and the cache.
 */
package us.dralemex.caregiver.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Location lookup through the GPS, network and fused providers.
 */
class LocationCapture(private val context: Context) {

    // Every LocationListener is unregistered and every Fused getCurrentLocation
    // token cancelled when its lookup resolves or is cancelled. The one durable
    // state is the newest observation (dropped by clear()).
    private val manager get() = context.getSystemService(LocationManager::class.java)

    /**
     * Permission counts as granted when either fine or coarse location is held, so a coarse-only
     * grant also passes.
     */
    fun hasPermission(): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ).any {
        ContextCompat.checkSelfPermission(context, it) ==
            PackageManager.PERMISSION_GRANTED
    }

    data class Fix(
        val latitude: Double?,
        val longitude: Double?,
        val accuracyMeters: Float?,
        /** Wall-clock observation time. */
        val observedAtMs: Long = 0L,
        /** Same-boot monotonic evidence when the provider supplies it. */
        val observedElapsedMs: Long = 0L,
        val isLastKnown: Boolean = false
    ) {
        /**
         * All three of latitude, longitude and accuracy must be present, or the result is false.
         * The exact 0,0 point is rejected, so a fix at 0.0, 0.0 with 5 m accuracy reports false
         * even though both values are in range.
         */
        val hasPosition: Boolean
            get() {
                val lat = latitude ?: return false
                val lng = longitude ?: return false
                val acc = accuracyMeters ?: return false
                return lat.isFinite() &&
                    lng.isFinite() &&
                    lat in -90.0..90.0 &&
                    lng in -180.0..180.0 &&
                    !(lat == 0.0 && lng == 0.0) &&
                    acc.isFinite() &&
                    acc >= 0f
            }

        /**
         * Uses the monotonic elapsed clock when it is set, so wall-clock jumps do not affect the
         * age. For example, observedElapsedMs 10_000 with elapsedRealtime 12_500 gives 2_500 ms. A
         * zero observedElapsedMs falls back to the wall-clock difference, which is negative when
         * observedAtMs lies in the future.
         */
        fun ageMs(): Long =
            if (observedElapsedMs > 0L) {
                SystemClock.elapsedRealtime() - observedElapsedMs
            } else {
                System.currentTimeMillis() - observedAtMs
            }
    }

    // Runs prefetch lookups; clear() cancels them.
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile because provider callbacks and coroutines on different threads write it, and
     * callers read it from any coroutine.
     */
    @Volatile private var cached: Fix? = null

    /** Cancels pending prefetches and drops the cached fix. */
    fun clear() {
        // Only the children are cancelled, not the scope itself, so prefetchScope stays usable and
        // prefetch can launch again after clear.
        prefetchScope.coroutineContext.cancelChildren()
        cached = null
    }

    /**
     * The cached fix counts as ready only when it has a valid position and passes
     * GpsRules.usableObservation with the 60-second FRESH_MS limit.
     */
    fun ready(): Boolean {
        val fix = cached ?: return false
        return fix.hasPosition &&
            GpsRules.usableObservation(
                fix.observedAtMs,
                fix.ageMs(),
                System.currentTimeMillis(),
                FRESH_MS
            )
    }

    /**
     * Best-effort prefetch that warms the cache for the next clock decision.
     * The provider lookup is bounded by a timeout and frees its listener when
     * it resolves or is cancelled.
     */
    fun prefetch() {
        // Does nothing without permission or when the cache is already ready, so repeated calls do
        // not start extra lookups.
        if (!hasPermission() || ready()) return
        prefetchScope.launch {
            try {
                // The result is discarded, and a timeout gives null. The cache is warmed only
                // because finish stores each accepted fix through keep.
                withTimeoutOrNull(CLOCK_PROBE_TIMEOUT_MS) {
                    lookup(highAccuracy = true)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Applies the same checks as ready but with a caller-chosen age limit, such as the 5-second
     * CLOCK_WINDOW_MS for fresh evidence or minutes times 60_000 for last-known fallbacks.
     */
    private fun usable(fix: Fix, maxAgeMs: Long): Boolean =
        fix.hasPosition && GpsRules.usableObservation(
            fix.observedAtMs,
            fix.ageMs(),
            System.currentTimeMillis(),
            maxAgeMs
        )

    /**
     * Replaces the cache only with a strictly newer wall-clock observation; an equal or older
     * observedAtMs keeps the current fix. Fixes without a valid position are never stored.
     */
    private fun keep(fix: Fix) {
        if (!fix.hasPosition) return
        val current = cached
        if (current == null || fix.observedAtMs > current.observedAtMs) cached = fix
    }

    /**
     * A Location without accuracy becomes a null accuracy, which makes hasPosition false, so such
     * a reading is rejected everywhere. Elapsed nanoseconds are converted to milliseconds to match
     * SystemClock.elapsedRealtime.
     */
    @SuppressLint("MissingPermission")
    private fun fix(l: Location): Fix = Fix(
        latitude = l.latitude,
        longitude = l.longitude,
        accuracyMeters = if (l.hasAccuracy()) l.accuracy else null,
        observedAtMs = l.time,
        observedElapsedMs = l.elapsedRealtimeNanos / 1_000_000L
    )

    /**
     * Without permission it returns an all-null Fix instead of throwing. Otherwise it tries the
     * ready cache, then a high-accuracy lookup bounded by timeoutMs, then newestKnown, then the
     * all-null Fix. The newestKnown result is not age-checked on this path.
     */
    @SuppressLint("MissingPermission")
    suspend fun current(timeoutMs: Long = 3_000L): Fix {
        if (!hasPermission()) {
            return Fix(null, null, null)
        }
        if (ready()) return cached!!
        val fresh = withTimeoutOrNull(timeoutMs) {
            lookup(highAccuracy = true)
        }
        if (fresh != null) return fresh
        return newestKnown() ?: Fix(null, null, null)
    }

    /**
     * Close a clock decision:
     * 1. reuse a known fix that is still inside the fresh window;
     * 2. otherwise request fresh high-accuracy evidence inside that window;
     * 3. only if both fail, send the newest observation still within
     *    [lastKnownMaxMinutes], explicitly labelled as last-known.
     * While permission or location is off, it waits and retries until the
     * caller is cancelled.
     */
    @SuppressLint("MissingPermission")
    suspend fun forClock(lastKnownMaxMinutes: Int): Fix {
        // The shortcut runs only when permission and location are both on. Its fix is labelled
        // fresh because it passed the 5-second CLOCK_WINDOW_MS check.
        if (hasPermission() && LocationGate.locationOn(context)) {
            val existing = newestKnown()
            if (existing != null && usable(existing, CLOCK_WINDOW_MS)) {
                return existing.copy(isLastKnown = false)
            }
        }
        while (true) {
            // Checks for cancellation at the start of every pass, so a cancelled caller leaves the
            // loop even on a pass that loops back without suspending.
            if (!currentCoroutineContext().isActive) throw CancellationException()
            if (!hasPermission() || !LocationGate.locationOn(context)) {
                delay(POLL_MS)
                continue
            }
            val fresh = withTimeoutOrNull(CLOCK_PROBE_TIMEOUT_MS) {
                lookup(highAccuracy = true)
            }
            // Permission or location may have been turned off during the wait.
            if (!hasPermission() || !LocationGate.locationOn(context)) {
                // Goes straight back to the top, where the access check waits POLL_MS, so evidence
                // gathered while access was lost is not used.
                continue
            }
            if (fresh != null && usable(fresh, CLOCK_WINDOW_MS)) {
                return fresh.copy(isLastKnown = false)
            }
            // Fallback to the newest observation within lastKnownMaxMinutes; for example, 10
            // minutes allows an age of 600_000 ms. Such a fix is labelled last-known so the caller
            // can tell it apart.
            val known = newestKnown()
            if (known != null && usable(
                    known,
                    lastKnownMaxMinutes * 60_000L
                )
            ) {
                return known.copy(isLastKnown = true)
            }
            // Nothing acceptable yet, so the whole sequence is retried after POLL_MS.
            delay(POLL_MS)
        }
    }

    /**
     * One best-effort heartbeat attempt: a balanced lookup (high accuracy when
     * the cached fix is coarser than 100 m), then a high-accuracy lookup, then
     * the newest known fix. Returns null when nothing usable within
     * [maxMinutes] is found.
     */
    @SuppressLint("MissingPermission")
    suspend fun heartbeat(maxMinutes: Int): Fix? {
        if (!hasPermission() || !LocationGate.locationOn(context)) return null
        // A missing cache or a null accuracy becomes 0, so the first attempt uses balanced power.
        // Only a cached accuracy worse than 100 m, such as 150 m, makes the first attempt
        // high-accuracy.
        val accuracyBefore = cached?.accuracyMeters ?: 0f
        val fresh = withTimeoutOrNull(HEARTBEAT_ATTEMPT_TIMEOUT_MS) {
            lookup(highAccuracy = accuracyBefore > 100f)
        } ?: withTimeoutOrNull(HEARTBEAT_ATTEMPT_TIMEOUT_MS) {
            lookup(highAccuracy = true)
        }
        val fix = fresh ?: newestKnown() ?: return null
        if (!usable(fix, maxMinutes * 60_000L)) return null
        // A fix older than 5 s is labelled last-known; for example, a 30-second-old fix inside
        // maxMinutes comes back with isLastKnown true.
        return fix.copy(isLastKnown = fix.ageMs() > CLOCK_WINDOW_MS)
    }

    @SuppressLint("MissingPermission")
    private suspend fun newestKnown(): Fix? {
        // The Fused last location is capped at 700 ms. Each resume is guarded by isActive, so a
        // continuation the timeout has already cancelled is not resumed.
        val fused = withTimeoutOrNull(FUSED_LAST_KNOWN_TIMEOUT_MS) {
            suspendCancellableCoroutine<Fix?> { cont ->
                try {
                    LocationServices.getFusedLocationProviderClient(context)
                        .lastLocation
                        .addOnSuccessListener { if (cont.isActive) cont.resume(it?.let(::fix)) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                } catch (_: Exception) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
        // Candidates are the GPS and network last-known locations, the cache and the Fused result.
        // A provider that throws, for example on a permission error, is simply dropped.
        val candidates = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        ).mapNotNull { provider ->
            try {
                manager.getLastKnownLocation(provider)?.let(::fix)
            } catch (_: Throwable) {
                null
            }
        } + listOfNotNull(cached, fused)
        // Requiring ageMs of zero or more drops observations dated in the future. The newest
        // wall-clock time wins, and keep stores it only if it is newer than the cache.
        val best = candidates
            .filter { it.hasPosition && it.ageMs() >= 0L }
            .maxByOrNull { it.observedAtMs }
        // Remember the newest observation for later calls.
        best?.let(::keep)
        return best
    }

    /**
     * Resumes only through finish, so it waits until a usable fix arrives or the caller cancels.
     * That is why every caller bounds it with withTimeoutOrNull.
     */
    @SuppressLint("MissingPermission")
    private suspend fun lookup(highAccuracy: Boolean): Fix =
        suspendCancellableCoroutine { cont ->
            val sources = CancellationTokenSource()
            // One listener is shared by all requested providers, so a single removeUpdates call
            // detaches every registration.
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    finish(cont, sources, this, location)
                }

                // Provider and status callbacks are not needed here.
                @Deprecated("Required only on older Android releases.")
                override fun onStatusChanged(
                    provider: String?,
                    status: Int,
                    extras: Bundle?
                ) = Unit

                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
            }
            // Free the listener and cancel the Fused request when the waiter
            // times out or its coroutine is cancelled.
            cont.invokeOnCancellation {
                try {
                    manager.removeUpdates(listener)
                } catch (_: Throwable) {}
                sources.cancel()
            }
            // Only GPS and network are taken from the enabled providers. A failing query gives an
            // empty list and leaves the Fused request as the only source.
            val enabled = try {
                manager.getProviders(true)
            } catch (_: Throwable) {
                emptyList()
            }.filter {
                it == LocationManager.GPS_PROVIDER ||
                    it == LocationManager.NETWORK_PROVIDER
            }
            // Balanced mode prefers the network provider alone but falls back to whatever is
            // enabled, so a device with only GPS still uses GPS.
            val targets = if (!highAccuracy) {
                enabled.filter { it == LocationManager.NETWORK_PROVIDER }
                    .ifEmpty { enabled }
            } else {
                enabled
            }
            for (provider in targets) {
                try {
                    // A zero interval and zero distance request updates as often as the provider
                    // delivers them, with callbacks on the main looper. A provider that refuses
                    // registration is skipped.
                    manager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                } catch (_: Throwable) {}
            }
            // Runs in parallel with the LocationManager listeners. A failure or a null result
            // leaves those listeners to finish, and the token lets finish or cancellation abort
            // this request.
            try {
                LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(
                        if (highAccuracy) {
                            Priority.PRIORITY_HIGH_ACCURACY
                        } else {
                            Priority.PRIORITY_BALANCED_POWER_ACCURACY
                        },
                        sources.token
                    )
                    .addOnSuccessListener {
                        finish(cont, sources, listener, it)
                    }
                    .addOnFailureListener { }
            } catch (_: Exception) {}
        }

    @OptIn(InternalCoroutinesApi::class)
    private fun finish(
        cont: CancellableContinuation<Fix>,
        sources: CancellationTokenSource,
        listener: LocationListener,
        location: Location?
    ) {
        // A rejected observation must not cancel the other provider.
        val observed = location ?: return
        // A reading that fails the 5-second usable check is ignored, and the lookup keeps waiting
        // for another callback.
        val candidate = fix(observed)
        if (!usable(candidate, CLOCK_WINDOW_MS)) return
        // tryResume gives null when another source already resumed or the coroutine was cancelled,
        // so only the first accepted fix is kept and triggers cleanup.
        val token = cont.tryResume(candidate) ?: return
        keep(candidate)
        try {
            manager.removeUpdates(listener)
        } catch (_: Throwable) {}
        sources.cancel()
        // Completes the resume claimed by tryResume, and does so only after the cache and the
        // provider cleanup are done.
        cont.completeResume(token)
    }

    companion object {
        /**
         * Age limit used by ready, and so for cache reuse in current and prefetch.
         */
        private const val FRESH_MS = 60_000L
        private const val FUSED_LAST_KNOWN_TIMEOUT_MS = 700L
        private const val POLL_MS = 500L
        /**
         * Age limit for a fix to count as fresh evidence; finish also applies it to every incoming
         * observation.
         */
        private const val CLOCK_WINDOW_MS = 5_000L
        private const val CLOCK_PROBE_TIMEOUT_MS = 5_000L
        private const val HEARTBEAT_ATTEMPT_TIMEOUT_MS = 6_000L
    }
}
