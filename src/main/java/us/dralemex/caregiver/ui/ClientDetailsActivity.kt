/*
 * Shows one client's record from the local reference cache as a vertical stack of cards. onCreate
 * builds the layout and header and subscribes to cache changes. Both onResume and each cache
 * change call refreshDownloaded, which reads the record off the main thread and then either shows
 * the empty state or rebuilds every section. Each section builder appends a card through section()
 * and fills it with info rows, accent entries or an empty message. Date, time and timestamp text
 * comes from app.schedule.
 */
package us.dralemex.caregiver.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.time.LocalDate
import java.time.Period
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CacheChanges
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.databinding.ActivityClientDetailsBinding
import us.dralemex.caregiver.databinding.ItemAccentEntryBinding
import us.dralemex.caregiver.databinding.ItemDetailSectionBinding
import us.dralemex.caregiver.databinding.ItemInfoRowBinding
import us.dralemex.caregiver.location.LocationActivity

/**
 * Client information available locally for offline access.
 */
class ClientDetailsActivity : LocationActivity() {
    companion object {
        const val EXTRA_CLIENT_ID = "client_id"
    }

    private lateinit var ui: ActivityClientDetailsBinding
    private val app by lazy { application as App }
    /**
     * Read lazily, after the intent is available; when the extra is missing this is -1L, and that
     * value is passed unchanged to the cache lookup.
     */
    private val clientId by lazy { intent.getLongExtra(EXTRA_CLIENT_ID, -1L) }
    /**
     * The read currently in flight, kept so that a newer refresh can cancel it before an older,
     * slower read renders over newer data.
     */
    private var cacheRead: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityClientDetailsBinding.inflate(layoutInflater)
        setContentView(ui.root)
        // Registered only after ui is assigned, because the callback renders into the binding.
        observeCache(CacheChanges.reference) { refreshDownloaded() }

        bindCareConnectHeader(
            ui.detailsHeader,
            app,
            "Client Details",
            "Saved on this phone for offline access",
            R.drawable.ic_person_24
        )
        ui.detailsHeader.root.setBackgroundResource(R.drawable.bg_header_purple)
        ui.detailsHeader.headerBack.visibility = View.VISIBLE
        ui.detailsHeader.headerBack.setOnClickListener { finish() }
        bindMainNavigation(ui.detailsBottomNav, null)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up cache changes made while another screen was in front.
        refreshDownloaded()
    }

    private fun refreshDownloaded() {
        // Cancelling the previous job means its withContext resumes cancelled, so its render or
        // showEmpty step never runs.
        cacheRead?.cancel()
        cacheRead = lifecycleScope.launch {
            val details = withContext(Dispatchers.IO) {
                // Any exception from the lookup or from caregiverId() becomes null, so a failed
                // read shows the empty state instead of crashing.
                runCatching {
                    app.reference.client(clientId, app.auth.caregiverId())
                }.getOrNull()
            }
            // This runs back on lifecycleScope's main dispatcher, so touching views here is
            // allowed.
            if (details == null) showEmpty() else render(details)
        }
    }

    private fun showEmpty() {
        ui.detailsHeader.headerSubtitle.text = "Not available in the current offline cache"
        ui.detailsEmpty.visibility = View.VISIBLE
        ui.detailsSections.visibility = View.GONE
    }

    private fun render(client: org.json.JSONObject) {
        ui.detailsHeader.headerSubtitle.text =
            ReferenceRepository.text(client, "name") ?: "Client"
        ui.detailsEmpty.visibility = View.GONE
        ui.detailsSections.visibility = View.VISIBLE
        // render can run many times per screen, and without clearing first each refresh would
        // append a second copy of every section.
        ui.detailsSections.removeAllViews()

        // Each builder appends to the same container, so the order of these calls is the order of
        // the cards on screen.
        personalSection(client)
        appointmentSection(ReferenceRepository.items(client, "upcoming_appointments"))
        notesSection(
            ReferenceRepository.items(client, "notes"),
            ReferenceRepository.items(client, "incidents")
        )
        documentsSection(ReferenceRepository.items(client, "documents"))
    }

    private fun personalSection(client: org.json.JSONObject) {
        val section = section("Personal Information", R.drawable.ic_person_24)
        addInfo(section, "Name", ReferenceRepository.text(client, "name"))
        addInfo(section, "Preferred Name", ReferenceRepository.text(client, "preferred_name"))
        addInfo(
            section,
            "Date of Birth",
            dateWithAge(ReferenceRepository.text(client, "date_of_birth"))
        )
        addInfo(section, "Phone", ReferenceRepository.text(client, "phone"))
        addInfo(section, "Email", ReferenceRepository.text(client, "email"))
        // For example, address "12 Oak St", no city, state "CA" and zip "90210" give "12 Oak St,
        // CA 90210". distinct() drops an exact repeat, such as a city equal to the address. With
        // no parts at all, the result is null and the row reads "Not provided".
        addInfo(
            section,
            "Address",
            listOfNotNull(
                ReferenceRepository.text(client, "address"),
                ReferenceRepository.text(client, "city"),
                listOfNotNull(
                    ReferenceRepository.text(client, "state"),
                    ReferenceRepository.text(client, "zip_code")
                ).joinToString(" ").ifBlank { null }
            ).distinct().joinToString(", ").ifBlank { null }
        )
        addInfo(
            section,
            "Preferred Language",
            ReferenceRepository.text(client, "preferred_language")
        )
        // For example, name "Ann", relationship "sister" and no phone give "Ann  (sister)". When
        // all three are missing, the blank join becomes null below.
        val emergency = listOfNotNull(
            ReferenceRepository.text(client, "emergency_contact_name"),
            ReferenceRepository.text(client, "emergency_contact_relationship")
                ?.let { "($it)" },
            ReferenceRepository.text(client, "emergency_contact_phone")
        ).joinToString("  ")
        addInfo(section, "Emergency Contact", emergency.ifBlank { null })
    }

    private fun appointmentSection(appointments: List<org.json.JSONObject>) {
        val section = section("Upcoming Appointments", R.drawable.ic_calendar_24)
        if (appointments.isEmpty()) {
            addEmpty(section, "No upcoming appointments are saved for this client.")
            return
        }
        appointments.forEach { row ->
            val appointmentId = row.optLong("id").takeIf { it > 0 }
            addAccent(
                section,
                title = formatDate(ReferenceRepository.text(row, "scheduled_date"))
                    ?: "Scheduled visit",
                meta = listOfNotNull(
                    formatTime(ReferenceRepository.text(row, "scheduled_start_time"), appointmentId),
                    formatTime(ReferenceRepository.text(row, "scheduled_end_time"), appointmentId)
                ).joinToString(" – "),
                detail = ReferenceRepository.text(row, "service_name") ?: "Scheduled care visit",
                background = R.drawable.bg_accent_purple
            )
        }
    }

    private fun notesSection(
        notes: List<org.json.JSONObject>,
        incidents: List<org.json.JSONObject>
    ) {
        val section = section("Client Notes", R.drawable.ic_notes_24)
        if (notes.isEmpty() && incidents.isEmpty()) {
            addEmpty(section, "No recent notes found for your visits with this client.")
            return
        }
        notes.forEach { row ->
            addAccent(
                section,
                title = ReferenceRepository.text(row, "author_name") ?: "Visit Note",
                meta = formatTimestamp(ReferenceRepository.text(row, "created_at")),
                detail = ReferenceRepository.text(row, "note_text") ?: "",
                background = R.drawable.bg_accent_green,
                badge = if (row.optBoolean("is_emergency")) "Emergency" else null
            )
        }
        // Incidents are listed after all notes, so the two lists are not merged by time.
        incidents.forEach { row ->
            addAccent(
                section,
                title = ReferenceRepository.text(row, "incident_type")
                    ?.let(::humanize) ?: "Incident",
                meta = listOfNotNull(
                    formatTimestamp(ReferenceRepository.text(row, "occurred_at")),
                    ReferenceRepository.text(row, "reporter_name")
                ).joinToString("  •  "),
                detail = ReferenceRepository.text(row, "description") ?: "",
                background = R.drawable.bg_accent_red,
                badge = ReferenceRepository.text(row, "severity")?.let(::humanize)
            )
        }
    }

    private fun documentsSection(documents: List<org.json.JSONObject>) {
        val section = section("Documents", R.drawable.ic_documents_24)
        if (documents.isEmpty()) {
            addEmpty(section, "No documents available for this client.")
            return
        }
        documents.forEach { row ->
            addAccent(
                section,
                title = ReferenceRepository.text(row, "title")
                    ?: ReferenceRepository.text(row, "file_name") ?: "Document",
                meta = listOfNotNull(
                    ReferenceRepository.text(row, "category_name"),
                    formatTimestamp(ReferenceRepository.text(row, "uploaded_at"))
                ).joinToString("  •  "),
                detail = ReferenceRepository.text(row, "file_name") ?: "",
                background = R.drawable.bg_accent_purple
            )
        }
    }

    /**
     * The card is inflated without attaching so it takes the container's layout params, then it is
     * appended explicitly as the last child.
     */
    private fun section(title: String, icon: Int): ItemDetailSectionBinding {
        val section = ItemDetailSectionBinding.inflate(
            layoutInflater, ui.detailsSections, false
        )
        section.sectionTitle.text = title
        section.sectionIcon.setImageResource(icon)
        ui.detailsSections.addView(section.root)
        return section
    }

    private fun addInfo(
        section: ItemDetailSectionBinding,
        label: String,
        value: String?
    ) {
        val row = ItemInfoRowBinding.inflate(
            layoutInflater, section.sectionRows, false
        )
        row.infoLabel.text = label
        // A null value shows "Not provided". The check below also greys out a blank but non-null
        // value, which is displayed as is.
        row.infoValue.text = value ?: "Not provided"
        if (value.isNullOrBlank()) {
            row.infoValue.setTextColor(ContextCompat.getColor(this, R.color.cc_secondary))
        }
        section.sectionRows.addView(row.root)
    }

    private fun addAccent(
        section: ItemDetailSectionBinding,
        title: String,
        meta: String,
        detail: String,
        background: Int,
        badge: String? = null
    ) {
        val entry = ItemAccentEntryBinding.inflate(
            layoutInflater, section.sectionRows, false
        )
        entry.root.setBackgroundResource(background)
        entry.entryTitle.text = title
        entry.entryMeta.text = meta
        // Hiding empty lines keeps a card with no meta or detail from showing blank gaps.
        entry.entryMeta.visibility = if (meta.isBlank()) View.GONE else View.VISIBLE
        entry.entryDetail.text = detail
        entry.entryDetail.visibility = if (detail.isBlank()) View.GONE else View.VISIBLE
        entry.entryBadge.text = badge
        entry.entryBadge.visibility = if (badge.isNullOrBlank()) View.GONE else View.VISIBLE
        section.sectionRows.addView(entry.root)
    }

    private fun addEmpty(section: ItemDetailSectionBinding, message: String) {
        // A plain TextView styled in code stands in for rows when a list is empty.
        section.sectionRows.addView(TextView(this).apply {
            text = message
            setTextColor(ContextCompat.getColor(this@ClientDetailsActivity, R.color.cc_secondary))
            textSize = 14f
            setPadding(0, dp(6), 0, dp(8))
        })
    }

    private fun dateWithAge(raw: String?): String? {
        // Returns null when the raw value is null or blank, or when the schedule formatter returns
        // null. In that case no age is worked out.
        val formatted = formatDate(raw) ?: return null
        // LocalDate.parse expects ISO yyyy-MM-dd, and any parse failure leaves the age null so the
        // formatted date shows alone. Period counts only whole years, so a birthday not yet
        // reached this year gives one year less. A future date gives a negative value, which
        // takeIf drops.
        val age = runCatching {
            Period.between(
                LocalDate.parse(raw),
                LocalDate.now(app.schedule.displayZone().zoneId)
            ).years.takeIf { it >= 0 }
        }.getOrNull()
        return if (age == null) formatted else "$formatted  ($age years)"
    }

    private fun formatDate(raw: String?) =
        raw?.takeIf { it.isNotBlank() }?.let {
            app.schedule.formatDate(it, "EEEE, MMMM d, yyyy")
        }

    private fun formatTime(raw: String?, appointmentId: Long? = null) =
        app.schedule.formatScheduledTimeForAppointment(raw, appointmentId)

    private fun formatTimestamp(raw: String?) =
        raw?.takeIf { it.isNotBlank() }?.let { app.schedule.formatUtcTimestamp(it) ?: it }
            .orEmpty()

    /**
     * Splits on underscores and spaces, drops empty pieces, and capitalises only the first letter
     * of each word, so "HIGH_risk" becomes "HIGH Risk".
     */
    private fun humanize(raw: String) = raw.split('_', ' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }

    /**
     * toInt truncates, so at a density of 2.75, dp(6) is 16.5 and becomes 16 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
