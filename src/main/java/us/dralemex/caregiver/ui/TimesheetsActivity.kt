/*
 * Builds the offline payroll screen from one cached timesheets JSON object: a next-payday card, a
 * 30-day summary card and one card per day, all added to ui.dataContent in that order. On each
 * resume, refreshDownloaded passes renderCached two things: a loader that reads this caregiver's
 * timesheets from app.reference, and renderTimesheets as the renderer. Missing nested objects are
 * replaced with empty JSONObjects, so every card still draws with default values.
 */
package us.dralemex.caregiver.ui

import android.view.Gravity

import org.json.JSONObject

import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

/**
 * Offline payroll summary with next payday, 30-day pay totals, and daily
 * breakdown rows.
 */
class TimesheetsActivity : OfflineDataActivity() {
    /**
     * Title, icons, nav item and accent colour supplied to OfflineDataActivity through the
     * overridden screen property.
     */
    override val screen = OfflineScreenConfig(
        title = "My Timesheets",
        subtitle = "Last 30 Days",
        icon = R.drawable.ic_time_24,
        header = R.drawable.bg_header_purple,
        activeNav = MainNav.TIMESHEETS,
        accent = R.color.cc_purple,
    )

    override fun onResume() {
        super.onResume()
        // The direct call renders what is cached right away, and the callback passed to
        // observeDownloadedOnce runs the same refresh again.
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() = renderCached(
        loader = { app.reference.timesheets(app.auth.caregiverId()) },
        render = ::renderTimesheets,
    )

    private fun renderTimesheets(data: JSONObject) {
        val nextPayday = data.optJSONObject("next_payday") ?: JSONObject()
        // An absent key and an explicit JSON null both become null here. optInt would turn either
        // one into 0, which would wrongly read as "Today!".
        val daysFromNow = if (nextPayday.has("days_from_now") && !nextPayday.isNull("days_from_now")) {
            nextPayday.optInt("days_from_now")
        } else {
            null
        }

        ui.dataContent.addView(card(R.drawable.bg_green_gradient_card, padding = 20).apply {
            gravity = Gravity.CENTER
            addView(text("Next Payday", 15f, R.color.cc_white, bold = true, gravityValue = Gravity.CENTER))
            addView(text(formatDate(ReferenceRepository.text(nextPayday, "date"), "EEEE, MMMM d, yyyy"), 25f, R.color.cc_white, bold = true, gravityValue = Gravity.CENTER).apply {
                setPadding(0, dp(7), 0, dp(5))
            })
            // Example: 0 gives "Today!", 1 gives "Tomorrow", and 5 gives "5 days from now".
            val countdown = when (daysFromNow) {
                0 -> "Today!"
                1 -> "Tomorrow"
                null -> "Payday schedule unavailable"
                else -> "$daysFromNow days from now"
            }
            addView(text(countdown, 14f, R.color.cc_white, gravityValue = Gravity.CENTER))
        })

        // A missing summary becomes an empty object, so optInt lookups such as days_worked show 0.
        val summary = data.optJSONObject("summary") ?: JSONObject()
        ui.dataContent.addView(card().apply {
            addView(text("30-Day Summary", 17f, R.color.cc_body, bold = true))
            addView(labelValue("Total Hours Worked", "${number(summary.decimal("total_hours"), 2)} hours"))
            addView(labelValue("Estimated Pay", money(summary.decimal("estimated_pay"))))
            addView(labelValue("Days Worked", "${summary.optInt("days_worked")} days"))
            addView(labelValue("Base Rate", "${money(summary.decimal("base_rate"))}/hr*"))
            addView(text("* Actual rates may vary by client", 11f, R.color.cc_secondary))
            addView(horizontal().apply {
                setPadding(0, dp(12), 0, 0)
                addView(text("Status", 14f, R.color.cc_secondary).weight())
                // The badge label falls back to "No timesheets". Its style is "approved" only when
                // approved_count is above zero and "pending" otherwise, whatever the label says.
                addView(badge(ReferenceRepository.text(summary, "approval_status") ?: "No timesheets", if (summary.optInt("approved_count") > 0) "approved" else "pending"))
            })
        })

        ui.dataContent.addView(sectionTitle("Daily Breakdown"))
        val days = ReferenceRepository.items(data, "days")
        // With no day entries, the section title stays and an empty state follows it. The return
        // skips the per-day loop.
        if (days.isEmpty()) {
            emptyState("No timesheet data", "No timesheet data is saved for the last 30 days.")
            return
        }
        days.forEach { day ->
            ui.dataContent.addView(card().apply {
                addView(text(formatDate(ReferenceRepository.text(day, "date"), "EEEE, MMM d, yyyy"), 16f, R.color.cc_purple, bold = true))
                addView(statRow(
                    listOf(
                        day.optInt("sessions").toString() to "Sessions",
                        "${number(day.decimal("hours"), 2)}h" to "Hours",
                        money(day.decimal("pay")) to "Pay",
                    ),
                    color = R.color.cc_body,
                ).apply { setPadding(0, dp(14), 0, dp(3)) })
                addView(divider())
                addView(horizontal().apply {
                    // Blank names are dropped and the rest are joined with commas, so ["North",
                    // "", "South"] gives "North, South". A missing array or an all-blank one shows
                    // "Client not recorded".
                    val clients = day.optJSONArray("clients")?.let { array ->
                        (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
                    }.orEmpty().joinToString(", ").ifBlank { "Client not recorded" }
                    addView(text(clients, 14f, R.color.cc_body, bold = true).weight())
                    // The same approval text serves as both the badge label and its style key, and
                    // both default to "approved" when text returns null.
                    addView(badge(ReferenceRepository.text(day, "approval") ?: "approved", ReferenceRepository.text(day, "approval") ?: "approved"))
                })
            })
        }
    }
}
