/*
 * Shows the caregiver's saved visits in one of two modes, chosen once from the launch intent: a
 * dashboard with a tile grid and daily counts, or a schedule list with those parts hidden. The
 * refresh method reads a dashboard snapshot off the main thread, falling back to the plain visit
 * list, and hands the rows to the nested VisitAdapter. It runs from the schedule cache observer,
 * on resume and once a minute while the screen is started. Syncing goes through sync and then
 * performSync, guarded by the shared syncing flag. Both showPending and showSyncResult feed the
 * same banner through showSyncBanner. The adapter picks each row's status badge and buttons by
 * merging the office's visit fields with the phone's local visit state.
 */
package us.dralemex.caregiver.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CacheChanges
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.data.ScheduleRepository
import us.dralemex.caregiver.data.ShiftRepository
import us.dralemex.caregiver.data.Visit
import us.dralemex.caregiver.data.needsReviewMessage
import us.dralemex.caregiver.databinding.ActivityDayBinding
import us.dralemex.caregiver.databinding.ItemVisitBinding
import us.dralemex.caregiver.location.LocationActivity
import us.dralemex.caregiver.sync.OutboxSyncWorker
import us.dralemex.caregiver.sync.ScheduleSyncFeedback
import us.dralemex.caregiver.update.DailyUpdatePrompt
import us.dralemex.caregiver.update.UpdateInstaller

/**
 * Dashboard after sign-in: KPIs, quick actions and the schedule saved on this phone.
 * With [EXTRA_SCHEDULE_MODE] the same screen shows only the upcoming visits.
 */
class DayActivity : LocationActivity() {
    /**
     * Assigned first thing in onCreate. Every method that touches views assumes onCreate has
     * already run.
     */
    private lateinit var ui: ActivityDayBinding

    internal val app: App by lazy { application as App }
    /**
     * In the code shown, used only to read the sign-in flag in showPending.
     */
    private val db by lazy { CareConnectDb.get(this) }
    /**
     * The refresh coroutine still in flight, if any. refresh cancels it before starting another,
     * so an older, slower read can never overwrite rows from a newer one.
     */
    private var cacheRead: Job? = null

    /**
     * Built on first use in onCreate. It gets the schedule repository for time formatting and
     * three click handlers, each built around this activity.
     */
    private val adapter by lazy {
        VisitAdapter(
            app.schedule,
            onTap = OpenVisitAction(this),
            onTasks = TasksVisitAction(this),
            onIncident = IncidentVisitAction(this)
        )
    }
    /**
     * True from the moment sync accepts a request until performSync's finally block runs. Both
     * steps run on lifecycleScope's main dispatcher, so no lock is needed.
     */
    var syncing = false
    /**
     * Read from the intent once. It is false when the extra is absent, which gives the dashboard
     * layout.
     */
    internal val scheduleMode: Boolean by lazy { intent.getBooleanExtra(EXTRA_SCHEDULE_MODE, false) }

    private lateinit var dailyUpdate: DailyUpdatePrompt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is set before any observer or coroutine is registered, because refresh and
        // the banner code write straight to these views.
        ui = ActivityDayBinding.inflate(layoutInflater)
        setContentView(ui.root)
        dailyUpdate = DailyUpdatePrompt(this)

        observeCache(CacheChanges.schedule) { refresh() }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeSyncStatus() } }

        // Runs only while at least STARTED: cancelled when stopped, restarted when started again.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // The delay comes first, so the first timed reload happens a minute after the
                    // screen starts; onResume already did an immediate one. Passing false leaves
                    // the sync banner untouched on each tick.
                    delay(60_000)
                    refresh(updateSyncStatus = false)
                }
            }
        }

        ui.dayList.layoutManager = LinearLayoutManager(this)
        ui.dayList.adapter = adapter
        ui.dayList.isNestedScrollingEnabled = false

        // Schedule mode hides the tiles, the counts and the range label. The grid is filled only
        // in dashboard mode, so it stays empty otherwise.
        if (scheduleMode) {
            ui.dayActionGrid.visibility = View.GONE
            ui.dayStats.visibility = View.GONE
            ui.dayRecentTitle.text = "Upcoming Visits"
            ui.dayRecentRange.visibility = View.GONE
        } else {
            buildActionGrid()
        }

        bindCareConnectHeader(
            ui.dayHeader,
            app,
            if (scheduleMode) "My Schedule" else "Dashboard",
            "",
            if (scheduleMode) R.drawable.ic_schedule_24 else R.drawable.ic_home_24
        ) { confirmSignOut() }
        if (scheduleMode) {
            ui.dayHeader.root.setBackgroundResource(R.drawable.bg_header_teal)
        } else {
            // The dashboard drops the header title and sets 8 dp top and bottom padding, keeping
            // the existing side padding.
            ui.dayHeader.headerTitle.visibility = View.GONE
            ui.dayHeader.root.setPadding(ui.dayHeader.root.paddingLeft, dp(8), ui.dayHeader.root.paddingRight, dp(8))
        }
        bindMainNavigation(
            ui.dayBottomNav,
            if (scheduleMode) MainNav.SCHEDULE else MainNav.DASHBOARD,
            if (scheduleMode) R.color.cc_teal else R.color.cc_purple
        )

        // Manual sync control in the header.
        ui.dayHeader.headerSyncContainer.visibility = View.VISIBLE
        // This header tap is the only caller that passes userAsked = true, so only it can show the
        // "already sending" notice.
        ui.dayHeader.headerSync.setOnClickListener { sync(userAsked = true) }
        ui.dayNeedsReviewSettings.setOnClickListener {
            startActivity(SettingsActivity.needsReviewIntent(this))
        }

        ui.dayHeader.headerMenu.visibility = View.VISIBLE
        ui.dayHeader.headerMenu.setOnClickListener { anchor ->
            PopupMenu(this, anchor).apply {
                menuInflater.inflate(R.menu.day_actions, menu)
                // Returns true, meaning handled, only for the settings item; any other item falls
                // through as unhandled.
                setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.menuSettings) {
                        openSettings()
                        true
                    } else false
                }
            }.show()
        }
        bindHeaderDate()
    }

    override fun onResume() {
        super.onResume()
        // The date is bound again on resume so the subtitle follows a change of day that happened
        // while the screen was paused.
        bindHeaderDate()
        BackgroundWorkNotice(this, ui).refresh()
        // Saved data is shown first. The sync that follows runs with userAsked = false, so if a
        // pass is already running it is skipped without any notice.
        refresh()
        sync()
        dailyUpdate.onResume()
    }

    override fun onPause() {
        // Forwarded before super, the reverse of onResume, where it comes after.
        dailyUpdate.onPause()
        super.onPause()
    }

    private fun bindHeaderDate() {
        if (scheduleMode) {
            val zone = app.schedule.displayZone()
            // In schedule mode the subtitle names no date. It gains a "(UTC)" suffix only when the
            // display zone fell back to UTC.
            ui.dayHeader.headerSubtitle.text = if (zone.isUtcFallback) {
                "Today + Next 6 Days (UTC)"
            } else {
                "Today + Next 6 Days"
            }
        } else {
            val zone = app.schedule.displayZone()
            // Today is taken in the schedule's display zone rather than the device zone, then
            // passed through the zone's decorate.
            val date = LocalDate.now(zone.zoneId)
                .format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.getDefault()))
            ui.dayHeader.headerSubtitle.text = zone.decorate(date)
        }
    }

    private fun buildActionGrid() {
        // List order is tile order. Each label is also the key the click handler matches on below.
        val items = listOf(
            "My Schedule" to R.drawable.ic_schedule_24,
            "Calendar" to R.drawable.ic_calendar_24,
            "Timesheets" to R.drawable.ic_time_24,
            "My Clients" to R.drawable.ic_clients_24,
            "Video Meetings" to R.drawable.ic_video_24,
            "Visit Notes" to R.drawable.ic_notes_24,
            "Care Plans" to R.drawable.ic_care_plan_24,
            "Assessments" to R.drawable.ic_assessment_24,
            "Medications" to R.drawable.ic_medication_24,
            "Email" to R.drawable.ic_email_24,
            "Office Messages" to R.drawable.ic_messages_24,
            "My Profile" to R.drawable.ic_person_24,
            "Settings" to R.drawable.ic_settings_24,
            "Completed Visits" to R.drawable.ic_completed_24
        )
        // dp truncates: 6 dp at a density of 2.625 is 15.75, which becomes 15 px.
        val margin = dp(6)
        for ((label, icon) in items) {
            val card = layoutInflater.inflate(R.layout.item_action_card, ui.dayActionGrid, false)
            card.findViewById<ImageView>(R.id.actionIcon).setImageResource(icon)
            card.findViewById<TextView>(R.id.actionTitle).text = label
            card.contentDescription = label
            // Routing matches on the label text, so a label must match its branch exactly. Any
            // label with no branch opens showComingSoon.
            card.setOnClickListener {
                when (label) {
                    "My Schedule" -> openSchedule()
                    "Calendar" -> startActivity(Intent(this, CalendarActivity::class.java))
                    "Video Meetings" -> startActivity(Intent(this, VideoMeetingsActivity::class.java))
                    "Settings" -> openSettings()
                    "Visit Notes" -> startActivity(Intent(this, NotesHistoryActivity::class.java))
                    "Completed Visits" -> startActivity(Intent(this, CompletedVisitsActivity::class.java))
                    "Office Messages" -> startActivity(Intent(this, MessagesActivity::class.java))
                    "My Clients" -> startActivity(Intent(this, ClientsActivity::class.java))
                    "Timesheets" -> startActivity(Intent(this, TimesheetsActivity::class.java))
                    "Care Plans" -> startActivity(ReferenceListActivity.intent(this, ReferenceListActivity.TYPE_CARE_PLANS))
                    "Assessments" -> startActivity(ReferenceListActivity.intent(this, ReferenceListActivity.TYPE_ASSESSMENTS))
                    "Medications" -> startActivity(ReferenceListActivity.intent(this, ReferenceListActivity.TYPE_MEDICATIONS))
                    "Email" -> startActivity(Intent(this, EmailActivity::class.java))
                    "My Profile" -> startActivity(Intent(this, ProfileActivity::class.java))
                    "My Pay" -> startActivity(Intent(this, MyPayActivity::class.java))
                    else -> showComingSoon(label)
                }
            }
            // One row and one column per card, placed automatically, with column weight 1.
            val lp = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1),
                GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            )
            // A width of 0 combined with the weight of 1 lets the grid share the row width equally
            // among columns, instead of sizing each card to its content.
            lp.width = 0
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT
            lp.setMargins(margin, margin, margin, margin)
            card.layoutParams = lp
            ui.dayActionGrid.addView(card)
        }
    }

    fun refresh(updateSyncStatus: Boolean = true) {
        cacheRead?.cancel()
        cacheRead = lifecycleScope.launch {
            try {
                // The read runs on the IO dispatcher. The coroutine then resumes on the main
                // thread before any view is touched.
                val dashboard = withContext(Dispatchers.IO) { loadDashboardSnapshot() }
                // When there is no snapshot, or it has no recent appointments, the plain visit
                // list is loaded instead.
                val recent = dashboard?.recentAppointments ?: withContext(Dispatchers.IO) {
                    loadVisits()
                }
                adapter.submit(
                    recent,
                    LocalVisitStateLookup(this@DayActivity),
                    VisitDayLabel(this@DayActivity)
                )
                // The counts change only when a snapshot exists. With the fallback list, the
                // previous numbers stay on screen.
                if (dashboard != null) {
                    ui.dayTodayCount.text = "${dashboard.todayVisits}"
                    ui.dayCompletedCount.text = "${dashboard.completedToday}"
                    ui.dayWeekCount.text = "${dashboard.thisWeek}"
                }
                // Both views switch together: an empty list shows the explanatory text, and a
                // non-empty list hides it.
                ui.dayEmpty.visibility = if (recent.isEmpty()) View.VISIBLE else View.GONE
                ui.dayList.visibility = if (recent.isEmpty()) View.GONE else View.VISIBLE
                ui.dayEmpty.text = if (scheduleMode) {
                    "No visits on this phone for the next seven days.\n\n" +
                        "If that looks wrong, tap ${getString(R.string.sync_online_with_office)} while you have a signal — the schedule is whatever was last downloaded."
                } else {
                    "No appointments for today or the past 2 days.\n\n" +
                        "This dashboard uses the schedule already saved on this phone."
                }
                // Freshness is redrawn on every refresh. The banner is redrawn only when
                // updateSyncStatus is true, which the minute timer turns off.
                refreshScheduleFreshness()
                if (updateSyncStatus) showPending()
            } catch (e: CancellationException) {
                // Rethrown so that a refresh cancelled by a newer refresh or by the lifecycle ends
                // quietly, instead of being reported as a read failure.
                throw e
            } catch (error: Exception) {
                // A read failure must never crash — give the caregiver a real message.
                ui.dayEmpty.visibility = View.VISIBLE
                ui.dayEmpty.text = "This phone could not read its saved schedule. " +
                    "Nothing has been lost — call the office before your next visit."
                Log.w("CareConnect", "refresh failed", error)
            }
        }
    }

    /** "What was this phone last sent by the office, and how old is it?" */
    private fun refreshScheduleFreshness() {
        // A single flag drives both the wording and the colour: dark red after a failed download,
        // the secondary colour otherwise.
        val lastAttemptFailed = app.schedule.lastDownloadFailed()
        ui.dayScheduleFreshness.text = ScheduleSyncFeedback.line(
            time = app.schedule.lastFetchedAtMs(),
            failed = lastAttemptFailed
        )
        ui.dayScheduleFreshness.setTextColor(
            ContextCompat.getColor(
                this,
                if (lastAttemptFailed) R.color.cc_red_dark else R.color.cc_secondary
            )
        )
    }

    /**
     * Only outbox FACTS — never success language. Null means the outbox itself cannot be read,
     * which is more urgent than any count and says so.
     */
    private fun showPending() {
        // Checks run in priority order: an unreadable outbox, then records needing review, then
        // the sign-in flag, then the pending count, then hiding the banner. For example, pending 3
        // with no review items and no flag gives "3 record(s) saved on this phone…".
        val pending = runCatching { app.shifts.pendingCountStrict() }.getOrNull()
        // A failed review read counts as no review items, and a failed flag read counts as not
        // needing sign-in. Only the pending count keeps its failure, as null.
        val review = runCatching { app.shifts.needsReview() }.getOrElse { emptyList() }
        // Only the exact stored value "1" counts as needing sign-in.
        val signInNeeded = runCatching { db.metaGet(META_NEEDS_SIGN_IN) == "1" }.getOrDefault(false)
        val message = when {
            pending == null -> "This phone cannot read its list of unsent records. Call the office before your next visit."
            review.isNotEmpty() -> needsReviewMessage(review)
            signInNeeded -> SIGN_IN_REQUIRED_MESSAGE
            // Pending is known to be non-null here, because the null case matched first.
            pending != 0 -> "$pending record(s) saved on this phone, waiting for a signal. Nothing is lost."
            else -> null
        }
        // The settings link appears only when review items exist and a message is shown.
        showSyncBanner(message, review.isNotEmpty())
    }

    private fun showSyncBanner(message: String?, hasNeedsReview: Boolean = false) {
        // A null message hides the whole container and keeps the old text, which stays hidden.
        ui.daySyncStatusContainer.visibility = if (message == null) View.GONE else View.VISIBLE
        if (message != null) ui.daySyncStatus.text = message
        ui.dayNeedsReviewSettings.visibility =
            if (message != null && hasNeedsReview) View.VISIBLE else View.GONE
    }

    internal fun showSyncResult(status: OutboxSyncWorker.Status) {
        refreshScheduleFreshness()
        // The banner is hidden only when nothing is pending and no sign-in or download problem remains.
        val allSent = status.pending == 0 && !status.needsSignIn && !status.scheduleDownloadFailed
        showSyncBanner(if (allSent) null else status.plainMessage, status.hasNeedsReview)
    }

    /**
     * userAsked = the caregiver pressed the sync control; only then does a sync that is already
     * running show its progress and a short notice.
     */
    private fun sync(userAsked: Boolean = false) {
        // A request that arrives while a pass is running is dropped. Only a tap re-shows the
        // progress and a notice.
        if (syncing) {
            if (userAsked) {
                showSyncProgress()
                toast("Already sending — one moment.")
            }
            return
        }
        // The flag is set before launch, so a second call arriving before the coroutine starts is
        // already rejected.
        syncing = true
        lifecycleScope.launch { performSync(userAsked) }
    }

    /** One sync pass; its result reaches the banner through the sync status collector. */
    private suspend fun performSync(userAsked: Boolean) {
        // Progress shows only for a tap. The finally block resets the control either way.
        if (userAsked) showSyncProgress()
        try {
            // Best effort only.
            runCatching { app.sync.syncNow() }
                // A tap on the control ends with a short notice of what happened.
                .onSuccess { if (userAsked) toast(it.plainMessage) }
        } finally {
            // Runs on success, on failure and on cancellation, so the flag and the header control
            // can never stay stuck in the sending state.
            syncing = false
            ui.dayHeader.headerSync.isEnabled = true
            ui.dayHeader.headerSync.setText(R.string.sync_online_with_office)
            ui.dayHeader.headerSyncProgress.visibility = View.GONE
        }
    }

    internal fun showSyncProgress() {
        // The control stays disabled until performSync's finally block enables it again.
        ui.dayHeader.headerSync.isEnabled = false
        ui.dayHeader.headerSync.text = "Sending…"
        ui.dayHeader.headerSyncProgress.visibility = View.VISIBLE
    }

    internal fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    internal fun openVisit(visit: Visit) {
        // No visit screen opens while an update install is pending.
        if (UpdateInstaller.isInstallPending(this)) {
            toast("Finish or cancel the update before starting a visit.")
            return
        }
        startActivity(Intent(this, VisitActivity::class.java).putExtra("appointment_id", visit.id))
    }

    internal fun openVisitScreen(visit: Visit, screen: Class<out AppCompatActivity>) {
        // Uses the same "appointment_id" extra key as openVisit.
        startActivity(Intent(this, screen).putExtra("appointment_id", visit.id))
    }

    internal fun recentDayLabel(visit: Visit): String {
        // Matches against the office's today and yesterday for this visit. Other dates get the
        // weekday name, or the raw date string if formatting returns null. A visit dated the
        // office's yesterday gives "Yesterday (<formatted date>)".
        val dayLabel = when (visit.scheduledDate) {
            app.schedule.officeToday(visit) -> "Today"
            app.schedule.officeDatePlusDays(-1, visit) -> "Yesterday"
            else -> app.schedule.formatDate(visit.scheduledDate, "EEEE") ?: visit.scheduledDate
        }
        return "$dayLabel (${app.schedule.formatDate(visit.scheduledDate) ?: visit.scheduledDate})"
    }

    /**
     * Scales dp by screen density and truncates toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun openSchedule() {
        // Starts a new instance of this same activity with the extra set, so that instance opens
        // in schedule mode.
        startActivity(Intent(this, DayActivity::class.java).putExtra(EXTRA_SCHEDULE_MODE, true))
    }

    private fun showComingSoon(tileName: String) {
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.dashboard_feature_dialog_title, tileName))
            .setMessage(R.string.dashboard_feature_coming_soon)
            .setPositiveButton("OK", null)
            .show()
    }

    private fun confirmSignOut() {
        // Null = the outbox cannot even be read; say THAT, and never say "nothing is waiting".
        val pending = runCatching { app.shifts.pendingCountStrict() }.getOrNull()
        // A null count gives a note that nothing will be deleted, a positive count tells how many
        // records are unsent, and zero adds no warning text.
        val warning = when {
            pending == null ->
                "\n\nThis phone cannot read its unsent list. Nothing will be deleted."
            pending > 0 ->
                "\n\n$pending record(s) have not reached the office yet. They stay on this " +
                    "phone and will send once you sign in again with a signal."
            else -> ""
        }
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Sign out?")
            .setMessage("You will need your password to sign back in.$warning")
            .setPositiveButton("Sign out") { _, _ -> lifecycleScope.launch { performSignOut() } }
            .setNegativeButton("Stay signed in", null)
            .show()
    }

    /**
     * Turns visits into cards. Rows are computed once in submit, and each bind derives the card's
     * look and buttons from a row.
     */
    private class VisitAdapter(
        private val schedule: ScheduleRepository,
        private val onTap: (Visit) -> Unit,
        private val onTasks: (Visit) -> Unit,
        private val onIncident: (Visit) -> Unit
    ) : RecyclerView.Adapter<VisitAdapter.VH>() {
        /**
         * Each row is precomputed in submit, so binding calls no lookups for state or labels.
         */
        private data class Row(
            val visit: Visit,
            val state: ShiftRepository.LocalVisitState,
            val dayLabel: String,
            val showDateHeader: Boolean
        )
        private var items: List<Row> = emptyList()
        /**
         * Expansion is kept by visit id, not position, so an open card stays open across submits
         * and reordering.
         */
        private val expandedIds = mutableSetOf<Long>()

        fun submit(
            visits: List<Visit>,
            state: (Long) -> ShiftRepository.LocalVisitState,
            dayLabel: (Visit) -> String
        ) {
            /**
             * A date header shows on the first row and wherever the date changes. Dates A, A, B
             * give true, false, true, which assumes the visits arrive grouped by date.
             */
            items = visits.mapIndexed { index, visit ->
                Row(
                    visit = visit,
                    state = state(visit.id),
                    dayLabel = dayLabel(visit),
                    showDateHeader = index == 0 || visits[index - 1].scheduledDate != visit.scheduledDate
                )
            }
            /**
             * Every submit replaces the whole list and redraws all rows.
             */
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemVisitBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val (visit, local, dayLabel, showDateHeader) = items[position]
            // Missing times are dropped: both present gives "start – end", one present gives that
            // time alone, and none falls back to the scheduled date.
            val timeRange = listOfNotNull(
                schedule.formatScheduledTime(visit.scheduledStartTime, visit),
                schedule.formatScheduledTime(visit.scheduledEndTime, visit)
            ).joinToString(" – ").ifBlank { visit.scheduledDate }
            holder.b.visitDateHeader.visibility = if (showDateHeader) View.VISIBLE else View.GONE
            holder.b.visitDateHeader.text = dayLabel
            holder.b.visitTime.text = timeRange
            holder.b.visitClient.text = visit.displayName()
            holder.b.visitService.text = visit.serviceName?.takeIf { it.isNotBlank() } ?: "Scheduled care visit"
            // Missing address parts are skipped. If all are missing, "No address on file" is
            // shown.
            holder.b.visitAddress.text = listOfNotNull(visit.addressLine, visit.city, visit.state)
                .joinToString(", ").ifBlank { "No address on file" }

            val ctx = holder.itemView.context
            // Any status containing "cancel", in any case, counts. A null status does not.
            val cancelled = visit.status?.lowercase()?.contains("cancel") == true
            // Finished if the phone recorded a clock-out, the office marks it clocked out, or the
            // status is "completed".
            val clockedOut = local.clockedOut || visit.isClockedOut ||
                visit.status.equals("completed", ignoreCase = true)
            // Transport is ignored on a cancelled visit.
            val onTransport = local.transport.onTransport && !cancelled
            // A visit on transport counts as in progress.
            val clockedIn = onTransport || (!clockedOut && (local.clockedIn ||
                visit.isClockedIn || visit.status?.lowercase()?.contains("progress") == true))
            // A break is not a pause here. Breaks get their own action row below.
            val visitPaused = local.shiftPaused && !local.onBreak
            // The first match wins: cancelled, clocked out, transport, paused, in progress, then
            // scheduled. A visit on break with no other state matching shows "In Progress".
            when {
                cancelled -> {
                    holder.b.visitState.text = "Cancelled"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_status_cancelled_text))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_cancelled)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_white))
                    holder.b.visitAccent.setBackgroundColor(Color.TRANSPARENT)
                }
                clockedOut -> {
                    holder.b.visitState.text = "Clocked Out"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_status_clocked_out_text))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_clocked_out)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_clocked_out_surface))
                    holder.b.visitAccent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_amber))
                }
                onTransport -> {
                    holder.b.visitState.text = "On transport"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_amber_dark))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_paused)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_white))
                    holder.b.visitAccent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_amber))
                }
                visitPaused -> {
                    holder.b.visitState.text = "Shift paused"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_amber_dark))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_paused)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_white))
                    holder.b.visitAccent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_amber))
                }
                clockedIn -> {
                    holder.b.visitState.text = "In Progress"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_status_in_progress_text))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_in_progress)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_in_progress_surface))
                    holder.b.visitAccent.setBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_green))
                }
                else -> {
                    holder.b.visitState.text = "Scheduled"
                    holder.b.visitState.setTextColor(ContextCompat.getColor(ctx, R.color.cc_status_scheduled_text))
                    holder.b.visitState.setBackgroundResource(R.drawable.status_scheduled)
                    holder.b.visitCard.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.cc_white))
                    holder.b.visitAccent.setBackgroundColor(Color.TRANSPARENT)
                }
            }
            // Cancelled and plain scheduled cards get less start padding (18 dp) than finished or
            // active ones (23 dp). These are the same cards that get a transparent accent.
            val inactiveCard = cancelled || !(clockedOut || clockedIn)
            holder.b.visitContent.setPaddingRelative(
                dp(ctx, if (inactiveCard) 18 else 23),
                holder.b.visitContent.paddingTop,
                holder.b.visitContent.paddingEnd,
                holder.b.visitContent.paddingBottom
            )
            // Blank timestamps are skipped. If neither time exists, the summary line is hidden.
            val checkIn = visit.checkInTime?.takeIf { it.isNotBlank() }?.let {
                "Clock-In: ${schedule.formatUtcTimestamp(it, "h:mm a", visit.id)}"
            }
            val checkOut = visit.checkOutTime?.takeIf { it.isNotBlank() }?.let {
                "Clock-Out: ${schedule.formatUtcTimestamp(it, "h:mm a", visit.id)}"
            }
            val timestampText = listOfNotNull(checkIn, checkOut).joinToString("\n")
            holder.b.visitClockSummary.visibility = if (timestampText.isEmpty()) View.GONE else View.VISIBLE
            holder.b.visitClockSummary.text = timestampText

            // Every button is hidden first because views are recycled. Without this, a row would
            // keep buttons shown for the visit it displayed before.
            listOf(
                holder.b.visitPrimaryAction, holder.b.visitTasksAction, holder.b.visitNotesAction,
                holder.b.visitIncidentAction, holder.b.visitPauseAction, holder.b.visitResumeAction,
                holder.b.visitCompleteAction
            ).forEach { it.visibility = View.GONE }
            holder.b.visitActionState.visibility = View.GONE

            // The button set follows its own order, where a break comes before transport and
            // paused. For example, a visit on break shows resume and complete.
            when {
                cancelled -> {
                    holder.b.visitActionState.text = "This visit was canceled."
                    holder.b.visitActionState.visibility = View.VISIBLE
                }
                clockedOut -> {
                    holder.b.visitActionState.text = "This visit is finished."
                    holder.b.visitActionState.visibility = View.VISIBLE
                    holder.b.visitPrimaryAction.text = "VIEW APPOINTMENT"
                    holder.b.visitPrimaryAction.backgroundTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.cc_purple))
                    holder.b.visitPrimaryAction.visibility = View.VISIBLE
                }
                local.onBreak -> {
                    holder.b.visitActionState.text = "On Break — your worked time is saved on this phone."
                    holder.b.visitActionState.visibility = View.VISIBLE
                    holder.b.visitResumeAction.visibility = View.VISIBLE
                    holder.b.visitCompleteAction.visibility = View.VISIBLE
                }
                onTransport -> {
                    holder.b.visitActionState.text = "On transport"
                    holder.b.visitActionState.visibility = View.VISIBLE
                }
                visitPaused -> {
                    holder.b.visitActionState.text = "Shift paused"
                    holder.b.visitActionState.visibility = View.VISIBLE
                    holder.b.visitCompleteAction.visibility = View.VISIBLE
                }
                clockedIn -> {
                    holder.b.visitTasksAction.visibility = View.VISIBLE
                    holder.b.visitNotesAction.visibility = View.VISIBLE
                    holder.b.visitIncidentAction.visibility = View.VISIBLE
                    holder.b.visitPauseAction.visibility = View.VISIBLE
                    holder.b.visitCompleteAction.visibility = View.VISIBLE
                }
                else -> {
                    holder.b.visitPrimaryAction.text = "CLOCK IN"
                    holder.b.visitPrimaryAction.backgroundTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.cc_green))
                    holder.b.visitPrimaryAction.visibility = View.VISIBLE
                }
            }
            // Listeners are set again on every bind so a recycled view calls back with its current
            // visit, not an old one.
            holder.b.visitPrimaryAction.setOnClickListener { onTap(visit) }
            holder.b.visitTasksAction.setOnClickListener { onTasks(visit) }
            holder.b.visitNotesAction.setOnClickListener { onTap(visit) }
            holder.b.visitIncidentAction.setOnClickListener { onIncident(visit) }
            holder.b.visitPauseAction.setOnClickListener { onTap(visit) }
            holder.b.visitResumeAction.setOnClickListener { onTap(visit) }
            holder.b.visitCompleteAction.setOnClickListener { onTap(visit) }

            val expanded = expandedIds.contains(visit.id)
            holder.b.visitDetails.visibility = if (expanded) View.VISIBLE else View.GONE
            holder.b.visitChevron.rotation = if (expanded) 180f else 0f
            holder.b.visitChevron.contentDescription = if (expanded) "Collapse appointment" else "Expand appointment"
            holder.b.visitChevron.setOnClickListener {
                // add returns false when the id is already present, so a second tap removes it.
                // Together the two calls toggle expansion.
                if (!expandedIds.add(visit.id)) expandedIds.remove(visit.id)
                notifyItemChanged(position)
            }
            holder.b.visitCard.setOnClickListener { onTap(visit) }
        }

        private companion object {
            /**
             * The adapter is a nested class, not an inner one, so it cannot reach the activity's
             * dp and keeps its own copy.
             */
            fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
        }

        /**
         * Holds the row binding so binding reaches each view without a lookup.
         */
        class VH(val b: ItemVisitBinding) : RecyclerView.ViewHolder(b.root)
    }

    companion object {
        /**
         * The launch extra that openSchedule sets and scheduleMode reads.
         */
        const val EXTRA_SCHEDULE_MODE = "show_schedule_only"
        /**
         * The meta key showPending reads; a value of "1" means sign-in is needed.
         */
        private const val META_NEEDS_SIGN_IN = "needs_sign_in"
        private const val SIGN_IN_REQUIRED_MESSAGE =
            "Sign in required to sync. Your saved work is safe on this phone."
    }
}
