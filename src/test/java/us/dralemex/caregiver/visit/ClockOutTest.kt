package us.dralemex.caregiver.visit

import android.content.DialogInterface
import android.view.View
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
    private fun status(visit: VisitActivity) = visit.findViewById<TextView>(R.id.vClockOutStatus).let { if (it.isShown) it.text.toString() else "" }

    /** Job 4: signatures by photo and by pad, a scribble refused, the break asked about, queued then delivered. */
    @Test fun clockOutCarriesSignaturesAndDraftsAndIsDeliveredAfterSync() {
        val visit = openVisit()
        tap(visit, R.id.vClockIn)
        waitFor("the clock-in at the office") { received(ellie, "clock_in").isNotEmpty() }
        tap(visit, R.id.vBreakStart)
        waitFor("the break at the office") { received(ellie, "break_start").isNotEmpty() }
        visit.findViewById<TextView>(R.id.vNotes).text = "Ellie napped after lunch."
        server.unreachable = true

        tap(visit, R.id.vCompleteShift)
        assertTrue(visit.findViewById<View>(R.id.vSignaturesCard).isShown)
        val client = visit.findViewById<SignaturePadView>(R.id.vClientSignature)
        draw(client, *scribble.toTypedArray())
        tap(visit, R.id.vClockOut)
        val refused = checkNotNull(dialog())
        assertTrue(dialogText(refused), "The client's signature wasn't accepted" in dialogText(refused))
        press(refused, DialogInterface.BUTTON_POSITIVE)
        assertFalse(client.hasInk())

        tap(visit, R.id.vTakeSignaturePhoto)
        takePhoto(visit)
        waitFor("the signature photo") { visit.findViewById<View>(R.id.vSignaturePhoto).isShown }
        draw(visit.findViewById(R.id.vCaregiverSignature), *signature.toTypedArray())
        tap(visit, R.id.vClockOut)
        val onBreak = checkNotNull(dialog())
        assertTrue(dialogText(onBreak), "End break and clock out?" in dialogText(onBreak))
        press(onBreak, DialogInterface.BUTTON_POSITIVE)

        waitFor("the clock-out queued") { "Clock-out saved on this phone" in status(visit) }
        assertTrue(toasts().toString(), toasts().any { "Saved on this phone" in it })
        val queued = JSONObject(queued(ellie, "clock_out").single().payloadJson)
        assertEquals("image_upload", queued.getString("client_signature_method"))
        assertTrue(queued.getString("client_signature_data").startsWith("data:image/jpeg;base64,"))
        assertEquals("touchscreen", queued.getString("caregiver_signature_method"))
        assertTrue(queued.getString("caregiver_signature_data").startsWith("data:image/png;base64,"))
        assertEquals("Ellie napped after lunch.", queued.getJSONArray("note_drafts").getJSONObject(0).getString("note_text"))
        assertTrue(queued.has("latitude"))

        server.unreachable = false
        signalReturns()
        waitFor("the clock-out at the office") { received(ellie, "clock_out").isNotEmpty() }
        waitFor("the status delivered") { "Sent to the office" in status(visit) }
        assertTrue(screenHas(visit, "This visit is finished."))
        assertEquals("Ellie napped after lunch.", received(ellie, "clock_out").single().getJSONArray("note_drafts").getJSONObject(0).getString("note_text"))
    }
}
