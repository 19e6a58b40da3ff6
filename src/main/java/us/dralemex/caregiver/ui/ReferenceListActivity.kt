/*
 * Shows a searchable, read-only list of cached reference records of one kind: medications,
 * assessments or care plans, chosen by an intent extra. onCreate picks a Config and uses it to set
 * up the header, search hint and empty state. Each resume and each reference-cache change reloads
 * the records off the main thread into allItems. filter then rebuilds the cards for the current
 * search text. One card builder per type turns each JSON record into the texts a card shows, and
 * search matches against those same texts. Callers open the screen through intent(context, type).
 */
package us.dralemex.caregiver.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.annotation.DrawableRes
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CacheChanges
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.databinding.ActivityReferenceListBinding
import us.dralemex.caregiver.databinding.ItemReferenceCardBinding
import us.dralemex.caregiver.location.LocationActivity

/** Read-only cached reference data for medications, assessments and care plans. */
class ReferenceListActivity : LocationActivity() {
    /**
     * Holds the labels, icon and loader for one record type; load is given the App and is run on
     * the IO dispatcher by refreshDownloaded.
     */
    private data class Config(
        val type: String,
        val title: String,
        val subtitle: String,
        val searchHint: String,
        val emptyTitle: String,
        val emptyMessage: String,
        val itemPlural: String,
        @param:DrawableRes val icon: Int,
        val load: (App) -> List<JSONObject>
    ) {
        companion object {
            /**
             * Any value other than the medications or assessments constants, including null or an
             * unknown string, gives the care plans config, so type always holds one of the three
             * known constants.
             */
            fun forType(type: String?): Config = when (type) {
                TYPE_MEDICATIONS -> Config(
                    TYPE_MEDICATIONS, "Medications", "Your clients' medications",
                    "Search medications...", "No Medications Found",
                    "Medications for your assigned clients will appear here.", "Medications",
                    R.drawable.ic_medication_24
                ) { it.reference.medications(it.auth.caregiverId()) }
                TYPE_ASSESSMENTS -> Config(
                    TYPE_ASSESSMENTS, "Assessments", "Your clients' assessments",
                    "Search assessments...", "No Assessments Found",
                    "Assessments for your assigned clients will appear here.", "Assessments",
                    R.drawable.ic_assessment_24
                ) { it.reference.assessments(it.auth.caregiverId()) }
                else -> Config(
                    TYPE_CARE_PLANS, "Care Plans", "Your clients' care plans",
                    "Search care plans...", "No Care Plans Found",
                    "Care plans for your assigned clients will appear here.", "Care Plans",
                    R.drawable.ic_care_plan_24
                ) { it.reference.carePlans(it.auth.caregiverId()) }
            }
        }
    }

    /**
     * The five texts of one card; a blank detail or badge hides that view in card.
     */
    private data class CardContent(
        val title: String,
        val accent: String,
        val meta: String,
        val detail: String,
        val badge: String
    )

    private lateinit var ui: ActivityReferenceListBinding
    private val app by lazy { application as App }
    private lateinit var config: Config
    /**
     * The full result of the last load, kept so that typing can refilter in memory without reading
     * the cache again; it stays empty until the first load finishes.
     */
    private var allItems: List<JSONObject> = emptyList()
    /**
     * The load in progress, kept so a newer refresh can cancel it and an older, slower read cannot
     * overwrite newer results.
     */
    private var cacheRead: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityReferenceListBinding.inflate(layoutInflater)
        setContentView(ui.root)
        // Any change to the cached reference data reloads the list while this screen observes it.
        observeCache(CacheChanges.reference) { refreshDownloaded() }
        // config must be set before refreshDownloaded or content run, because both read it.
        config = Config.forType(intent.getStringExtra(EXTRA_TYPE))
        bindCareConnectHeader(
            ui.referenceHeader,
            app,
            title = config.title,
            subtitle = config.subtitle,
            titleIcon = config.icon
        )
        ui.referenceHeader.root.setBackgroundResource(R.drawable.bg_header_purple)
        ui.referenceHeader.headerBack.isVisible = true
        ui.referenceHeader.headerBack.setOnClickListener { finish() }
        ui.referenceSearch.hint = config.searchHint
        ui.referenceEmptyIcon.setImageResource(config.icon)
        ui.referenceEmptyTitle.text = config.emptyTitle
        ui.referenceEmptyMessage.text = config.emptyMessage
        bindMainNavigation(ui.referenceBottomNav, null)
        ui.referenceSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each edit refilters the records already loaded; the cache is not read again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = filter(s)
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up records that were cached while the screen was in the
        // background.
        refreshDownloaded()
    }

    private fun refreshDownloaded() {
        cacheRead?.cancel()
        cacheRead = lifecycleScope.launch {
            // The read runs on IO, and the assignment happens back on the launching coroutine's
            // dispatcher, so allItems and the views are touched from the same context as filter.
            allItems = withContext(Dispatchers.IO) {
                // Any failure while reading the cache shows an empty list.
                runCatching { config.load(app) }.getOrDefault(emptyList())
            }
            // The current query is applied again so a reload keeps the user's search in place.
            filter(ui.referenceSearch.text)
        }
    }

    private fun filter(query: CharSequence?) {
        // A null query becomes "", and text is trimmed and lowercased so that "  Aspirin " matches
        // "aspirin".
        val q = query?.toString()?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        val shown = if (q.isBlank()) allItems
        else allItems.filter { item ->
            // Only the texts the card shows are searched, not the raw JSON with its key names.
            content(item).run { listOf(title, accent, meta, detail, badge) }.any { it.lowercase(Locale.getDefault()).contains(q) }
        }
        // All cards are discarded and inflated again on every call, so the cost grows with the
        // number of records shown.
        ui.referenceList.removeAllViews()
        shown.forEach { ui.referenceList.addView(card(it).root) }
        ui.referenceList.isVisible = shown.isNotEmpty()
        ui.referenceEmpty.isVisible = shown.isEmpty()
        // If records exist but none match, the message becomes, for example, "No cached
        // medications match your search."; with no records at all, the configured empty message is
        // restored.
        ui.referenceEmptyMessage.text = if (allItems.isNotEmpty() && shown.isEmpty()) {
            "No cached ${config.itemPlural.lowercase(Locale.ROOT)} match your search."
        } else {
            config.emptyMessage
        }
    }

    private fun card(item: JSONObject): ItemReferenceCardBinding {
        // The parent is passed for layout parameters but not attached here; filter adds the view
        // itself.
        val row = ItemReferenceCardBinding.inflate(layoutInflater, ui.referenceList, false)
        val content = content(item)
        row.referenceTitle.text = content.title
        row.referenceAccent.text = content.accent
        row.referenceMeta.text = content.meta
        row.referenceDetail.text = content.detail
        row.referenceDetail.isVisible = content.detail.isNotBlank()
        row.referenceBadge.text = content.badge
        row.referenceBadge.isVisible = content.badge.isNotBlank()
        return row
    }

    /**
     * The same else fallback as Config.forType sends any other type to care plans.
     */
    private fun content(item: JSONObject): CardContent = when (config.type) {
        TYPE_MEDICATIONS -> medicationContent(item)
        TYPE_ASSESSMENTS -> assessmentContent(item)
        else -> carePlanContent(item)
    }

    /**
     * For care plans the client is the card title and the plan title is the accent; description is
     * preferred over special_instructions for the detail.
     */
    private fun carePlanContent(item: JSONObject): CardContent {
        val client = ReferenceRepository.text(item, "client_name") ?: "Client"
        val title = ReferenceRepository.text(item, "title") ?: "Care Plan"
        val dates = dateRange(
            ReferenceRepository.text(item, "start_date"),
            ReferenceRepository.text(item, "end_date")
        )
        val goals = ReferenceRepository.text(item, "description")
            ?: ReferenceRepository.text(item, "special_instructions")
            ?: ""
        return CardContent(
            client, title, dates, goals, ReferenceRepository.text(item, "status")?.humanize() ?: ""
        )
    }

    private fun medicationContent(item: JSONObject): CardContent {
        // Only the fields that are present are joined: dosage "5 mg", frequency "daily" and no
        // route give "5 mg  •  daily".
        val schedule = listOfNotNull(
            ReferenceRepository.text(item, "dosage"),
            ReferenceRepository.text(item, "frequency"),
            ReferenceRepository.text(item, "route")
        ).joinToString("  •  ")
        return CardContent(
            ReferenceRepository.text(item, "medication_name") ?: "Medication",
            ReferenceRepository.text(item, "client_name") ?: "Client",
            schedule.ifBlank { "Medication schedule not recorded" },
            ReferenceRepository.text(item, "instructions")
                ?: ReferenceRepository.text(item, "prn_reason") ?: "",
            if (item.optBoolean("is_prn")) "PRN"
            else ReferenceRepository.text(item, "status")?.humanize() ?: ""
        )
    }

    private fun assessmentContent(item: JSONObject): CardContent {
        // A score is listed only when its key exists and is not JSON null; adl_score 4 and
        // pain_level 2 give "ADL: 4  •  Pain: 2".
        val scores = listOf(
            if (item.has("adl_score") && !item.isNull("adl_score")) "ADL: ${item.optInt("adl_score")}" else null,
            if (item.has("fall_risk_score") && !item.isNull("fall_risk_score")) "Fall risk: ${item.optInt("fall_risk_score")}" else null,
            if (item.has("pain_level") && !item.isNull("pain_level")) "Pain: ${item.optInt("pain_level")}" else null
        ).filterNotNull().joinToString("  •  ")
        return CardContent(
            ReferenceRepository.text(item, "client_name") ?: "Client",
            ReferenceRepository.text(item, "assessment_type")?.humanize() ?: "Assessment",
            listOfNotNull(
                formatDate(ReferenceRepository.text(item, "assessment_date")),
                scores.ifBlank { null }
            ).joinToString("  •  "),
            ReferenceRepository.text(item, "assessment_notes")
                ?: ReferenceRepository.text(item, "recommendations") ?: "",
            ReferenceRepository.text(item, "assessment_number")?.let { "#$it" }
                ?: ReferenceRepository.text(item, "fall_risk")?.humanize() ?: ""
        )
    }

    /**
     * With both dates the result is "<start> to <end>"; with only an end it is "to <end>"; with
     * neither it is "Dates not recorded".
     */
    private fun dateRange(start: String?, end: String?): String {
        val value = listOf(
            formatDate(start),
            formatDate(end)?.let { "to $it" }
        ).filterNotNull().joinToString(" ")
        return value.ifBlank { "Dates not recorded" }
    }

    private fun formatDate(raw: String?): String? = app.schedule.formatDate(raw)

    /**
     * Splits on underscores and spaces, drops empty parts and uppercases the first letter of each
     * word, so "in_progress" becomes "In Progress"; the rest of each word is kept as is.
     */
    private fun String.humanize(): String = split('_', ' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { it.replaceFirstChar { char -> char.titlecase(Locale.getDefault()) } }

    companion object {
        const val TYPE_MEDICATIONS = "medications"
        const val TYPE_ASSESSMENTS = "assessments"
        const val TYPE_CARE_PLANS = "care_plans"
        private const val EXTRA_TYPE = "reference_type"

        /**
         * The type given here becomes the extra that onCreate reads to choose the config.
         */
        fun intent(context: Context, type: String) =
            Intent(context, ReferenceListActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}
