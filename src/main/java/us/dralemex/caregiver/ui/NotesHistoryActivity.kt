/*
 * Shows the signed-in caregiver's visit notes and incident reports from cached reference data, as
 * stat tiles, a filter card and a results list. onResume hands refreshDownloaded to
 * observeDownloadedOnce and also calls it directly; renderCached loads the notes history JSON and
 * passes it to renderHistory. renderHistory builds the tiles and filter controls once, then
 * renderNoteResults clears and refills one results container on first render and on each Apply
 * Filters tap. Spinner positions are read as indexes into fixed choice lists, and inPeriod turns
 * the period index into a date window in the appointment's display zone.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

/**
 * Builds its whole UI in code inside ui.dataContent, using layout helpers such as card, text and
 * button that this class calls but does not define.
 */
class NotesHistoryActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Notes History",
        "Your visit notes",
        R.drawable.ic_notes_24,
        R.drawable.bg_header_purple,
        null,
        R.color.cc_purple
    )

    override fun onResume() {
        super.onResume()
        // The direct call that follows renders from whatever is cached now, so the screen is not
        // left empty until the observer fires.
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() {
        // The history is scoped to app.auth.caregiverId(), so only that caregiver's notes and
        // incidents are loaded.
        renderCached({ app.reference.notesHistory(app.auth.caregiverId()) }, ::renderHistory)
    }

    private fun renderHistory(history: JSONObject) {
        // A missing stats object becomes an empty one, so each optInt falls back to 0 and every
        // tile still shows a number.
        val stats = history.optJSONObject("stats") ?: JSONObject()
        ui.dataContent.addView(statRow(listOf(
            stats.optInt("total_notes").toString() to "Total Notes",
            stats.optInt("clients").toString() to "Clients",
            stats.optInt("visits").toString() to "Visits"
        )).apply {
            // Restyles each tile that statRow produced; the cast assumes statRow gives its
            // children LinearLayout params.
            repeat(childCount) {
                getChildAt(it).background = rounded(R.color.cc_white, 12f)
                getChildAt(it).setPadding(dp(5), dp(16), dp(5), dp(16))
                (getChildAt(it).layoutParams as LinearLayout.LayoutParams).apply {
                    marginStart = dp(4)
                    marginEnd = dp(4)
                }
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(18) }
        })

        // This list's order is what the client spinner indexes into, offset by one for the leading
        // All Clients entry.
        val clients = ReferenceRepository.items(history, "clients")
        val filters = card()
        filters.addView(text("Filter Notes", 16f, R.color.cc_body, true))
        // Nameless clients still get a "Client" entry, so spinner position p keeps mapping to
        // clients[p - 1].
        val clientSpinner = filterSpinner(filters, "Client", listOf("All Clients") + clients.map {
            ReferenceRepository.text(it, "name") ?: "Client"
        })
        val showSpinner = filterSpinner(filters, "Show", listOf("All My Notes", "Emergency Only"))
        // The order of these choices must match the selection numbers handled in inPeriod, 0
        // through 4.
        val periodSpinner = filterSpinner(
            filters,
            "Time Period",
            listOf("All Time", "Today", "This Week", "This Month", "Last Month")
        )
        filters.addView(text("Search Notes", 13f, R.color.cc_body, true).apply {
            setPadding(0, dp(12), 0, dp(5))
        })
        val search = EditText(this).apply {
            hint = "Search note text..."
            textSize = 14f
            isSingleLine = true
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = rounded(R.color.cc_tile_grey, 8f)
        }
        filters.addView(search, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48)
        ))
        // One results container is reused across filter runs; renderNoteResults empties it before
        // refilling.
        val results = vertical()
        // Filters apply only when this button is tapped; changing a spinner or typing in the
        // search box alone does not re-render.
        filters.addView(button("Apply Filters", R.color.cc_purple) {
            renderNoteResults(history, results, clients, clientSpinner, showSpinner, periodSpinner, search)
        })
        ui.dataContent.addView(filters)
        ui.dataContent.addView(results)
        // Initial pass with every spinner at position 0 and an empty search box, so all notes and
        // incidents are shown.
        renderNoteResults(history, results, clients, clientSpinner, showSpinner, periodSpinner, search)
    }

    /**
     * Adds a bold label and a full-width 48dp spinner to the container in that order, and returns
     * the spinner so its position can be read later.
     */
    private fun filterSpinner(
        container: LinearLayout,
        label: String,
        choices: List<String>
    ): Spinner {
        container.addView(text(label, 13f, R.color.cc_body, true).apply {
            setPadding(0, dp(12), 0, dp(5))
        })
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@NotesHistoryActivity,
                android.R.layout.simple_spinner_dropdown_item,
                choices
            )
            setPadding(dp(8), 0, dp(8), 0)
            background = rounded(R.color.cc_tile_grey, 8f)
        }
        container.addView(spinner, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48)
        ))
        return spinner
    }

    private fun renderNoteResults(
        history: JSONObject,
        parent: LinearLayout,
        clients: List<JSONObject>,
        clientSpinner: Spinner,
        showSpinner: Spinner,
        periodSpinner: Spinner,
        search: EditText
    ) {
        // Without this, repeated taps would stack new results under the old ones.
        parent.removeAllViews()
        // Position 0 means no client filter; for example, position 2 selects clients[1] and
        // compares its id, which optLong reads as 0 when absent.
        val selectedClient = if (clientSpinner.selectedItemPosition == 0) null
        else clients.getOrNull(clientSpinner.selectedItemPosition - 1)?.optLong("id")
        val emergencyOnly = showSpinner.selectedItemPosition == 1
        val period = periodSpinner.selectedItemPosition
        // The needle is trimmed and lowercased in the default locale, and the fields below are
        // lowercased the same way, so matching ignores case.
        val needle = search.text.toString().trim().lowercase(Locale.getDefault())

        val notes = ReferenceRepository.items(history, "notes").filter { note ->
            val dateText = ReferenceRepository.text(note, "created_at")
            // optLong yields 0 when appointment_id is absent; inPeriod treats any non-positive id
            // as no appointment.
            val appointmentId = note.optLong("appointment_id")
            val clientMatches = selectedClient == null || note.optLong("client_id") == selectedClient
            // The Show spinner filters notes only; the incident filter below never checks it.
            val emergencyMatches = !emergencyOnly || note.optBoolean("is_emergency")
            val searchMatches = needle.isBlank() || listOf(
                ReferenceRepository.text(note, "client"),
                ReferenceRepository.text(note, "note_text"),
                ReferenceRepository.text(note, "author_name")
            ).any { it?.lowercase(Locale.getDefault())?.contains(needle) == true }
            clientMatches && emergencyMatches && inPeriod(dateText, appointmentId, period) && searchMatches
        }
        val incidents = ReferenceRepository.items(history, "incidents").filter { incident ->
            val dateText = ReferenceRepository.text(incident, "occurred_at")
            val appointmentId = incident.optLong("appointment_id")
            val clientMatches = selectedClient == null || incident.optLong("client_id") == selectedClient
            val searchMatches = needle.isBlank() || listOf(
                ReferenceRepository.text(incident, "client"),
                ReferenceRepository.text(incident, "description"),
                ReferenceRepository.text(incident, "incident_type")
            ).any { it?.lowercase(Locale.getDefault())?.contains(needle) == true }
            // Incidents must pass the client, period and search filters, with the search covering
            // client, description and incident type.
            clientMatches && inPeriod(dateText, appointmentId, period) && searchMatches
        }

        // Singular wording when exactly one note matches, otherwise plural, including "0 notes".
        parent.addView(sectionTitle(
            "Showing ${notes.size} ${if (notes.size == 1) "note" else "notes"}"
        ))
        if (notes.isEmpty()) {
            emptyState("No notes found", "Try adjusting the filters or add notes during a visit.", parent)
        } else {
            notes.forEach { parent.addView(noteCard(it)) }
        }
        parent.addView(sectionTitle("Emergency / Incident Reports (${incidents.size})"))
        if (incidents.isEmpty()) {
            emptyState("No incident reports", "No incident reports match these filters.", parent)
        } else {
            incidents.forEach { parent.addView(incidentCard(it)) }
        }
    }

    private fun noteCard(note: JSONObject): LinearLayout {
        // A non-positive appointment id becomes null before being passed to the formatting
        // helpers.
        val appointmentId = note.optLong("appointment_id").takeIf { it > 0 }
        return card(R.drawable.bg_note_entry).apply {
            addView(horizontal(Gravity.TOP).apply {
                addView(vertical().apply {
                    addView(text(ReferenceRepository.text(note, "client") ?: "Client", 17f, R.color.cc_green, true))
                    addView(text(
                        "Visit: ${formatDate(ReferenceRepository.text(note, "scheduled_date"))} " +
                            "at ${formatTime(ReferenceRepository.text(note, "scheduled_start_time"), appointmentId)}",
                        13f,
                        R.color.cc_secondary
                    ))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The note's creation date sits right-aligned beside the client and visit block,
                // which takes the remaining width through weight 1.
                addView(text(
                    formatTimestamp(ReferenceRepository.text(note, "created_at"), "MMM d, yyyy", appointmentId),
                    12f,
                    R.color.cc_secondary
                ).apply { gravity = Gravity.END })
            })
            addView(divider(true))
            // This amber line appears only when the note carries the added_after_clock_out flag.
            if (note.optBoolean("added_after_clock_out")) {
                addView(text("Added after clock-out", 12f, R.color.cc_amber_dark, true))
            }
            addView(text(ReferenceRepository.text(note, "note_text") ?: "No note text", 15f, R.color.cc_body))
            ReferenceRepository.text(note, "author_name")?.let {
                addView(text("By: $it", 12f, R.color.cc_secondary).apply {
                    setPadding(0, dp(8), 0, 0)
                })
            }
            // Opens VisitHistoryActivity with the note's id as history_note_id; a missing id is
            // sent as 0.
            addView(button("View Full Visit", R.color.cc_info) {
                startActivity(
                    Intent(this@NotesHistoryActivity, VisitHistoryActivity::class.java)
                        .putExtra("history_note_id", note.optLong("id"))
                )
            })
        }
    }

    private fun incidentCard(incident: JSONObject): LinearLayout {
        val appointmentId = incident.optLong("appointment_id").takeIf { it > 0 }
        return card(R.drawable.bg_incident_entry).apply {
            addView(horizontal(Gravity.TOP).apply {
                addView(vertical().apply {
                    addView(text(ReferenceRepository.text(incident, "client") ?: "Client", 17f, R.color.cc_red, true))
                    addView(text(
                        ReferenceRepository.text(incident, "incident_type")?.humanize() ?: "Incident",
                        14f,
                        R.color.cc_body,
                        true
                    ))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The same severity string, or "reported" when absent, is passed as both badge
                // arguments.
                addView(badge(
                    ReferenceRepository.text(incident, "severity") ?: "reported",
                    ReferenceRepository.text(incident, "severity") ?: "reported"
                ))
            })
            addView(text(
                formatTimestamp(ReferenceRepository.text(incident, "occurred_at"), "MMM d, yyyy", appointmentId),
                12f,
                R.color.cc_secondary
            ).apply { setPadding(0, dp(7), 0, 0) })
            addView(divider(true))
            addView(text(ReferenceRepository.text(incident, "description") ?: "No description recorded", 15f, R.color.cc_body))
        }
    }

    // selection is the index into the "Time Period" choices
    private fun inPeriod(raw: String?, appointmentId: Long, selection: Int): Boolean {
        if (selection == 0) return true
        // With a period chosen, a record whose timestamp cannot be turned into a date is excluded;
        // All Time skips this check.
        val date = app.schedule.utcDate(raw, appointmentId.takeIf { it > 0 }) ?: return false
        // Today is taken in the appointment's display zone rather than the device zone, so the
        // window lines up with how the date is shown.
        val today = LocalDate.now(
            app.schedule.displayZoneForAppointment(appointmentId.takeIf { it > 0 }).zoneId
        )
        return when (selection) {
            1 -> date == today
            // A seven-day window including today: if today is day 10, days 4 through 10 match, and
            // future dates do not.
            2 -> !date.isBefore(today.minusDays(6)) && !date.isAfter(today)
            // The whole current calendar month matches, including days later in the month than
            // today.
            3 -> date.year == today.year && date.month == today.month
            4 -> {
                // minusMonths(1) crosses year boundaries, so in January the previous month is
                // December of the prior year.
                val previous = today.minusMonths(1)
                date.year == previous.year && date.month == previous.month
            }
            else -> true
        }
    }
}
