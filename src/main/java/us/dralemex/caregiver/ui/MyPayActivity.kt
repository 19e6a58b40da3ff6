/*
 * Builds the My Pay screen from a single cached pay JSON object for the signed-in caregiver,
 * refreshed on resume in the same way as the other offline screens. renderPay first sorts the
 * account into one of three states: unpaid, payroll-managed, or calculated pay. It then appends
 * cards in a fixed order: an optional notice, the current period, the pay rate, year-to-date
 * figures, recent periods and quick links. The unpaid flag hides every money figure and the whole
 * rate card. The period counts from the ytd object decide both the payroll notice and which
 * year-to-date pay text appears.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import java.time.LocalDate
import org.json.JSONObject
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

class MyPayActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "My Pay", "Earnings and pay periods",
        R.drawable.ic_pay_24, R.drawable.bg_header_green, MainNav.PAY, R.color.cc_green
    )

    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() =
        renderCached({ app.reference.pay(app.auth.caregiverId()) }) { renderPay(it) }

    private fun renderPay(data: JSONObject) {
        val unpaid = data.isUnpaidAccount()
        // Missing sub-objects are replaced by empty JSONObjects, so the opt lookups below return
        // defaults such as 0 or false and do not throw.
        val current = data.optJSONObject("current_period") ?: JSONObject()
        val rate = data.optJSONObject("rate") ?: JSONObject()
        val ytd = data.optJSONObject("ytd") ?: JSONObject()
        val history = ReferenceRepository.items(data, "recent_periods")
        val payHistory = ReferenceRepository.items(data, "pay_history")
        val totalPeriods = ytd.optInt("periods_total")
        val periodsWithPay = ytd.optInt("periods_with_pay")
        // Example: periods_total 5 and periods_with_pay 3 give 2; if periods_with_pay is larger
        // than periods_total, the result is clamped to 0.
        val periodsWithoutPay = (totalPeriods - periodsWithPay).coerceAtLeast(0)
        // Current pay counts only if has_pay is present and true and estimated_gross is non-null;
        // either one alone is not enough.
        val hasCurrentPay = current.has("has_pay") && current.optBoolean("has_pay")
            && current.nullableDecimal("estimated_gross") != null
        // Worked hours or entries without a pay figure mean pay is handled by the payroll company.
        val payrollManaged = !unpaid
            && ((!hasCurrentPay && current.decimal("total_hours") > 0)
            || periodsWithoutPay > 0
            || payHistory.any { !it.hasPayFigure() })
        // The unpaid notice takes precedence. For example, no current pay with 6.5 total hours
        // shows the payroll notice only on accounts that are not unpaid.
        if (unpaid) {
            ui.dataContent.addView(payNotice("This account does not receive pay through CareConnect."))
        } else if (payrollManaged) {
            ui.dataContent.addView(payNotice("Your paycheck is issued by the payroll company. Contact the office with pay questions."))
        }

        ui.dataContent.addView(card().apply {
            addView(text("Current Pay Period", 15f, R.color.cc_secondary, bold = true))
            addView(text("${formatDate(ReferenceRepository.text(current, "start_date"), "MMM d")} - ${formatDate(ReferenceRepository.text(current, "end_date"), "MMM d, yyyy")}", 13f, R.color.cc_secondary))
            if (!unpaid) {
                // The amount shows at 38sp, while the placeholder text shows at a smaller 18sp.
                addView(text(
                    if (hasCurrentPay) money(current.decimal("estimated_gross")) else "Pay not calculated",
                    if (hasCurrentPay) 38f else 18f,
                    R.color.cc_green,
                    bold = true
                ).apply { setPadding(0, dp(8), 0, 0) })
                if (hasCurrentPay) addView(text("Estimated Gross Pay", 13f, R.color.cc_secondary))
            }
            // The two-column grid fills its four tiles row by row in call order: hours and
            // approved on the first row, pending and timesheets on the second.
            addView(GridLayout(this@MyPayActivity).apply {
                columnCount = 2
                setPadding(0, dp(12), 0, 0)
                addTile(this, number(current.decimal("total_hours")), "Total Hours")
                addTile(this, number(current.decimal("approved_hours")), "Approved")
                addTile(this, number(current.decimal("pending_hours")), "Pending")
                addTile(this, current.optInt("timesheet_count").toString(), "Timesheets")
            })
        })

        // The whole rate card is skipped for unpaid accounts. The base rate row and the employee
        // number row appear only when those values exist, and the pay type defaults to Hourly.
        if (!unpaid) ui.dataContent.addView(card().apply {
            addView(text("My Pay Rate", 17f, R.color.cc_body, bold = true))
            addView(vertical().apply {
                setPadding(dp(14), dp(12), dp(12), dp(12))
                setBackgroundResource(R.drawable.bg_blue_panel)
                rate.nullableDecimal("base_hourly")?.let {
                    addView(labelValue("Base Hourly Rate", "${money(it)}/hr", R.color.cc_blue))
                }
                addView(labelValue("Pay Type", ReferenceRepository.text(rate, "pay_type")?.humanize() ?: "Hourly"))
                ReferenceRepository.text(rate, "employee_number")?.let { addView(labelValue("Employee #", it)) }
            }.also {
                // Layout params are set after the panel is built so it spans the card's width,
                // with a 12dp gap below the title.
                it.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(12) }
            })
        })

        // The year comes from the year_to_date object, not from ytd. The current year in the
        // display zone is used both when that object is missing and when it has no usable year.
        val year = data.optJSONObject("year_to_date")?.optInt("year", LocalDate.now(app.schedule.displayZone().zoneId).year)
            ?: LocalDate.now(app.schedule.displayZone().zoneId).year
        ui.dataContent.addView(card().apply {
            addView(text("Year-to-Date ($year)", 17f, R.color.cc_body, bold = true))
            addView(statRow(listOf(number(ytd.decimal("hours"), 0) to "Total Hours"), R.color.cc_green).apply {
                setPadding(0, dp(14), 0, 0)
            })
            if (!unpaid) {
                val grossCalculated = ytd.nullableDecimal("pay_calculated")
                // Example: 3 of 5 periods paid with pay_calculated present shows the total, then
                // "3 of 5 entries", then "2 entries have no pay figure". Zero paid periods shows
                // "Pay not calculated" even if a total exists.
                if (periodsWithPay == 0 || grossCalculated == null) {
                    addView(text("Pay not calculated", 16f, R.color.cc_secondary, bold = true, gravityValue = Gravity.CENTER))
                } else if (periodsWithoutPay > 0) {
                    addView(text(
                        "${money(grossCalculated)} calculated - $periodsWithPay of $totalPeriods entries",
                        15f,
                        R.color.cc_green,
                        bold = true,
                        gravityValue = Gravity.CENTER
                    ))
                    // Picks the singular wording only when exactly one entry lacks a pay figure.
                    val line = "$periodsWithoutPay ${if (periodsWithoutPay == 1) "entry has" else "entries have"} no pay figure."
                    addView(text(line, 13f, R.color.cc_secondary, gravityValue = Gravity.CENTER))
                } else {
                    addView(text(money(grossCalculated), 22f, R.color.cc_green, bold = true, gravityValue = Gravity.CENTER))
                }
            }
            addView(button("View Year-to-Date Summary", R.color.cc_green) {
                startActivity(Intent(this@MyPayActivity, YtdSummaryActivity::class.java))
            })
        })

        ui.dataContent.addView(card().apply {
            addView(text("Recent Pay Periods", 17f, R.color.cc_body, bold = true))
            if (history.isEmpty()) {
                addView(text("No processed pay periods are saved yet.", 14f, R.color.cc_secondary).apply {
                    setPadding(0, dp(14), 0, 0)
                })
            } else {
                // Dividers go between rows only, never before the first one. Each row gets the
                // unpaid flag so it can match the account state.
                history.forEachIndexed { index, pay ->
                    if (index > 0) addView(divider())
                    addView(payPeriodRow(pay, unpaid))
                }
            }
            addView(button("View Full History", R.color.cc_green) {
                startActivity(Intent(this@MyPayActivity, PayHistoryActivity::class.java))
            })
        })

        ui.dataContent.addView(card().apply {
            addView(text("Quick Links", 17f, R.color.cc_body, bold = true))
            // This button opens the same PayHistoryActivity as "View Full History" above.
            addView(button("Pay History", R.color.cc_green) {
                startActivity(Intent(this@MyPayActivity, PayHistoryActivity::class.java))
            })
            addView(button("View My Timesheets", R.color.cc_purple) {
                startActivity(Intent(this@MyPayActivity, TimesheetsActivity::class.java))
            })
        })
    }

}
