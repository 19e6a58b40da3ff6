package us.dralemex.caregiver.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Device reducer for the offline-tolerant Transport screen.
 *
 * A **pure** fold that derives the transport banner state from
 * three inputs, in priority order, newest first:
 *   1. the locally-queued taps (`transport_start` / `transport_arrive`),
 *      ordered by their monotonic `device_sequence`,
 *   2. the last server ack — leading with the **ack_applied tap echo**
 *      (`requestId` / `startEventId` / `legStart` / `legEnd`),
 *   3. the last full bootstrap.
 *
 * Every instant on the wire is naive **UTC "yyyy-MM-dd HH:mm:ss"**; this object
 * parses and emits strictly in UTC.
 */
object TransportStateFold {

    /** A full bootstrap's baseline. Everything is pre-normalised (see [parseUtcMillis]). */
    data class Base(
        val open: Boolean,
        val startEventId: String?,
        /** Start instant, epoch UTC millis (null when no leg is open). */
        val sinceMs: Long?,
        /** Latest COMPLETED leg start/end, epoch UTC millis (null when none). */
        val lastTripStartMs: Long? = null,
        val lastTripEndMs: Long? = null,
    )

    /** One un-drained transport tap. */
    data class QueuedTap(
        val action: String,
        val deviceSequence: Long,
        val requestId: String,
        /** The occurred-at wall-clock captured at tap time, UTC "yyyy-MM-dd HH:mm:ss". */
        val occurredAtUtc: String,
    )

    /** A durable server ack (tap-echo) in device terms. */
    data class Ack(
        val open: Boolean,
        val startEventId: String?,
        /** Current leg start as a UTC timestamp string. */
        val since: String?,
        val legId: Long?,
        val legEnd: String?,
        /** Device clock when this ack was written — used to beat a refresh-race bootstrap. */
        val ackedAtMs: Long,
    )

    /**
     * The projected banner, with instants as epoch UTC millis; the view derives
     * the elapsed / "Last trip" strings at render.
     */
    data class State(
        val onTransport: Boolean,
        val sinceMs: Long?,
        val startEventId: String?,
        val lastTripStartMs: Long?,
        val lastTripEndMs: Long?,
        /** True when an un-drained tap is winning (UI hint "syncing"). */
        val queued: Boolean,
        /** True when NO ack/tap has been applied — render the read-only hint. */
        val fromBootstrap: Boolean,
    ) {
        companion object {
            /**
             * Nothing has been applied yet, so fromBootstrap is true.
             */
            val NONE = State(
                onTransport = false, sinceMs = null, startEventId = null,
                lastTripStartMs = null, lastTripEndMs = null,
                queued = false, fromBootstrap = true,
            )
        }
    }

    /** Strict naive-UTC format ("yyyy-MM-dd HH:mm:ss"). */
    private val SERVER_UTC: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

    /** True for either transport tap action. */
    fun isTransport(action: String): Boolean =
        action == "transport_start" || action == "transport_arrive"

    /** Builds the bootstrap baseline from a wire [t]; `null` when there was no transport block. */
    fun baseFromBootstrap(t: VisitTransport?): Base? = t?.let {
        Base(
            open = it.open,
            startEventId = it.startEventId,
            sinceMs = it.since?.let(::parseUtcMillis),
            lastTripStartMs = it.lastTripStart?.let(::parseUtcMillis),
            lastTripEndMs = it.lastTripEnd?.let(::parseUtcMillis),
        )
    }

    /**
     * Derives the banner state. Pure + deterministic; the result depends ONLY on
     * its inputs.
     *
     * @param bootstrapRequestedAtMs device clock when the bootstrap fetch was
     *   issued, or `null` if none. A tap **ack newer than** this is honoured
     *   over the bootstrap — closing the refresh-clobbers-ack race.
     */
    fun fold(
        bootstrap: Base?,
        bootstrapRequestedAtMs: Long?,
        ack: Ack?,
        queued: List<QueuedTap>,
    ): State {
        // 1. Applied truth, led by the tap echo (newer than a concurrent bootstrap only).
        val ackFresh = ack != null && (bootstrapRequestedAtMs == null ||
            ack.ackedAtMs >= bootstrapRequestedAtMs)

        var open: Boolean
        var since: Long?
        var startEventId: String?
        var lastTripStart: Long? = bootstrap?.lastTripStartMs
        // Last trip starts from the bootstrap even when an ack wins, so an opening start-echo
        // keeps the bootstrap's last trip.
        var lastTripEnd: Long? = bootstrap?.lastTripEndMs

        // ack != null repeats what ackFresh already implies so ack can be smart-cast below.
        if (ackFresh && ack != null) {
            open = ack.open
            since = ack.since?.let(::parseUtcMillis)
            startEventId = ack.startEventId
            val legEnd = ack.legEnd?.let(::parseUtcMillis)
            // A closed-leg ack advances "Last trip"; an opening start-echo does not.
            if (!ack.open && since != null && legEnd != null) {
                lastTripStart = since
                lastTripEnd = legEnd
            }
            // A closed ack never leaves a start instant behind.
            if (!open) since = null
        } else {
            // A null bootstrap reads as closed; since and startEventId are kept only for an open
            // leg.
            open = bootstrap?.open == true
            since = if (open) bootstrap?.sinceMs else null
            startEventId = if (open) bootstrap?.startEventId else null
        }

        // 2. Newest survivor — replay queued transport taps by device_sequence.
        val survivors = queued.filter { isTransport(it.action) }.sortedBy { it.deviceSequence }
        // Ascending device_sequence makes the newest tap win; start then arrive ends closed with
        // that leg as last trip.
        for (tap in survivors) {
            // An unparseable occurredAtUtc yields null, so a start leaves since null and a later
            // arrive cannot record a last trip.
            val occurred = parseUtcMillis(tap.occurredAtUtc)
            when (tap.action) {
                "transport_start" -> {
                    // Latest start wins — identity is the newest start tap's requestId.
                    open = true; since = occurred; startEventId = tap.requestId
                }
                "transport_arrive" -> {
                    // An arrive with no open leg, or an unknown start, still closes the banner but
                    // leaves last trip unchanged.
                    if (open && since != null && occurred != null) {
                        lastTripStart = since; lastTripEnd = occurred
                    }
                    open = false; since = null; startEventId = null
                }
            }
        }

        // Stays true with a null bootstrap, no fresh ack and no taps, which matches NONE.
        val fromBootstrap = !ackFresh && survivors.isEmpty()
        return State(
            onTransport = open,
            sinceMs = since,
            startEventId = startEventId,
            lastTripStartMs = lastTripStart,
            lastTripEndMs = lastTripEnd,
            queued = survivors.isNotEmpty(),
            fromBootstrap = fromBootstrap,
        )
    }

    /**
     * Builds a tap [Ack] from a server `ack_applied` tap echo. A `transport_start`
     * echo's sent value is treated as the open leg's start; a `transport_arrive`
     * echo's sent value is the leg END.
     */
    fun ackFromApplied(
        action: String,
        requestId: String,
        sentStartEventId: String?,
        legId: Long?,
        legStart: String?,
        legEnd: String?,
        tapUtc: String,
        nowMs: Long,
    ): Ack = when (action) {
        "transport_start" -> Ack(
            open = true,
            startEventId = requestId,
            since = legStart ?: normalise(tapUtc),
            legId = legId,
            legEnd = null,
            ackedAtMs = nowMs,
        )
        else -> Ack( // transport_arrive — the echo's legEnd is the COMPLETED leg END.
            open = false,
            startEventId = sentStartEventId,
            since = legStart,
            legId = legId,
            legEnd = legEnd ?: normalise(tapUtc),
            ackedAtMs = nowMs,
        )
    }

    /** True when [ack] predates a bootstrap requested at [bootstrapRequestedAtMs] (it lost the race). */
    fun ackSuperseded(ack: Ack, bootstrapRequestedAtMs: Long): Boolean =
        ack.ackedAtMs < bootstrapRequestedAtMs

    /**
     * Stamps the request clock BEFORE the bootstrap `locate()` call and returns
     * BOTH the stamp and the fetched value, so a tap ack that lands DURING
     * `locate()` is honoured over the just-fetched snapshot. The clock and the
     * fetch are injected.
     */
    suspend fun <L> stampBeforeLocate(now: () -> Long, locate: suspend () -> L): Pair<Long, L> {
        // The stamp is taken before the fetch starts, so an ack written while locate() runs has
        // ackedAtMs at or after it and wins over the fetched snapshot.
        val requestedAtMs = now()
        val located = locate()
        return requestedAtMs to located
    }

    /**
     * Parses any instant form the project carries into **epoch UTC millis**, or
     * `null` for an unparseable/blank input:
     *  - ISO-8601 with a zone (`…Z` / `±HH:MM`);
     *  - naive `yyyy-MM-dd HH:mm:ss`, taken AS UTC.
     */
    fun parseUtcMillis(raw: String): Long? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // A successful parse returns from parseUtcMillis directly; a failure is swallowed and the
        // next format is tried.
        runCatching { return Instant.parse(s).toEpochMilli() }
        // Reached only when Instant.parse failed, so zoned forms that carry an offset are tried
        // here.
        runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        return runCatching {
            // The space becomes 'T' so LocalDateTime.parse accepts the naive form, and take(19)
            // keeps only "yyyy-MM-dd HH:mm:ss", dropping any fraction or suffix after the seconds.
            LocalDateTime.parse(s.replace(' ', 'T').take(19)).toInstant(ZoneOffset.UTC).toEpochMilli()
        }.getOrNull()
    }

    /** Re-emits a parsed UTC timestamp as the canonical naive-UTC `yyyy-MM-dd HH:mm:ss`, or null. */
    fun normalise(raw: String): String? =
        parseUtcMillis(raw)?.let { SERVER_UTC.format(Instant.ofEpochMilli(it)) }
}
