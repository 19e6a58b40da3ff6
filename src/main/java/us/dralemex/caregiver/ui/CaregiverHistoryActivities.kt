/*
 * Shows the caregiver's past work from the offline cache: completed visits, every note of one past
 * visit, pay periods and year-to-date totals, plus a dialog for adding a note after clock-out.
 * Each screen follows the same cycle. On resume it asks observeDownloadedOnce to call
 * refreshDownloaded later, then calls refreshDownloaded at once. That call hands renderCached a
 * loader for the cached JSON and a render method that adds views to ui.dataContent. addLateNote
 * keeps a stored draft open while its dialog is open, saves the text on every edit, queues the
 * note on Save and then starts a sync.
 */
package us.dralemex.caregiver.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

/**
 * Shown on the pay screens when some periods have no pay figure, or when the year-to-date totals
 * count more periods than paid ones; the unpaid-account notice replaces it.
 */
private const val PAY_QUESTIONS_MESSAGE = "Your paycheck is issued by the payroll company. Contact the office with pay questions."

/**
 * Shown on both pay screens when the pay data marks the account as unpaid; the pay-question notice
 * is then left out.
 */
private const val UNPAID_ACCOUNT_MESSAGE = "This account does not receive pay through CareConnect."

internal fun AppCompatActivity.addLateNote(app: App, appointmentId: Long) {
    val caregiverId = app.auth.caregiverId()
    // Every exit after this line must release draftKey: the error path below closes it directly,
    // and once the dialog is built the dismiss listener closes it.
    val draftKey = app.shifts.openNoteDraft(appointmentId, caregiverId)
    // If the stored draft can't be read, the draft is closed and no dialog opens, so the caregiver
    // gets only the toast.
    val storedDraft = try {
        app.shifts.noteDraft(draftKey)
    } catch (error: Exception) {
        app.shifts.closeNoteDraft(draftKey)
        Toast.makeText(
            this,
            "The saved note could not be opened. Please contact the office.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    val input = EditText(this).apply {
        hint = "Add a new note after clock-out"
        minLines = 4
        // Restores text saved earlier for this visit and caregiver; with no stored draft the box
        // starts empty.
        setText(storedDraft?.optString("note_text").orEmpty())
    }
    // Each edit stores the whole current text. A failed store only shows a toast, so typing
    // continues and Save can still queue the text.
    input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            runCatching {
                app.shifts.saveNoteDraft(draftKey, editable?.toString().orEmpty(), false)
            }.onFailure {
                Toast.makeText(
                    this@addLateNote,
                    "Draft could not be stored. Keep this screen open and try Save.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
    // The positive button gets a null listener here and its real handler in the show listener.
    // AlertDialog's own buttons dismiss the dialog, and this way a blank note or a failed save
    // leaves it open.
    val dialog = AlertDialog.Builder(this)
        .setTitle("Add note after clock-out")
        .setMessage("Existing notes stay read-only. This addition records when you wrote it.")
        .setView(input)
        .setNegativeButton("Close", null)
        .setPositiveButton("Save note", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Text is trimmed, so a note of only spaces or line breaks counts as blank and is
            // rejected.
            val text = input.text.toString().trim()
            if (text.isBlank()) {
                input.error = "Write a note first"
                return@setOnClickListener
            }
            try {
                val payload = JSONObject().put("note_text", text)
                // The trimmed text goes both into the payload and in as submittedText, together
                // with the draft key, so the queued note and its draft are handled in the same
                // call.
                app.shifts.enqueueWithNoteDraft(
                    appointmentId = appointmentId,
                    action = "note",
                    payload = payload,
                    occurredAtUtc = app.shifts.nowUtc(),
                    submittedText = text,
                    caregiverId = caregiverId,
                    draftKey = draftKey,
                )
                // Dismissing fires the dismiss listener, which closes the draft.
                dialog.dismiss()
                Toast.makeText(
                    this,
                    "Note saved on this phone. It will reach the office automatically.",
                    Toast.LENGTH_LONG,
                ).show()
                // The sync runs in the activity's lifecycleScope and is not awaited; it stops if
                // the activity is destroyed.
                lifecycleScope.launch { app.sync.syncNow() }
            } catch (error: Exception) {
                // The dialog stays open with the caregiver's text, so Save can be tried again.
                input.error = "Could not save. Your text is still here; try again."
            }
        }
    }
    // Close, back and outside taps all dismiss the dialog, so the draft is closed however the
    // dialog ends.
    dialog.setOnDismissListener { app.shifts.closeNoteDraft(draftKey) }
    dialog.show()
}

/** Completed visits as cached from the office, in the order it sent them. */
class CompletedVisitsActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Completed Visits", "Your finished visits",
        R.drawable.ic_completed_24, R.drawable.bg_header_green, null, R.color.cc_green
    )

    /**
     * Rendering here as well as on download means the screen shows the cache as it is now and
     * draws again when new data arrives.
     */
    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() =
        renderCached({ app.reference.completedVisits(app.auth.caregiverId()) }, ::renderVisits)

    private fun renderVisits(visits: List<JSONObject>) {
        if (visits.isEmpty()) {
            emptyState("No completed visits", "Completed visits are saved on this phone when it syncs with the office.")
            return
        }
        // For example, 1 visit reads "1 completed visit" and 3 read "3 completed visits".
        ui.dataContent.addView(sectionTitle("${visits.size} completed ${if (visits.size == 1) "visit" else "visits"}"))
        visits.forEach { visit ->
            val visitId = visit.optLong("id").takeIf { it > 0 }
            // A visit with no status text shows "completed". The same string goes to badge as both
            // of its arguments.
            val status = ReferenceRepository.text(visit, "status") ?: "completed"
            ui.dataContent.addView(card().apply {
                addView(horizontal().apply {
                    addView(text(ReferenceRepository.text(visit, "client_name") ?: "Client", 17f, R.color.cc_green, true).weight())
                    addView(badge(status, status))
                })
                addView(text(formatDate(ReferenceRepository.text(visit, "scheduled_date"), "EEEE, MMM d, yyyy"), 13f, R.color.cc_secondary))
                // Blank start or end times are dropped, as on the calendar.
                listOf(formatTime(ReferenceRepository.text(visit, "scheduled_start_time"), visitId), formatTime(ReferenceRepository.text(visit, "scheduled_end_time"), visitId))
                    .filter { it.isNotBlank() }.joinToString(" – ").ifBlank { null }
                    ?.let { addView(text(it, 13f, R.color.cc_secondary)) }
                ReferenceRepository.text(visit, "service_name")?.let { addView(text(it, 14f, R.color.cc_body)) }
                ReferenceRepository.text(visit, "check_in_time")?.let { addView(labelValue("Clock-In", formatTimestamp(it, "h:mm a", visitId))) }
                ReferenceRepository.text(visit, "check_out_time")?.let { addView(labelValue("Clock-Out", formatTimestamp(it, "h:mm a", visitId))) }
            })
        }
    }
}

/**
 * The past visit behind one note of the notes history (extra "history_note_id"): every cached note
 * of that visit, and a note added after clock-out.
 */
class VisitHistoryActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Visit History", "Notes from a past visit",
        R.drawable.ic_notes_24, R.drawable.bg_header_purple, null, R.color.cc_purple
    )

    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    /**
     * The note comes from the "history_note_id" extra, with 0 when the extra is missing. For
     * example, a note with appointment_id 42 and a history holding three notes, two of them for
     * 42, yields those two. An id of 0, or no cached match, leaves the filter empty, and ifEmpty
     * falls back to the note alone. If historyNote returns null, the loader returns null and
     * renderVisit shows the unavailable state.
     */
    private fun refreshDownloaded() = renderCached({
        val caregiverId = app.auth.caregiverId()
        app.reference.historyNote(intent.getLongExtra("history_note_id", 0), caregiverId)?.let { note ->
            // A note with no visit (appointment_id 0) is shown alone.
            val appointmentId = note.optLong("appointment_id")
            note to ReferenceRepository.items(app.reference.notesHistory(caregiverId), "notes")
                .filter { appointmentId > 0 && it.optLong("appointment_id") == appointmentId }
                .ifEmpty { listOf(note) }
        }
    }, ::renderVisit)

    private fun renderVisit(found: Pair<JSONObject, List<JSONObject>>?) {
        // A null pair means the note is no longer in the cache.
        val (note, notes) = found ?: run {
            emptyState("Visit unavailable", "This note is not saved on this phone any more. Sync again when you have a signal.")
            return
        }
        // Null for an appointment_id of 0 or less. This both leaves the add button out and is
        // passed to the time formatters.
        val appointmentId = note.optLong("appointment_id").takeIf { it > 0 }
        ui.dataContent.addView(card().apply {
            addView(text(ReferenceRepository.text(note, "client") ?: "Client", 18f, R.color.cc_green, true))
            addView(text(
                "Visit: ${formatDate(ReferenceRepository.text(note, "scheduled_date"))} " +
                    "at ${formatTime(ReferenceRepository.text(note, "scheduled_start_time"), appointmentId)}",
                14f,
                R.color.cc_secondary
            ))
        })
        ui.dataContent.addView(sectionTitle("Visit Notes (${notes.size})"))
        notes.forEach { visitNote ->
            ui.dataContent.addView(card(R.drawable.bg_note_entry).apply {
                addView(text(formatTimestamp(ReferenceRepository.text(visitNote, "created_at"), appointmentId = appointmentId), 12f, R.color.cc_secondary))
                if (visitNote.optBoolean("added_after_clock_out")) {
                    addView(text("Added after clock-out", 12f, R.color.cc_amber_dark, true))
                }
                addView(text(ReferenceRepository.text(visitNote, "note_text") ?: "No note text", 15f, R.color.cc_body).apply {
                    setPadding(0, dp(6), 0, 0)
                })
                ReferenceRepository.text(visitNote, "author_name")?.let {
                    addView(text("By: $it", 12f, R.color.cc_secondary).apply { setPadding(0, dp(8), 0, 0) })
                }
            })
        }
        // Only a note tied to a visit can take an addition; it is queued like any other note.
        appointmentId?.let { id ->
            ui.dataContent.addView(button("Add Note After Clock-Out", R.color.cc_purple) { addLateNote(app, id) })
        }
    }
}

/** Every cached pay period ("pay_history"). Unpaid accounts see hours but no money figures. */
class PayHistoryActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Pay History", "All pay periods",
        R.drawable.ic_pay_24, R.drawable.bg_header_green, null, R.color.cc_green
    )

    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() =
        renderCached({ app.reference.pay(app.auth.caregiverId()) }, ::renderHistory)

    /**
     * The unpaid notice wins over the pay-question notice. Both are added before the empty check,
     * so an unpaid account with no periods sees the notice above the empty state.
     */
    private fun renderHistory(data: JSONObject) {
        val unpaid = data.isUnpaidAccount()
        val periods = ReferenceRepository.items(data, "pay_history")
        if (unpaid) ui.dataContent.addView(payNotice(UNPAID_ACCOUNT_MESSAGE))
        else if (periods.any { !it.hasPayFigure() }) ui.dataContent.addView(payNotice(PAY_QUESTIONS_MESSAGE))
        if (periods.isEmpty()) {
            emptyState("No pay history", "No processed pay periods are saved yet.")
            return
        }
        ui.dataContent.addView(card().apply {
            // A divider goes between rows but not before the first. Each row gets the unpaid flag
            // for how it shows money figures.
            periods.forEachIndexed { index, pay ->
                if (index > 0) addView(divider())
                addView(payPeriodRow(pay, unpaid))
            }
        })
    }
}

/** Year-to-date totals ("ytd"), labelled with the year of "year_to_date". */
class YtdSummaryActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Year-to-Date", "Your totals this year",
        R.drawable.ic_pay_24, R.drawable.bg_header_green, null, R.color.cc_green
    )

    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() =
        renderCached({ app.reference.pay(app.auth.caregiverId()) }, ::renderSummary)

    private fun renderSummary(data: JSONObject) {
        val unpaid = data.isUnpaidAccount()
        // A missing "ytd" object becomes empty, so both counts read 0 and the pay-question notice
        // is not shown.
        val ytd = data.optJSONObject("ytd") ?: JSONObject()
        val totalPeriods = ytd.optInt("periods_total")
        val periodsWithPay = ytd.optInt("periods_with_pay")
        if (unpaid) ui.dataContent.addView(payNotice(UNPAID_ACCOUNT_MESSAGE))
        else if (totalPeriods > periodsWithPay) ui.dataContent.addView(payNotice(PAY_QUESTIONS_MESSAGE))
        // If "year_to_date" is missing, or has no "year", the label uses the current year in the
        // schedule's display zone.
        val year = data.optJSONObject("year_to_date")?.optInt("year", LocalDate.now(app.schedule.displayZone().zoneId).year)
            ?: LocalDate.now(app.schedule.displayZone().zoneId).year
        ui.dataContent.addView(card().apply {
            addView(text("Year-to-Date ($year)", 17f, R.color.cc_body, bold = true))
            addView(statRow(listOf(
                number(ytd.decimal("hours"), 0) to "Total Hours",
                totalPeriods.toString() to "Pay Periods",
                periodsWithPay.toString() to "With Pay"
            ), R.color.cc_green).apply { setPadding(0, dp(14), 0, 0) })
            // As on My Pay: no paid entries or no calculated total reads "Pay not calculated".
            if (!unpaid) {
                addView(divider())
                // For example, pay_calculated 0 with periods_with_pay 0 still reads "Pay not
                // calculated", because the figure needs at least one period with pay.
                addView(labelValue(
                    "Calculated Pay",
                    ytd.nullableDecimal("pay_calculated")?.takeIf { periodsWithPay > 0 }?.let { money(it) } ?: "Pay not calculated",
                    R.color.cc_green
                ))
            }
        })
    }
}
