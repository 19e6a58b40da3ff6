/*
 * Exercises the screens that show office data: notes history with its filters, completed visits,
 * messages, video meetings, email, profile, timesheets and pay. Each test signs in or starts from
 * a settled Dashboard, opens a screen through its tile or the bottom bar, waits for expected text
 * and checks what reached the server through its events and emails lists. Late notes share one
 * path, from a note in history to its visit and the add-note dialog, and the server is stopped
 * where a test checks offline behaviour.
 */
package us.dralemex.caregiver.reference

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.CompletedVisitsActivity
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.EmailActivity
import us.dralemex.caregiver.ui.MessagesActivity
import us.dralemex.caregiver.ui.MyPayActivity
import us.dralemex.caregiver.ui.NotesHistoryActivity
import us.dralemex.caregiver.ui.PayHistoryActivity
import us.dralemex.caregiver.ui.ProfileActivity
import us.dralemex.caregiver.ui.TimesheetsActivity
import us.dralemex.caregiver.ui.VideoMeetingsActivity
import us.dralemex.caregiver.ui.VisitHistoryActivity
import us.dralemex.caregiver.ui.YtdSummaryActivity

/** Jobs 4-7: notes history and completed visits, office messages and meetings, email, profile and pay. */
class OfficeScreensTest : ScreenRun() {
    /**
     * Text of the note used to find its row and its visit; it is matched exactly.
     */
    private val ellieNote = "Ellie had a good morning, ate all of breakfast, BP 128/80."

    @Test fun notesHistoryFiltersThenALateNoteReachesTheOffice() {
        val day = signIn<DayActivity>()
        val notes = tile<NotesHistoryActivity>(day, "Visit Notes")
        waitFor("the notes") { screenHas(notes, "Showing 2 notes") }
        assertTrue(screenHas(notes, "Emergency / Incident Reports (1)") && screenHas(notes, ellieNote))
        // The notes screen has one search box and three dropdowns, and the destructuring relies on
        // their order being client, type, period.
        val search = views(notes.window.decorView).filterIsInstance<EditText>().single()
        val (client, show, period) = views(notes.window.decorView).filterIsInstance<Spinner>()
        search.setText("groceries")
        tap(notes, "Apply Filters")
        // A search word matching one note also empties the incident section.
        assertTrue(texts(notes).toString(), screenHas(notes, "Showing 1 note") && screenHas(notes, "Emergency / Incident Reports (0)"))
        search.setText("")
        // The second entry of the type dropdown leaves no notes.
        show.setSelection(1)
        tap(notes, "Apply Filters")
        assertTrue(screenHas(notes, "Showing 0 notes"))
        show.setSelection(0)
        period.setSelection(1)  // Today: the notes are from yesterday and three days ago
        tap(notes, "Apply Filters")
        assertTrue(screenHas(notes, "Showing 0 notes"))
        period.setSelection(2)  // the last seven days
        tap(notes, "Apply Filters")
        assertTrue(screenHas(notes, "Showing 2 notes"))
        period.setSelection(0)
        client.setSelection(3)  // Eleanor, Rosa, Harold: clients of the notes, then of the incidents
        tap(notes, "Apply Filters")
        // The fourth client entry matches only the incident, so the notes drop to zero while the
        // incident section keeps its one report.
        assertTrue(screenHas(notes, "Showing 0 notes") && screenHas(notes, "Emergency / Incident Reports (1)"))
        client.setSelection(0)
        tap(notes, "Apply Filters")
        assertTrue(screenHas(notes, "Showing 2 notes"))

        val visit = writeLateNote(notes, "Forgot: Ellie asked for more tea bags.")
        // The visit screen returned lists the earlier note and names its client.
        assertTrue(screenHas(visit, "Visit Notes (1)") && screenHas(visit, ellieNote) && screenHas(visit, "Eleanor Whitfield"))
        waitFor("the note at the office") { server.events.any { it.optString("action") == "note" } }
        // single fails if the note reached the server more than once; appointment 1000 is the
        // visit behind the note.
        val sent = server.events.single { it.optString("action") == "note" }
        assertEquals(1000L, sent.optLong("appointment_id"))
        assertEquals("Forgot: Ellie asked for more tea bags.", sent.optString("note_text"))

        val done = tile<CompletedVisitsActivity>(day, "Completed Visits")
        // Completed visits cover all three clients and show their clock-in times.
        waitFor("completed visits") { screenHas(done, "3 completed visits") }
        assertTrue(texts(done).toString(), listOf("Eleanor Whitfield", "Rosa Delgado", "Harold Brooks", "Clock-In", "8:00 AM")
            .all { screenHas(done, it) })
    }

    /** Written with the office stopped, the note is kept on the phone to go with a later sync. */
    @Test fun aLateNoteWrittenOfflineIsKeptOnThePhone() {
        // The Dashboard settles before the server stops, so the notes screen below can only show
        // what the phone already holds.
        val day = settledDashboard()
        server.stop()
        val notes = tile<NotesHistoryActivity>(day, "Visit Notes")
        waitFor("the notes") { screenHas(notes, ellieNote) }
        writeLateNote(notes, "Left the spare key with Laura.")
        // A new stand-in would carry a new certificate, so the office is not brought back here:
        // the note waits in the phone's outbox like any other unsent note.
        assertEquals(listOf("note" to 1000L), app.shifts.pending(10).map { it.action to it.appointmentId })
    }

    @Test fun officeMessagesAndVideoMeetingJoin() {
        val day = signIn<DayActivity>()
        val inbox = tile<MessagesActivity>(day, "Office Messages")
        waitFor("messages") { screenHas(inbox, "Schedule change for next week") }
        assertTrue(screenHas(inbox, "New") && screenHas(inbox, "Annual training reminder"))
        // Tapping a message opens its detail screen with the sender and the full text.
        tap(inbox, "Schedule change for next week")
        val message = follow<android.app.Activity>(inbox)
        waitFor("the message") { screenHas(message, "Angela Ruiz, Scheduling") }
        assertTrue(screenHas(message, "Rosa Delgado's Saturday visit is cancelled"))

        val meetings = tile<VideoMeetingsActivity>(day, "Video Meetings")
        waitFor("meetings") { screenHas(meetings, "Monthly caregiver team meeting") }
        assertTrue(screenHas(meetings, "Host: Nurse Patricia Hale"))
        // The first meeting's link is relative and comes out prefixed with the agency base URL;
        // the second is absolute and is opened as given.
        tap(meetings, "Join", 0)
        val relative = shadowOf(meetings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, relative.action)
        assertEquals("${server.baseUrl}/modules/video/join.php?room=team-monthly", relative.dataString)
        tap(meetings, "Join", 1)
        assertEquals("https://meet.sunrisehomecare.example/r/whitfield-review", shadowOf(meetings).nextStartedActivity.dataString)
    }

    @Test fun emailSendsKeepsDraftAndShowsFailures() {
        val day = signIn<DayActivity>()
        var email = tile<EmailActivity>(day, "Email")
        // Fields are found by content description because the screen holds several edit boxes.
        fun field(name: String) = views(email.window.decorView).filterIsInstance<EditText>().single { it.contentDescription == name }
        // Taps Send, waits until To is enabled again, and returns the first child of the data
        // area, where the outcome is shown.
        fun send(): String {
            tap(email, "Send")
            waitFor("the answer") { field("To").isEnabled }
            return (email.findViewById<ViewGroup>(R.id.dataContent).getChildAt(0) as TextView).text.toString()
        }
        // The failing address is given in lower case and typed in mixed case, so it must match
        // regardless of case and be reported as typed.
        server.failingRecipients += "broken@example.com"
        field("To").setText("laura.whitfield@example.com, Broken@example.com")
        field("Subject").setText("Ellie's tea")
        field("Message").setText("She would like more tea bags.")
        val partial = send()
        // After a partial failure only the failed address stays in To, and only the other address
        // is delivered.
        assertTrue(partial, partial.startsWith("Could not send to Broken@example.com.") && "Only they are left in To/CC" in partial)
        assertEquals("Broken@example.com", field("To").text.toString())
        assertEquals(listOf("laura.whitfield@example.com"), server.emails.single().getJSONArray("delivered_to").let { a -> List(a.length()) { a.getString(it) } })

        // With email turned off on the server, sending reports that it is not available.
        server.emailAvailable = false
        assertEquals("Sending email from the app is not available on your agency's server yet. Use the website.", send())
        server.emailAvailable = true
        // Leaving keeps the draft; the next visit brings it back.
        email.onBackPressedDispatcher.onBackPressed()
        assertTrue(email.isFinishing)
        // The new email screen restores To and Subject from the kept draft and says so.
        email = tile(day, "Email")
        assertEquals("Broken@example.com", field("To").text.toString())
        assertEquals("Ellie's tea", field("Subject").text.toString())
        assertTrue(screenHas(email, "Your unsent email is back."))

        // With the server stopped, the send is not confirmed, so the recipients stay in To.
        server.stop()
        assertTrue(send().startsWith("No connection — this email was not confirmed as sent."))
        assertEquals("Broken@example.com", field("To").text.toString())
    }

    /** The office has forgotten the session: the phone signs in again with the saved password and sends once. */
    @Test fun emailAfterAnExpiredSessionIsDeliveredOnce() {
        val day = signIn<DayActivity>()
        val email = tile<EmailActivity>(day, "Email")
        fun field(name: String) = views(email.window.decorView).filterIsInstance<EditText>().single { it.contentDescription == name }
        field("To").setText("office@sunrisehomecare.example")
        field("CC").setText("laura.whitfield@example.com")
        field("Message").setText("Running ten minutes late.")
        // Sessions are dropped after the fields are filled, so the send meets an expired session;
        // one stored email with the message shows it went once.
        server.dropSessions()
        tap(email, "Send")
        waitFor("the answer") { screenHas(email, "Email sent to 2 recipient(s).") }
        // A full success clears To.
        assertEquals("", field("To").text.toString())
        assertEquals("Running ten minutes late.", server.emails.single().getString("message"))
    }

    @Test fun profileTimesheetsAndPay() {
        val day = signIn<DayActivity>()
        val profile = tile<ProfileActivity>(day, "My Profile")
        waitFor("the profile") { screenHas(profile, "Maria Lopez") }
        assertTrue(texts(profile).toString(), listOf("SHC-0107", "✓ Active", "(773) 555-0112", "maria.lopez@sunrisehomecare.example", "Employee ID QR Code")
            .all { screenHas(profile, it) })
        // The QR image is found by its content description and decoded to check it carries the
        // employee ID.
        val qr = views(profile.window.decorView).filterIsInstance<ImageView>().single { it.contentDescription == "Employee ID QR code" }
        assertEquals("SHC-0107", decodeQr((qr.drawable as BitmapDrawable).bitmap))

        val sheets = tile<TimesheetsActivity>(day, "Timesheets")
        waitFor("timesheets") { screenHas(sheets, "Next Payday") }
        assertTrue(texts(sheets).toString(), listOf("8.50 hours", "$157.25", "3 days", "$18.50/hr*", "Approved", "Harold Brooks")
            .all { screenHas(sheets, it) })

        // Pay is opened from the bottom bar, not from a tile.
        day.findViewById<android.view.View>(R.id.navPay).performClick()
        val pay = follow<MyPayActivity>(day)
        // The year is taken in the America/Chicago zone; near New Year it can differ from the year
        // in other zones.
        val year = LocalDate.now(ZoneId.of("America/Chicago")).year
        waitFor("my pay") { screenHas(pay, "Current Pay Period") }
        assertTrue(texts(pay).toString(), listOf("$18.50/hr", "SHC-0107", "Year-to-Date ($year)", "Estimated Gross Pay").all { screenHas(pay, it) })
        assertTrue(texts(pay).toString(), !screenHas(pay, "payroll company"))
        tap(pay, "View Year-to-Date Summary")
        val ytd = follow<YtdSummaryActivity>(pay)
        waitFor("the summary") { screenHas(ytd, "Year-to-Date ($year)") }
        assertTrue(texts(ytd).toString(), screenHas(ytd, "Calculated Pay") && screenHas(ytd, "Pay Periods"))
        // Back on the pay screen, the history rows show hours and dollar amounts and no
        // uncalculated entry.
        tap(pay, "View Full History")
        val history = follow<PayHistoryActivity>(pay)
        waitFor("the history") { screenHas(history, " hrs") }
        assertTrue(texts(history).toString(), texts(history).any { it.startsWith("$") } && !screenHas(history, "Pay not calculated"))
    }

    /** Opens the visit behind Ellie's note and saves [text] as a note added after clock-out. */
    private fun writeLateNote(notes: NotesHistoryActivity, text: String): VisitHistoryActivity {
        // The index selects this note's "View Full Visit" button among all such buttons on the
        // screen.
        tap(notes, "View Full Visit", noteIndex(notes))
        val visit = follow<VisitHistoryActivity>(notes)
        waitFor("the visit") { screenHas(visit, "Add Note After Clock-Out") }
        tap(visit, "Add Note After Clock-Out")
        // The add-note dialog is the latest dialog; its single edit box takes the text and the
        // positive button saves it.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Note saved on this phone. It will reach the office automatically.", ShadowToast.getTextOfLatestToast())
        return visit
    }

    /**
     * Counts the "View Full Visit" texts shown before the note's text, which is its button's index
     * when each note's text comes before its own button; if the text is not shown, indexOf gives
     * -1 and subList throws.
     */
    private fun noteIndex(notes: NotesHistoryActivity): Int {
        val shown = texts(notes)
        return shown.subList(0, shown.indexOf(ellieNote)).count { it == "View Full Visit" }
    }

    private fun decodeQr(bitmap: Bitmap): String {
        // getPixels fills one ARGB int per pixel, row by row with a stride of the width; ZXing
        // turns them into luminance, binarizes them and reads the code, throwing if none is found.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }
}
