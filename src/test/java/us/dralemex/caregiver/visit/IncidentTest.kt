/*
 * Robolectric tests of the incident report opened from a visit. They fill in type, severity and
 * text, attach photos through the camera and the gallery, and draw a signature. They then check
 * what the fake office server receives, and that Cancel deletes kept photos. The helpers find grid
 * cards in the view tree, answer the photo source chooser and act as the gallery app. They rely on
 * VisitRun's shared app, server and kept activity controllers.
 */
package us.dralemex.caregiver.visit

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.IncidentActivity

class IncidentTest : VisitRun() {
    /**
     * Flattens the tree depth-first, children before their parent and the root last; a leaf gives
     * a one-item list.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } + v else listOf(v)

    /**
     * The label must match exactly one TextView in the grid, or single throws; in the severity
     * grid the click goes to the label's parent, in other grids to the label itself.
     */
    private fun card(screen: Activity, grid: Int, label: String): View =
        views(screen.findViewById(grid)).filterIsInstance<TextView>().single { it.text == label }
            .let { if (grid == R.id.iSeverityGrid) it.parent as View else it }

    /** Taps a photo tile and picks "Take a photo" (0) or "Choose from gallery" (1). */
    private fun photoSource(screen: Activity, tile: Int, which: Int) {
        // The tile opens a chooser dialog, and idle lets it show before dialog() reads it.
        screen.findViewById<View>(tile).performClick()
        idle()
        val chooser = checkNotNull(dialog())
        // which serves as both row position and row id, so 0 and 1 pick the first and second rows.
        chooser.listView.performItemClick(null, which, which.toLong())
        idle()
    }

    /** Plays the gallery app: hands back a content URI whose bytes are a real JPEG. */
    private fun pickFromGallery(screen: Activity) {
        // Reading nextStartedActivityForResult consumes that start, so each call sees only the
        // newest unread one.
        val started = checkNotNull(shadowOf(screen).nextStartedActivityForResult) { "no gallery was opened" }
        assertEquals("image/*", started.intent.type)
        val uri = Uri.parse("content://media/external/images/media/77")
        // An 800x600 RGB image encoded as JPEG, so the screen has real image bytes to read.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Each read of the URI gets a fresh stream over the same bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, android.content.Intent().setData(uri))
        idle()
    }

    /** Job 6: a critical medication error with optional fields, three photos and a signature reaches the office. */
    @Test fun incidentWithPhotosIsFiledAndReachesTheOffice() {
        val visit = openVisit()
        placeDevice(41.9262, -87.6490)
        tap(visit, R.id.vIncident)
        val report = keep<IncidentActivity>(visit)
        card(report, R.id.iTypeGrid, "Medication Error").performClick()
        card(report, R.id.iSeverityGrid, "Critical").performClick()
        report.findViewById<TextView>(R.id.iDescription).text = "ok"
        // A two-letter description is refused with a toast, and no danger dialog opens.
        tap(report, R.id.iSubmit)
        assertTrue(toasts().toString(), toasts().any { "Please say what happened" in it })
        assertTrue(dialog() == null)

        report.findViewById<TextView>(R.id.iDescription).text = "Gave the 8:30 tablet twice."
        report.findViewById<TextView>(R.id.iLocation).text = "Kitchen"
        report.findViewById<TextView>(R.id.iAction).text = "Called the nurse line."
        // Tiles one and three go through the camera (row 0) and tile two through the gallery (row
        // 1).
        photoSource(report, R.id.iPhotoOne, 0)
        takePhoto(report)
        photoSource(report, R.id.iPhotoTwo, 1)
        pickFromGallery(report)
        photoSource(report, R.id.iPhotoThree, 0)
        takePhoto(report)
        // A tile counts as filled once its contentDescription starts with "Photo".
        waitFor("three photos") { listOf(R.id.iPhotoOne, R.id.iPhotoTwo, R.id.iPhotoThree).all { report.findViewById<View>(it).contentDescription.startsWith("Photo") } }
        draw(report.findViewById(R.id.iSignature), *signature.toTypedArray())

        tap(report, R.id.iSubmit)
        val danger = checkNotNull(dialog())
        assertTrue(dialogText(danger), "Is anyone in danger right now?" in dialogText(danger))
        // Back while the report is being filed waits for it; it offers no discard of its photos.
        danger.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Steps the main looper one task at a time until Submit is disabled, so Back comes while
        // filing is under way, not after it.
        while (report.findViewById<View>(R.id.iSubmit).isEnabled) shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        report.onBackPressed()
        assertFalse(dialogOn(report)?.let(::dialogText).orEmpty().startsWith("Leave"))
        // Rotated meanwhile, the screen stays locked and shows the report filed.
        val rotated = rotate(report)
        assertFalse(rotated.findViewById<View>(R.id.iSubmit).isEnabled)
        waitFor("the report filed") { dialogOn(rotated)?.let(::dialogText).orEmpty().startsWith("Report filed") }
        assertTrue(dialogText(dialog()!!), "with your location" in dialogText(dialog()!!))

        // Exactly one incident reaches the office; witness_info is absent because that field was
        // left empty.
        val incident = received(ellie, "incident").single()
        assertEquals("medication_error", incident.getString("incident_type"))
        assertEquals("critical", incident.getString("severity"))
        assertEquals("Kitchen", incident.getString("location_description"))
        assertFalse(incident.has("witness_info"))
        assertEquals(41.9262, incident.getDouble("latitude"), 1e-6)
        assertTrue(incident.getString("caregiver_signature_data").startsWith("data:image/png;base64,"))
        waitFor("three photos at the office") { server.attachments.size == 3 }
        // Each upload must name a positive stored incident id and carry more than 100 bytes.
        assertTrue(server.attachments.all { it.fields.getLong("stored_incident_id") > 0 && it.bytes.size > 100 })
        // Confirming the "Report filed" dialog finishes the rotated screen.
        press(dialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(rotated.isFinishing)
    }

    /** A scribble is no signature, so nothing is filed; Cancel asks first and discarding deletes the photo. */
    @Test fun unsignedReportIsRefusedAndCancelAsksBeforeDiscarding() {
        val visit = openVisit()
        tap(visit, R.id.vIncident)
        val report = keep<IncidentActivity>(visit)
        report.findViewById<TextView>(R.id.iDescription).text = "Ellie slipped on the bath mat."
        photoSource(report, R.id.iPhotoOne, 0)
        takePhoto(report)
        val photos = java.io.File(app.filesDir, "incident_photos")
        // The camera's photo is kept as one file under filesDir/incident_photos.
        waitFor("the photo kept") { photos.listFiles().orEmpty().size == 1 }
        draw(report.findViewById(R.id.iSignature), *scribble.toTypedArray())
        tap(report, R.id.iSubmit)
        val unsigned = checkNotNull(dialogOn(report))
        assertTrue(dialogText(unsigned), "Your signature is needed" in dialogText(unsigned) && "straight line" in dialogText(unsigned))
        press(unsigned, DialogInterface.BUTTON_POSITIVE)

        tap(report, R.id.iCancel)
        val leave = checkNotNull(dialogOn(report))
        assertTrue(dialogText(leave), "Leave without filing this?" in dialogText(leave))
        // Here the negative button is the discard choice.
        press(leave, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(report.isFinishing)
        // Discarding empties the photo folder, and nothing is queued on the phone or received by
        // the office.
        assertTrue(photos.listFiles().orEmpty().isEmpty())
        assertTrue(queued(ellie, "incident").isEmpty() && received(ellie, "incident").isEmpty())
    }
}
