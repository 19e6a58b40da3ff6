/*
 * A Robolectric test that clocks in to Ellie's visit and saves a visit note, then a meeting note.
 * Each must reach the fake office with the placed fix. It then leaves with a half-written note and
 * reopens the visit from its In Progress card to find the draft kept.
 */
package us.dralemex.caregiver.visit

import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import us.dralemex.caregiver.R

class NotesTest : VisitRun() {
    /** Job 3: a visit note and a meeting note go out with the fix; an unsaved draft outlives the screen. */
    @Test fun notesAreSentWithGpsAndTheDraftSurvivesLeaving() {
        val visit = openVisit()
        placeDevice(41.9262, -87.6490)
        tap(visit, R.id.vClockIn)
        // The box is usable only once it is shown and Save is enabled, which the clock-in brings
        // about.
        waitFor("the notes box") { visit.findViewById<TextView>(R.id.vNotes).isShown && visit.findViewById<TextView>(R.id.vSaveNote).isEnabled }

        visit.findViewById<TextView>(R.id.vNotes).text = "Ellie ate all of her breakfast."
        tap(visit, R.id.vSaveNote)
        waitFor("the note at the office") { received(ellie, "note").isNotEmpty() }
        val note = received(ellie, "note").single()
        assertEquals("Ellie ate all of her breakfast.", note.getString("note_text"))
        assertEquals(41.9262, note.getDouble("latitude"), 1e-6)
        waitFor("the box cleared") { visit.findViewById<TextView>(R.id.vNotes).text.isEmpty() }

        // Choosing Meeting makes the next save go out as meeting_note, not note.
        visit.findViewById<RadioButton>(R.id.vKindMeeting).performClick()
        visit.findViewById<TextView>(R.id.vNotes).text = "Care conference with Laura about the walker."
        tap(visit, R.id.vSaveNote)
        waitFor("the meeting note at the office") { received(ellie, "meeting_note").isNotEmpty() }
        assertEquals(-87.6490, received(ellie, "meeting_note").single().getDouble("longitude"), 1e-6)
        assertTrue(toasts().toString(), toasts().any { "Meeting note saved on this phone" in it })

        visit.findViewById<TextView>(R.id.vNotes).text = "Half written: BP 128/"
        leave(visit)
        val again = reopen(button = "In Progress", id = R.id.visitCard)
        assertEquals("Half written: BP 128/", again.findViewById<TextView>(R.id.vNotes).text.toString())
        // The draft was never sent: only the first note reached the office.
        assertTrue(received(ellie, "note").size == 1)
    }
}
