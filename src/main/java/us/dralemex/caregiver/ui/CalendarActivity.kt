/*
 * Shows an offline monthly calendar of the caregiver's saved visits. Each refresh loads the cached
 * snapshot through renderCached and picks a month inside its start_month to end_month range. It
 * then rebuilds the whole content area: a month header with arrows, a seven-column day grid with
 * visit dots, and the visits for the selected day. Arrow and day taps change shownMonth and
 * selectedDate, then call renderMonth again, which clears and redraws everything.
 */
package us.dralemex.caregiver.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.databinding.ItemVisitBinding

class CalendarActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig("Calendar", "Monthly schedule", R.drawable.ic_calendar_24, R.drawable.bg_header_purple, null, R.color.cc_purple)
    /**
     * Kept so renderMonth can read appointments_by_date when it redraws after a tap, without
     * loading again.
     */
    private var savedCalendar = JSONObject()
    /**
     * Survives reloads: after a refresh it is kept if still inside the saved range, otherwise it
     * is replaced by start_month.
     */
    private var shownMonth: YearMonth? = null
    private var selectedDate: LocalDate? = null

    override fun onResume() {
        super.onResume()
        // The cache is rendered right away, and the same refresh is handed to
        // observeDownloadedOnce as its callback.
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() {
        renderCached(
            loader = { app.reference.calendar(app.auth.caregiverId()) },
            render = { snapshot ->
                savedCalendar = snapshot
                val firstRaw = if (snapshot.length() == 0) null else ReferenceRepository.text(snapshot, "start_month")
                if (firstRaw == null) {
                    // Reached both for an empty snapshot and for one without start_month.
                    emptyState("Calendar not saved yet", "Connect and sync once to save this month and next month on this phone.")
                    return@renderCached
                }
                val first = runCatching { YearMonth.parse(firstRaw) }.getOrNull()
                val lastRaw = ReferenceRepository.text(snapshot, "end_month")
                val last = lastRaw?.let { runCatching { YearMonth.parse(it) }.getOrNull() }
                val month = when {
                    // A missing or unparsable bound on either end stops rendering here, so
                    // renderMonth only ever gets a valid range.
                    first == null || last == null -> { emptyState("Calendar unavailable", "The saved calendar could not be read. Sync again when online."); return@renderCached }
                    shownMonth == null || shownMonth!! < first -> first
                    // A month past end_month jumps back to start_month, not to end_month.
                    shownMonth!! > last -> first
                    else -> shownMonth!!
                }
                shownMonth = month
                renderMonth(first, last)
            }
        )
    }

    /**
     * first and last only decide whether the arrows are enabled; the month drawn is shownMonth.
     * focusSelectedDay is true only for day taps, which scroll to the visit list.
     */
    private fun renderMonth(first: YearMonth, last: YearMonth, focusSelectedDay: Boolean = false) {
        ui.dataContent.removeAllViews()
        val month = shownMonth ?: first
        val monthRow = horizontal().apply { setPadding(0, 0, 0, dp(12)) }
        // Both arrows set selectedDate to day 1 of the new month. That keeps it inside the month,
        // so the check below leaves it as day 1 even in the month containing today.
        val previous = monthControl("‹", month > first) { shownMonth = month.minusMonths(1); selectedDate = shownMonth!!.atDay(1); renderMonth(first, last) }
        val next = monthControl("›", month < last) { shownMonth = month.plusMonths(1); selectedDate = shownMonth!!.atDay(1); renderMonth(first, last) }
        monthRow.addView(previous)
        monthRow.addView(text(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())), 18f, R.color.cc_body, true, Gravity.CENTER).weight())
        monthRow.addView(next)
        ui.dataContent.addView(monthRow)

        val appointments = savedCalendar.optJSONObject("appointments_by_date") ?: JSONObject()
        val zone = app.schedule.displayZone()
        val today = LocalDate.now(zone.zoneId)
        // The subtitle is only changed here for the UTC fallback; nothing in this class sets it
        // back.
        if (zone.isUtcFallback) ui.dataHeader.headerSubtitle.setText("Monthly schedule (UTC)")
        // Keeps the selection inside the shown month. A null or stale selection becomes today when
        // today is in this month, else day 1.
        if (selectedDate == null || YearMonth.from(selectedDate!!) != month) selectedDate = if (YearMonth.from(today) == month) today else month.atDay(1)

        val calendar = card().apply { setPadding(dp(10), dp(18), dp(10), dp(18)) }
        val grid = GridLayout(this).apply { columnCount = 7 }
        listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").forEach { label ->
            grid.addView(text(label, 12f, R.color.cc_purple, true, Gravity.CENTER).apply { setPadding(0, dp(7), 0, dp(8)); layoutParams = calendarCellParams(dp(36)) })
        }
        // DayOfWeek.value runs from Monday = 1 to Sunday = 7, so % 7 makes Sunday 0 to match the
        // Sun-first header. A month starting on Wednesday (3) gets three blank cells.
        val leadingBlanks = month.atDay(1).dayOfWeek.value % 7
        repeat(leadingBlanks) { grid.addView(View(this).apply { layoutParams = calendarCellParams(dp(54)) }) }
        for (day in 1..month.lengthOfMonth()) {
            val date = month.atDay(day)
            // Keys are looked up by LocalDate.toString, the ISO yyyy-MM-dd form; a day without a
            // key counts as zero visits.
            val items = appointments.optJSONArray(date.toString())
            grid.addView(calendarDay(date, items?.length() ?: 0, date == today, date == selectedDate) {
                selectedDate = date
                renderMonth(first, last, focusSelectedDay = true)
            })
        }
        calendar.addView(grid)
        ui.dataContent.addView(calendar)

        val selected = selectedDate ?: month.atDay(1)
        val selectedHeader = renderSelectedDay(appointments, selected)
        // post defers the scroll until after layout, so selectedHeader.top is measured. It scrolls
        // only when the content sits directly in a NestedScrollView.
        if (focusSelectedDay) selectedHeader.post {
            (ui.dataContent.parent as? NestedScrollView)?.smoothScrollTo(0, selectedHeader.top)
        }
    }

    private fun monthControl(label: String, enabled: Boolean, action: () -> Unit): TextView {
        val view = text(label, 30f, R.color.cc_purple, true, Gravity.CENTER)
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else .3f
        // The listener checks enabled itself, so a tap on a dimmed arrow does nothing.
        view.setOnClickListener { if (enabled) action() }
        view.layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
        return view
    }

    /**
     * Zero width with a column weight of 1 shares the row width equally among the seven columns.
     */
    private fun calendarCellParams(cellHeight: Int): GridLayout.LayoutParams = GridLayout.LayoutParams().apply {
        width = 0
        height = cellHeight
        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
        setMargins(dp(2), dp(2), dp(2), dp(2))
    }

    /**
     * Selection takes priority over today for fill, outline and number colour. Either state gets a
     * 2dp stroke instead of 1dp.
     */
    private fun calendarDay(date: LocalDate, count: Int, isToday: Boolean, isSelected: Boolean, action: () -> Unit): LinearLayout {
        val cell = vertical().apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(8).toFloat()
                setColor(ContextCompat.getColor(this@CalendarActivity, when {
                    isSelected -> R.color.cc_purple
                    isToday -> R.color.cc_purple_tint
                    else -> R.color.cc_white
                }))
                val outline = when {
                    isSelected -> R.color.cc_purple
                    isToday -> R.color.cc_green
                    else -> R.color.cc_divider
                }
                setStroke(dp(if (isToday || isSelected) 2 else 1), ContextCompat.getColor(this@CalendarActivity, outline))
            }
        }
        cell.addView(text(date.dayOfMonth.toString(), 14f, when {
            isSelected -> R.color.cc_white
            isToday -> R.color.cc_green
            else -> R.color.cc_body
        }, true, Gravity.CENTER))
        val dots = horizontal(Gravity.CENTER)
        // At most three dots are drawn, so five visits and three visits look the same.
        repeat(count.coerceAtMost(3)) {
            dots.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ContextCompat.getColor(this@CalendarActivity, if (isSelected) R.color.cc_white else R.color.cc_purple))
                }
                layoutParams = LinearLayout.LayoutParams(dp(5), dp(5)).apply { setMargins(dp(1), dp(3), dp(1), 0) }
            })
        }
        cell.addView(dots)
        cell.setOnClickListener { action() }
        cell.layoutParams = calendarCellParams(dp(54))
        return cell
    }

    /**
     * Returns the header so renderMonth can scroll to it after layout.
     */
    private fun renderSelectedDay(appointments: JSONObject, selected: LocalDate): TextView {
        val selectedHeader = sectionTitle("Visits for " + selected.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())))
        ui.dataContent.addView(selectedHeader)
        val items = appointments.optJSONArray(selected.toString())
        if (items == null || items.length() == 0) emptyState("No visits", "No visits are scheduled for this day.")
        else for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped silently.
            val item = items.optJSONObject(index) ?: continue
            // A missing id reads as 0 through optLong, so it and any non-positive id become null
            // before formatTime.
            val visitId = item.optLong("id").takeIf { it > 0 }
            val itemBinding = ItemVisitBinding.inflate(layoutInflater, ui.dataContent, false)
            itemBinding.visitDateHeader.isVisible = false
            // Blank formatted times are dropped, so a lone start time shows without a dash. When
            // both are blank, the fallback text is shown.
            itemBinding.visitTime.text = listOf(formatTime(ReferenceRepository.text(item, "scheduled_start_time"), visitId), formatTime(ReferenceRepository.text(item, "scheduled_end_time"), visitId)).filter { it.isNotBlank() }.joinToString(" – ").ifBlank { "Time not available" }
            itemBinding.visitTime.setTextColor(ContextCompat.getColor(this, R.color.cc_purple))
            itemBinding.visitClient.text = ReferenceRepository.text(item, "client_name") ?: "Client"
            itemBinding.visitClient.setTextColor(ContextCompat.getColor(this, R.color.cc_purple))
            itemBinding.visitService.text = ReferenceRepository.text(item, "service_name") ?: "Scheduled care visit"
            val status = ReferenceRepository.text(item, "status") ?: "scheduled"
            itemBinding.visitState.text = status.humanize()
            // Matched case-insensitively, while the label keeps the humanized raw value. Any
            // unrecognised status gets the scheduled styling.
            when (status.lowercase(Locale.US)) {
                "completed" -> {
                    itemBinding.visitState.setBackgroundResource(R.drawable.status_clocked_out)
                    itemBinding.visitState.setTextColor(ContextCompat.getColor(this, R.color.cc_status_clocked_out_text))
                }
                "in_progress" -> {
                    itemBinding.visitState.setBackgroundResource(R.drawable.status_in_progress)
                    itemBinding.visitState.setTextColor(ContextCompat.getColor(this, R.color.cc_status_in_progress_text))
                }
                "cancelled" -> {
                    itemBinding.visitState.setBackgroundResource(R.drawable.status_cancelled)
                    itemBinding.visitState.setTextColor(ContextCompat.getColor(this, R.color.cc_status_cancelled_text))
                }
                else -> {
                    itemBinding.visitState.setBackgroundResource(R.drawable.status_scheduled)
                    itemBinding.visitState.setTextColor(ContextCompat.getColor(this, R.color.cc_status_scheduled_text))
                }
            }
            itemBinding.visitAccent.setBackgroundColor(ContextCompat.getColor(this, R.color.cc_purple))
            // The chevron, details and click handling are switched off, so these cards are
            // display-only.
            itemBinding.visitChevron.isVisible = false
            itemBinding.visitDetails.isVisible = false
            itemBinding.visitCard.isClickable = false
            itemBinding.visitCard.isFocusable = false
            ui.dataContent.addView(itemBinding.root)
        }
        return selectedHeader
    }
}
