/*
 * Tests clock-out from a VisitActivity after clock-in. It covers signatures by photo and by pad, a
 * refused scribble, the on-break question, queuing while the office is unreachable and delivery
 * after the signal returns. It also checks the reasons asked for when signatures are missing, and
 * that signatures survive a clock-out cancelled during the location wait. The queued payload is
 * read with queued(), and the delivered one with received().
 */
package us.dralemex.caregiver.visit

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.SignaturePadView
import us.dralemex.caregiver.ui.VisitActivity

class ClockOutTest : VisitRun() {
    /**
     * Returns an empty string while the status view is hidden, so substring waits succeed only
     * once it is shown.
     */
    private fun status(visit: VisitActivity) = visit.findViewById<TextView>(R.id.vClockOutStatus).let { if (it.isShown) it.text.toString() else "" }

    /** Job 4: signatures by photo and by pad, a scribble refused, the break asked about, queued then delivered. */
    @Test fun clockOutCarriesSignaturesAndDraftsAndIsDeliveredAfterSync() {
        val visit = openVisit()
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(ellie, "clock_in").isNotEmpty() }
        tap(visit, R.id.vBreakStart)
        waitFor("the break at the office") { received(ellie, "break_start").isNotEmpty() }
        visit.findViewById<TextView>(R.id.vNotes).text = "Ellie napped after lunch."
        // With the office unreachable, the clock-out must stay queued on the phone.
        server.unreachable = true

        tap(visit, R.id.vCompleteShift)
        assertTrue(visit.findViewById<View>(R.id.vSignaturesCard).isShown)
        val client = visit.findViewById<SignaturePadView>(R.id.vClientSignature)
        // The spread operator passes the scribble's points to draw.
        draw(client, *scribble.toTypedArray())
        tap(visit, R.id.vClockOut)
        val refused = checkNotNull(dialog())
        assertTrue(dialogText(refused), "The client's signature wasn't accepted" in dialogText(refused))
        press(refused, DialogInterface.BUTTON_POSITIVE)
        // Confirming the refusal clears the client pad.
        assertFalse(client.hasInk())

        // The client signs by photo instead, replacing the cleared pad.
        tap(visit, R.id.vTakeSignaturePhoto)
        takePhoto(visit)
        waitFor("the signature photo") { visit.findViewById<View>(R.id.vSignaturePhoto).isShown }
        draw(visit.findViewById(R.id.vCaregiverSignature), *signature.toTypedArray())
        tap(visit, R.id.vClockOut)
        // The visit is still on break, so clock-out asks to end the break first.
        val onBreak = checkNotNull(dialog())
        assertTrue(dialogText(onBreak), "End break and clock out?" in dialogText(onBreak))
        press(onBreak, DialogInterface.BUTTON_POSITIVE)

        waitFor("the clock-out queued") { "Clock-out saved on this phone" in status(visit) }
        assertTrue(toasts().toString(), toasts().any { "Saved on this phone" in it })
        // payloadJson is parsed to read the fields as they sit in the queue.
        val queued = JSONObject(queued(ellie, "clock_out").single().payloadJson)
        // A photo is sent as a JPEG data URL and a pad signature as a PNG one, each with its own
        // method name.
        assertEquals("image_upload", queued.getString("client_signature_method"))
        assertTrue(queued.getString("client_signature_data").startsWith("data:image/jpeg;base64,"))
        assertEquals("touchscreen", queued.getString("caregiver_signature_method"))
        assertTrue(queued.getString("caregiver_signature_data").startsWith("data:image/png;base64,"))
        // The notes text goes into the first note draft.
        assertEquals("Ellie napped after lunch.", queued.getJSONArray("note_drafts").getJSONObject(0).getString("note_text"))
        assertTrue(queued.has("latitude"))

        server.unreachable = false
        // The office is reachable again before signalReturns(), so the pass that follows can
        // deliver.
        signalReturns()
        waitFor("the clock-out at the office") { received(ellie, "clock_out").isNotEmpty() }
        waitFor("the status delivered") { "Sent to the office" in status(visit) }
        assertTrue(screenHas(visit, "This visit is finished."))
        // The delivered clock-out carries the same note draft as the queued one.
        assertEquals("Ellie napped after lunch.", received(ellie, "clock_out").single().getJSONArray("note_drafts").getJSONObject(0).getString("note_text"))
    }

    /**
     * Collects v and every view under it depth-first, with each parent after its children.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } + v else listOf(v)

    /** Without signatures each signer's reason is asked ("Other" needs a few words) and carried to the office. */
    @Test fun missingSignaturesAskForAReason() {
        val visit = openVisit()
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(ellie, "clock_in").isNotEmpty() }
        tap(visit, R.id.vCompleteShift)
        tap(visit, R.id.vClockOut)
        val client = checkNotNull(dialog())
        assertTrue(dialogText(client), "The client has not signed" in dialogText(client))
        press(client, DialogInterface.BUTTON_POSITIVE)
        // Confirming with no reason chosen keeps the dialog open and shows a toast.
        assertTrue(client.isShowing)
        assertTrue(toasts().toString(), toasts().any { "Please choose why the client has not signed." in it })
        views(client.window!!.decorView).filterIsInstance<RadioButton>().single { it.text == "Other" }.performClick()
        val why = views(client.window!!.decorView).filterIsInstance<EditText>().single()
        why.setText("ok")
        press(client, DialogInterface.BUTTON_POSITIVE)
        // "ok" is refused with a field error while "Other" is chosen; the longer text that follows
        // is accepted.
        assertTrue(client.isShowing && why.error != null)
        why.setText("Ellie was at the hospital")
        press(client, DialogInterface.BUTTON_POSITIVE)
        assertFalse(client.isShowing)

        // The caregiver's dialog comes only after the client's dialog closes.
        val caregiver = checkNotNull(dialog())
        assertTrue(dialogText(caregiver), "You have not signed" in dialogText(caregiver))
        views(caregiver.window!!.decorView).filterIsInstance<RadioButton>().single { it.text == "Device problem" }.performClick()
        press(caregiver, DialogInterface.BUTTON_POSITIVE)

        waitFor("the clock-out at the office") { received(ellie, "clock_out").isNotEmpty() }
        val sent = received(ellie, "clock_out").single()
        // Reason codes are sent in lower case with underscores, and free text only goes with
        // "other".
        assertEquals("other", sent.getString("client_signature_missing_reason_code"))
        assertEquals("Ellie was at the hospital", sent.getString("client_signature_missing_reason_text"))
        assertEquals("device_problem", sent.getString("caregiver_signature_missing_reason_code"))
        // Missing signatures send no signature data fields.
        assertFalse(sent.has("client_signature_data") || sent.has("caregiver_signature_data"))
        waitFor("the result on the Visit screen") { toasts().any { "Saved on this phone" in it } }
    }

    /** A clock-out cancelled while looking for a fix keeps the signatures; the reopened screen is back at them. */
    @Test fun cancelledClockOutKeepsTheSignaturesForTheReopenedScreen() {
        val visit = openVisit()
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(ellie, "clock_in").isNotEmpty() }
        tap(visit, R.id.vCompleteShift)
        tap(visit, R.id.vTakeSignaturePhoto)
        takePhoto(visit)
        waitFor("the signature photo") { visit.findViewById<View>(R.id.vSignaturePhoto).isShown }
        draw(visit.findViewById(R.id.vCaregiverSignature), *signature.toTypedArray())
        // A stale fix and a cleared location make the clock-out wait, so it can be cancelled.
        staleFix()
        app.location.clear()
        tap(visit, R.id.vClockOut)
        press(checkNotNull(dialogOn(visit)).also { assertTrue("Looking for your location" in dialogText(it)) }, DialogInterface.BUTTON_NEGATIVE)
        waitFor("the result on the Visit screen") { toasts().any { "Not saved. Your note and signatures are kept." in it } }
        // The cancel queued no clock-out.
        assertTrue(queued(ellie, "clock_out").isEmpty())

        leave(visit)
        // The visit is reopened from its dashboard card, which shows In Progress.
        val again = reopen(button = "In Progress", id = R.id.visitCard)
        assertTrue(again.findViewById<View>(R.id.vClockOut).isShown)
        assertTrue(again.findViewById<View>(R.id.vSignaturePhoto).isShown)
        // The caregiver's pad signature was kept for the reopened screen.
        assertTrue(again.findViewById<SignaturePadView>(R.id.vCaregiverSignature).hasSignature())
        // A fresh fix is placed before the tap so the clock-out goes ahead without waiting.
        placeDevice(41.9262, -87.6490)
        tap(again, R.id.vClockOut)
        waitFor("the clock-out at the office") { received(ellie, "clock_out").isNotEmpty() }
        val sent = received(ellie, "clock_out").single()
        // Both signature methods survive the cancel and reopen.
        assertEquals("image_upload", sent.getString("client_signature_method"))
        assertEquals("touchscreen", sent.getString("caregiver_signature_method"))
    }
}
