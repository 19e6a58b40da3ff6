/*
 * Checks how the reference screens treat data stored straight into the app's reference cache: pay
 * for payroll-managed and unpaid accounts, an incomplete payload, a payload for another caregiver,
 * and video meetings that are declined or lack a link. Each test starts from a settled Dashboard,
 * stores a built payload, then opens or watches a screen and reads its texts.
 */
package us.dralemex.caregiver.reference

import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.ClientsActivity
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.MyPayActivity
import us.dralemex.caregiver.ui.PayHistoryActivity
import us.dralemex.caregiver.ui.ProfileActivity
import us.dralemex.caregiver.ui.VideoMeetingsActivity
import us.dralemex.caregiver.ui.YtdSummaryActivity

/** The rules the reference screens rest on, over caches the office could send. */
class ReferenceRulesTest : ScreenRun() {
    /** A reference payload for [caregiverId] with empty lists and the given [sections]. */
    private fun payload(caregiverId: Long, vararg sections: Pair<String, Any>) = JSONObject().put("caregiver_id", caregiverId).apply {
        // The four list sections are always present and empty, since a payload missing one is
        // refused; sections passed in are put afterwards and replace them.
        listOf("clients", "care_plans", "medications", "assessments").forEach { put(it, JSONArray()) }
        sections.forEach { (k, v) -> put(k, v) }
    }

    @Test fun payScreensForPayrollManagedAndUnpaidAccounts() {
        val day = settledDashboard()
        // One period without pay and one paid 92.50 gross; recent periods and history both hold
        // both rows.
        val unpaidRow = JSONObject().put("period_start_date", "2026-03-02").put("period_end_date", "2026-03-08").put("hours", 4).put("has_pay", false).put("status", "processed")
        val paidRow = JSONObject().put("period_start_date", "2026-03-09").put("period_end_date", "2026-03-15").put("hours", 5).put("has_pay", true).put("gross_pay", 92.5).put("status", "paid")
        val pay = JSONObject().put("unpaid_account", false)
            .put("current_period", JSONObject().put("start_date", "2026-03-16").put("end_date", "2026-03-22").put("total_hours", 4).put("has_pay", false))
            .put("rate", JSONObject().put("base_hourly", 18.5))
            .put("ytd", JSONObject().put("hours", 13).put("pay_calculated", 92.5).put("periods_total", 3).put("periods_with_pay", 2))
            .put("recent_periods", JSONArray().put(paidRow).put(unpaidRow)).put("pay_history", JSONArray().put(paidRow).put(unpaidRow))
        // Caregiver 7 is the account whose data the screens show, unlike caregiver 9 in the next
        // test.
        app.reference.store(payload(7, "pay" to pay))
        day.findViewById<View>(R.id.navPay).performClick()
        val myPay = follow<MyPayActivity>(day)
        waitFor("my pay") { screenHas(myPay, "Current Pay Period") }
        // Year-to-date shows 92.50 from 2 of 3 periods, and the unpaid row is counted as one entry
        // without a pay figure.
        for (t in listOf("Your paycheck is issued by the payroll company.", "Pay not calculated", "$92.50 calculated - 2 of 3 entries", "1 entry has no pay figure.")) {
            assertTrue("$t in ${texts(myPay)}", screenHas(myPay, t))
        }
        tap(myPay, "View Full History")
        val history = follow<PayHistoryActivity>(myPay)
        waitFor("pay history") { screenHas(history, "$92.50") }
        assertTrue(screenHas(history, "Pay not calculated") && screenHas(history, "Your paycheck is issued by the payroll company."))

        // The same account flagged unpaid: hours stay, no money figure anywhere.
        app.reference.store(payload(7, "pay" to JSONObject(pay.toString()).put("unpaid_account", true)))
        // The open pay screen follows the new cache without being reopened.
        waitFor("the unpaid notice") { screenHas(myPay, "This account does not receive pay through CareConnect.") }
        // Once unpaid, no text holds a dollar sign and the pay rate section is gone, while hours
        // remain.
        assertFalse(texts(myPay).toString(), texts(myPay).any { "$" in it } || screenHas(myPay, "My Pay Rate"))
        tap(myPay, "View Year-to-Date Summary")
        val ytd = follow<YtdSummaryActivity>(myPay)
        waitFor("the summary") { screenHas(ytd, "Total Hours") }
        assertFalse(texts(ytd).toString(), texts(ytd).any { "$" in it } || screenHas(ytd, "Calculated Pay"))
    }

    @Test fun aRefusedPayloadKeepsTheCacheAndAnotherCaregiversIsNotShown() {
        val day = settledDashboard()
        val incomplete = payload(7).apply { remove("assessments") }
        // Storing a payload without assessments throws, and the earlier cache stays, so the
        // clients still show.
        assertTrue(runCatching { app.reference.store(incomplete) }.isFailure)
        val clients = tile<ClientsActivity>(day, "My Clients")
        waitFor("the clients still cached") { screenHas(clients, "Eleanor Whitfield") }

        // A payload for caregiver 9 is not shown to this user: the clients list reads as empty and
        // the profile as not saved.
        app.reference.store(payload(9, "clients" to JSONArray().put(JSONObject().put("id", 104).put("name", "Walter Kim")),
            "profile" to JSONObject().put("full_name", "Devon Price")))
        waitFor("the empty list") { clients.findViewById<View>(R.id.clientsEmpty).isShown }
        assertFalse(screenHas(clients, "Walter Kim"))
        val profile = tile<ProfileActivity>(day, "My Profile")
        waitFor("the empty profile") { screenHas(profile, "Profile not saved yet") }
        assertFalse(screenHas(profile, "Devon Price"))
    }

    @Test fun videoMeetingsHideDeclinedInvitesAndRefuseMissingLinks() {
        val day = settledDashboard()
        // Meeting ids come from title lengths, which differ for the two meetings; JSONObject.NULL
        // keeps join_url present but null.
        fun meeting(title: String, status: String, url: String?) = JSONObject().put("id", title.length).put("title", title)
            .put("invite_status", status).put("scheduled_start", "2026-03-20T18:00:00Z").put("join_url", url ?: JSONObject.NULL)
        app.reference.store(payload(7, "video_meetings" to JSONArray().put(meeting("Declined review", "declined", "https://x.example/r"))
            .put(meeting("Link pending", "accepted", null))))
        val meetings = tile<VideoMeetingsActivity>(day, "Video Meetings")
        waitFor("meetings") { screenHas(meetings, "Link pending") }
        // Declined invites are left out of the list.
        assertFalse(screenHas(meetings, "Declined review"))
        tap(meetings, "Join")
        // With no link, Join starts nothing and shows a toast instead.
        assertNull(shadowOf(meetings).nextStartedActivity)
        assertEquals("This meeting link is unavailable. Sync again when online.", ShadowToast.getTextOfLatestToast())
    }
}
