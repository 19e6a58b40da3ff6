package us.dralemex.caregiver.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.IncidentPhotoStore
import us.dralemex.caregiver.databinding.ActivityIncidentBinding
import us.dralemex.caregiver.location.LocationActivity
import us.dralemex.caregiver.location.LocationCapture

/**
 * Incident report for one visit: a type, a severity, a description, optional location, witness
 * and action notes, up to three photos and the caregiver's signature.
 *
 * Filing captures a location fix when one is available, queues the report on this phone and asks
 * the sync worker to deliver it. The form is locked while that runs.
 */
class IncidentActivity : LocationActivity() {

    private lateinit var ui: ActivityIncidentBinding
    private val app by lazy { application as App }

    /**
     * Stays 0 when the intent has no EXTRA_ID; the header then reads "This visit" if the schedule
     * has no visit for it.
     */
    private var appointmentId = 0L

    private var selectedTypeKey = DEFAULT_TYPE_KEY
    private var selectedSeverityKey = DEFAULT_SEVERITY_KEY

    // The cards built for each type and severity, in the same order as [types] and [severities].
    private val typeCards = mutableListOf<View>()
    private val severityCards = mutableListOf<View>()

    /**
     * One slot per photo tile. Each holds the privately copied file of the photo in that
     * position, or null when the slot is empty.
     */
    private val photos = MutableList<File?>(3) { null }

    private val photoStore by lazy { IncidentPhotoStore(this) }

    /**
     * The slot the user was filling when they chose "take a photo" or "choose from gallery". The
     * result arrives from another activity, so it is kept in the saved state; -1 when no result
     * is awaited.
     */
    private var pendingPhotoSlot: Int = -1

    /** The file the camera app is writing the picture to. */
    private var pendingCameraFile: File? = null

    private val choosePhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        // A null result is the caregiver backing out of the picker - a normal path, not a fault.
        val slot = pendingPhotoSlot
        // Cleared before the import starts, so a repeated result cannot fill the slot twice.
        pendingPhotoSlot = -1
        if (uri != null && slot >= 0 && slot < photos.size) {
            importPhoto(slot, uri)
        }
    }

    /**
     * The camera app writes the picture into [pendingCameraFile]. When it reports success and the
     * pending slot is still valid, the picture is imported into that slot; otherwise the
     * temporary file is deleted.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val slot = pendingPhotoSlot
        val file = pendingCameraFile
        // Both pending values are cleared before the result is handled, whatever the outcome.
        pendingPhotoSlot = -1
        pendingCameraFile = null
        if (taken && file != null && slot >= 0 && slot < photos.size) {
            // Passing the camera file as disposableSource has it deleted once the private copy is
            // made.
            importPhoto(slot, Uri.fromFile(file), disposableSource = file)
        } else {
            file?.delete()
        }
    }

    private val types = listOf(
        "fall" to "Fall", "medication_error" to "Medication Error", "injury" to "Injury",
        "property_damage" to "Property Damage",
        "missing_wandering" to "Missing/Wandering",
        "verbal_altercation" to "Verbal Altercation",
        "physical_altercation" to "Physical Altercation",
        "theft_loss" to "Theft/Loss",
        "skin_integrity" to "Skin Integrity",
        "equipment_failure" to "Equipment Failure",
        "near_miss" to "Near Miss", "other" to "Other"
    )

    private val severities = listOf(
        Triple("minor", "Minor", "No injury, minimal impact"),
        Triple("moderate", "Moderate", "Minor injury, first aid needed"),
        Triple("major", "Major", "Significant injury, physician needed"),
        Triple("critical", "Critical", "Life-threatening, immediate escalation")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityIncidentBinding.inflate(layoutInflater)
        setContentView(ui.root)

        appointmentId = intent.getLongExtra(EXTRA_ID, 0L)
        showing.value = this

        // Restoring this keeps a recreated screen from asking about a report that was already
        // filed.
        filed = savedInstanceState?.getBoolean(STATE_FILED) ?: false

        // A restored key is kept only when it names a known type; otherwise the default applies.
        val restoredType = savedInstanceState?.getString(STATE_TYPE_KEY)
        selectedTypeKey = types.firstOrNull { (key, _) -> key == restoredType }?.first ?: DEFAULT_TYPE_KEY

        val restoredSeverity = savedInstanceState?.getString(STATE_SEVERITY_KEY)
        selectedSeverityKey = severities.firstOrNull { (key, _, _) -> key == restoredSeverity }
            ?.first ?: DEFAULT_SEVERITY_KEY

        // Only paths of managed files that still exist are restored; the thumbnails are decoded
        // again when the tiles are drawn.
        savedInstanceState?.getStringArrayList(STATE_PHOTOS)?.forEachIndexed { slot, path ->
            if (slot in photos.indices && path.isNotBlank()) {
                // A path is restored only when photoStore reports it as managed and it is still a
                // regular file; any other entry leaves the slot empty.
                File(path).takeIf { photoStore.isManaged(it) && it.isFile }?.let { photos[slot] = it }
            }
        }
        // A photo request that was still outstanding when the state was saved.
        pendingPhotoSlot = savedInstanceState?.getInt(STATE_PENDING_PHOTO_SLOT, -1) ?: -1
        // Kept only if the path still names an existing file; otherwise it stays null, and
        // takePhoto then drops the camera result.
        pendingCameraFile = savedInstanceState?.getString(STATE_CAMERA_FILE)
            ?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }

        val visitName = app.schedule.visit(appointmentId)?.displayName() ?: "This visit"
        ui.incidentHeader.root.setBackgroundResource(R.drawable.bg_header_red)
        bindCareConnectHeader(ui.incidentHeader, app,
            "Report Incident", "Client: $visitName", R.drawable.ic_notes_24)

        buildTypeGrid()
        buildSeverityGrid()

        // Date and time are shown in the visit's display zone rather than the phone's.
        val zone = app.schedule.displayZoneForAppointment(appointmentId)
        val now = ZonedDateTime.now(zone.zoneId)
        // Shown in ISO form, year-month-day.
        ui.iDate.setText(now.toLocalDate().toString())
        // Locale.US keeps the digits ASCII; HH is the 24-hour clock, so 2:05 pm shows as 14:05.
        ui.iTime.setText(now.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)))
        // When the visit has no zone of its own and UTC is used, the label says so, so the time is
        // not read as local.
        if (zone.isUtcFallback) ui.iTimeLabel.text = "Time (UTC)"

        ui.iClearSignature.setOnClickListener { ui.iSignature.clear() }
        // The "sign here" hint hides once there is a signature.
        ui.iSignature.onChanged = { ui.iSignHere.visibility = if (ui.iSignature.hasSignature()) View.GONE else View.VISIBLE }
        ui.iSubmit.setOnClickListener { submit() }
        ui.iCancel.setOnClickListener { onBackPressed() }
        renderPhotoTiles()
        // A screen recreated while a report is being filed stays locked until that filing ends.
        if (filing?.isActive == true) setFormEnabled(false)
    }

    override fun onDestroy() {
        if (showing.value === this) showing.value = null
        super.onDestroy()
    }

    /** Draws all three photo slots. */
    private fun renderPhotoTiles() {
        val tiles = listOf(ui.iPhotoOne, ui.iPhotoTwo, ui.iPhotoThree)
        tiles.forEachIndexed { slot, tile -> renderPhotoTile(slot, tile) }
    }

    private fun renderPhotoTile(slot: Int, tile: FrameLayout) {
        // The tile is rebuilt from scratch on each call, so redrawing never stacks old views.
        tile.removeAllViews()
        tile.clipToOutline = true
        tile.isClickable = true
        tile.isFocusable = true
        val file = photos[slot]
        tile.contentDescription = if (file == null) "Add photo ${slot + 1}" else "Photo ${slot + 1}"
        tile.setOnClickListener { showPhotoSource(slot) }

        if (file == null) {
            val empty = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            empty.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_camera_24)
                imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(this@IncidentActivity, R.color.cc_secondary))
                contentDescription = null
            }, LinearLayout.LayoutParams(dp(28), dp(28)))
            empty.addView(TextView(this).apply {
                text = "Add Photo"
                textSize = 11f
                setTextColor(ContextCompat.getColor(this@IncidentActivity, R.color.cc_secondary))
                setPadding(0, dp(5), 0, 0)
            })
            tile.addView(empty, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
            return
        }

        val preview = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Selected incident photo ${slot + 1}"
            setBackgroundColor(Color.LTGRAY) // visible while the thumbnail is decoding
        }
        tile.addView(preview, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // The decode runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            val thumbnail = withContext(Dispatchers.IO) { photoStore.thumbnail(file, dp(140)) }
            // The slot may have been cleared or replaced while decoding; a stale thumbnail is dropped.
            if (photos[slot]?.absolutePath == file.absolutePath) {
                preview.setImageBitmap(thumbnail)
            } else {
                // A stale bitmap is recycled at once rather than waiting for the garbage
                // collector.
                thumbnail?.recycle()
            }
        }

        tile.addView(TextView(this).apply {
            text = "×"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(this@IncidentActivity, R.color.cc_red))
            setBackgroundResource(R.drawable.bg_pill_danger)
            contentDescription = "Remove photo ${slot + 1}"
            setOnClickListener {
                // Removing deletes the managed copy, then redraws only this tile.
                photos[slot]?.let(photoStore::delete)
                photos[slot] = null
                renderPhotoTile(slot, tile)
            }
        }, FrameLayout.LayoutParams(
            dp(36), dp(36), Gravity.END or Gravity.TOP
        ).apply { setMargins(0, dp(4), dp(4), 0) })
    }

    /** Offers the camera or the gallery as the source of the photo for [slot]. */
    private fun showPhotoSource(slot: Int) {
        val options = arrayOf("Take a photo", "Choose from gallery")
        AlertDialog.Builder(this)
            .setTitle(if (photos[slot] == null) "Add photo" else "Replace photo")
            .setItems(options) { _, which ->
                pendingPhotoSlot = slot
                if (which == 0) {
                    // The camera app needs a file to write into; without one the gallery is offered instead.
                    val file = runCatching { photoStore.newCameraFile() }.getOrNull()
                    if (file == null) {
                        // Clearing the slot means a later, unrelated picker result cannot land in
                        // it.
                        pendingPhotoSlot = -1
                        toast("The camera could not be opened. Choose a photo from the gallery instead.")
                        return@setItems
                    }
                    pendingCameraFile = file
                    // The authority has to match a FileProvider declared for the app, and the file
                    // has to lie in one of its configured paths; otherwise getUriForFile throws.
                    val uri = FileProvider.getUriForFile(this, "$packageName.incident-photos", file)
                    takePhoto.launch(uri)
                } else {
                    choosePhoto.launch("image/*")
                }
            }
            .show()
    }

    /**
     * Copies the image behind [uri] into the app's private storage off the main thread and puts
     * it in [slot], deleting any photo that was there before. [disposableSource], the camera's
     * temporary file, is deleted whether or not the copy worked. If the copy fails the caregiver
     * is told and the slot is left as it was.
     */
    private fun importPhoto(slot: Int, uri: Uri, disposableSource: File? = null) {
        lifecycleScope.launch {
            val managed = withContext(Dispatchers.IO) {
                // A null means the bytes could not be read.
                runCatching { photoStore.importPhoto(uri) }.getOrNull()
            }
            // The camera's temporary file is deleted before the result is checked, so it never
            // outlives this call on either path.
            disposableSource?.delete()
            if (managed == null) {
                toast("That photo could not be read. Try another image.")
                return@launch
            }
            photos[slot]?.let(photoStore::delete) // replacing a photo must not strand the old one on disk
            photos[slot] = managed
            // The tiles are listed in slot order, so index slot is the tile for that photo.
            val tiles = listOf(ui.iPhotoOne, ui.iPhotoTwo, ui.iPhotoThree)
            renderPhotoTile(slot, tiles[slot])
        }
    }

    private fun buildTypeGrid() {
        val inset = dp(4)
        for ((key, label) in types) {
            val card = TextView(this).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@IncidentActivity, R.color.cc_body))
                setPadding(dp(8), dp(10), dp(8), dp(10))
                minHeight = dp(78)
                elevation = dp(3).toFloat()
                isFocusable = true
                setOnClickListener { selectedTypeKey = key; renderTypeSelection() }
            }
            // Width 0 with a column weight of 1 makes every card take an equal share of its row,
            // whatever the length of its label.
            val lp = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1),
                GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            ).apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(inset, inset, inset, inset)
            }
            card.layoutParams = lp
            typeCards.add(card)
            ui.iTypeGrid.addView(card)
        }
        renderTypeSelection()
    }

    private fun buildSeverityGrid() {
        val inset = dp(3)
        for ((key, label, sub) in severities) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(5), dp(10), dp(5), dp(10))
                minimumHeight = dp(122)
                elevation = dp(3).toFloat()
            }
            card.addView(TextView(this).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@IncidentActivity, R.color.cc_body))
            })
            card.addView(TextView(this).apply {
                text = sub
                textSize = 10f
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(this@IncidentActivity, R.color.cc_secondary))
                setPadding(0, dp(5), 0, 0)
            })
            card.isFocusable = true
            card.setOnClickListener { selectedSeverityKey = key; renderSeveritySelection() }
            val lp = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1),
                GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
            ).apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                setMargins(inset, inset, inset, inset)
            }
            card.layoutParams = lp
            severityCards.add(card)
            ui.iSeverityGrid.addView(card)
        }
        renderSeveritySelection()
    }

    private fun renderTypeSelection() {
        typeCards.forEachIndexed { index, card ->
            val selected = types[index].first == selectedTypeKey
            card.isSelected = selected
            card.setBackgroundResource(if (selected) R.drawable.bg_type_selected else R.drawable.card_white)
        }
    }

    private fun renderSeveritySelection() {
        severityCards.forEachIndexed { index, card ->
            val selected = severities[index].first == selectedSeverityKey
            card.isSelected = selected
            card.setBackgroundResource(if (selected) R.drawable.bg_severity_selected else R.drawable.card_white)
        }
    }

    /**
     * Set once the report has been filed, or once the caregiver chose to discard it. Until then,
     * backing out of a form with a description or a photo asks first.
     */
    private var filed = false

    override fun onBackPressed() {
        // Photos count as unsaved work as much as typed text.
        val typed = ui.iDescription.text?.toString()?.trim().orEmpty()
        // Once the report is filed or discarded, back always leaves without asking.
        if (filed) { super.onBackPressed(); return }
        // While the report is being filed the form is locked; back waits for the result, so the
        // photos being queued are not discarded under it.
        if (!ui.iSubmit.isEnabled) return
        // A form with no description and no photos has nothing to lose, so it closes without
        // asking.
        if (typed.isEmpty() && photos.all { it == null }) { super.onBackPressed(); return }
        AlertDialog.Builder(this)
            .setTitle("Leave without filing this?")
            .setMessage("You have written something about this incident. If you go back now it will not be kept.")
            .setPositiveButton("Stay and finish", null)
            .setNegativeButton("Discard it") { _, _ ->
                // Nothing here has been filed, so the draft's photos are deleted rather than left
                // in private storage.
                discardDraftPhotos()
                // This marks the draft as handled, so a later back press does not ask again.
                filed = true
                super.onBackPressed()
            }
            .show()
    }

    private fun submit() {
        val description = ui.iDescription.text?.toString()?.trim() ?: ""
        // The length is counted after trimming, so "ok" is refused and "fell." (five characters)
        // is accepted.
        if (description.length < 5) {
            toast("Please say what happened. The office cannot act on a blank report.")
            ui.iDescription.requestFocus()
            return
        }
        // The signature is required; without one the report is refused.
        ui.iSignature.rejectionReason()?.let {
            AlertDialog.Builder(this)
                .setTitle("Your signature is needed")
                .setMessage("$it\n\nThis confirms the report is your account of what happened.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Read once here so the critical prompt and fileIt both use the severity that was checked.
        val severityKey = selectedSeverityKey

        // A critical incident asks first whether anyone is in danger right now, since filing the
        // report calls nobody. Every other severity is filed directly.
        if (severityKey == "critical") {
            AlertDialog.Builder(this)
                .setTitle("Is anyone in danger right now?")
                .setMessage("A critical incident means someone's life may be at risk. If it is happening now, call 911 and then the office. Filing this report does not call anybody.")
                .setPositiveButton("They are safe — file the report") { _, _ -> fileIt(description, severityKey) }
                .setNegativeButton("Go back", null)
                .show()
            return
        }
        fileIt(description, severityKey)
    }

    private fun fileIt(description: String, severityKey: String) {
        // Inputs are locked for the whole fix-and-enqueue so a second tap cannot file the same
        // incident twice.
        setFormEnabled(false)

        val typeKey = selectedTypeKey
        val location = ui.iLocation.text?.toString()?.trim().orEmpty()
        val witness = ui.iWitness.text?.toString()?.trim().orEmpty()
        val action = ui.iAction.text?.toString()?.trim().orEmpty()

        // rejectionReason passed in submit, but the export can still come back null, so the report
        // is checked again here before anything is queued.
        val signature = ui.iSignature.toDataUrl()
        if (signature == null) {
            // A report is never queued without a signature; the form is unlocked so the caregiver
            // can sign again.
            setFormEnabled(true)
            AlertDialog.Builder(this)
                .setTitle("Your signature was not captured")
                .setMessage("Nothing has been filed. Please sign again and file the report.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // The filing outlives this screen when it is recreated (rotated, say); the screen showing
        // when it ends takes its result.
        filing = filings.launch {
            // A failed location fix files the report without a position.
            val fix = withContext(Dispatchers.IO) {
                // A fix with all three values null has no position: latitude, longitude and
                // accuracy are then left out of the payload, and the success message says no
                // location was available.
                runCatching { app.location.current() }.getOrNull() ?: LocationCapture.Fix(null, null, null)
            }
            // Any failure while building or queueing the report leaves the result null and
            // nothing filed.
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val payload = JSONObject().apply {
                        put("incident_type", typeKey)
                        put("severity", severityKey)
                        put("description", description)
                        // Blank optional notes are left out of the payload rather than sent as
                        // empty strings.
                        if (location.isNotEmpty()) put("location_description", location)
                        if (witness.isNotEmpty()) put("witness_info", witness)
                        if (action.isNotEmpty()) put("immediate_action", action)
                        put("caregiver_signature_data", signature)
                        fix.latitude?.let { put("latitude", it) }
                        fix.longitude?.let { put("longitude", it) }
                        fix.accuracyMeters?.let { put("accuracy", it) }
                    }
                    // Empty slots are skipped, so photos in slots one and three go as a list of
                    // two.
                    app.shifts.enqueueIncidentWithPhotos(appointmentId, payload, photos.filterNotNull())
                }.getOrNull()
            }
            // This screen, or the one that took its place when it was recreated.
            val screen = showing.first { it?.appointmentId == appointmentId }!!
            if (result == null) {
                screen.setFormEnabled(true)
                AlertDialog.Builder(screen)
                    .setTitle("This phone could not save the report")
                    .setMessage("Nothing has been filed. Do not close this screen — write down what you have typed, then call the office.")
                    .setPositiveButton("OK", null)
                    .show()
                return@launch
            }
            // Set before the dialog so that a back press or a saved state no longer treats the
            // form as an unfiled draft, and its photos are not deleted.
            screen.filed = true
            // A failed photo is reported rather than hidden; the report text is still queued.
            val failedPhotos = result.failedPhotoCount
            // The photos went with the report; the slots are cleared without deleting the files.
            for (index in screen.photos.indices) screen.photos[index] = null
            // The report is already queued, so this only asks for delivery to start now.
            app.sync.syncNow()
            val photoNotice = if (failedPhotos > 0)
                " ${failedPhotos} photo(s) could not be queued; the report was still filed. Call the office about the photo(s)."
            else ""
            val where = if (fix.hasPosition) " with your location" else " (no location was available)"
            // The form stays locked and the dialog cannot be cancelled, so "Done", which finishes
            // the activity, is the only way on and the report cannot be filed twice.
            AlertDialog.Builder(screen)
                .setTitle("Report filed")
                .setMessage(
                    "It is saved on this phone$where and will reach the office by itself." +
                    photoNotice +
                    " If this is urgent, call the office as well."
                )
                .setCancelable(false)
                .setPositiveButton("Done") { _, _ -> screen.finish() }
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_FILED, filed)
        outState.putString(STATE_TYPE_KEY, selectedTypeKey)
        outState.putString(STATE_SEVERITY_KEY, selectedSeverityKey)
        // Paths only. The photos are already on disk, so what is put in the bundle is a pointer
        // to them, with an empty string for an empty slot.
        outState.putStringArrayList(STATE_PHOTOS, ArrayList(photos.map { it?.absolutePath.orEmpty() }))
        outState.putInt(STATE_PENDING_PHOTO_SLOT, pendingPhotoSlot)
        // The camera app may still be writing this file when the activity is recreated.
        outState.putString(STATE_CAMERA_FILE, pendingCameraFile?.absolutePath)
    }

    private fun setFormEnabled(enabled: Boolean) {
        ui.iSubmit.isEnabled = enabled
        ui.iClearSignature.isEnabled = enabled
        ui.iSignature.isEnabled = enabled
        ui.iDescription.isEnabled = enabled
        ui.iLocation.isEnabled = enabled
        ui.iWitness.isEnabled = enabled
        ui.iAction.isEnabled = enabled
        ui.iDate.isEnabled = enabled
        ui.iTime.isEnabled = enabled
        ui.iCancel.isEnabled = enabled
        typeCards.forEach { it.isEnabled = enabled }
        severityCards.forEach { it.isEnabled = enabled }
        // The photo tiles and the views inside them, including the remove buttons.
        listOf(ui.iPhotoOne, ui.iPhotoTwo, ui.iPhotoThree).forEach { tile ->
            tile.isEnabled = enabled
            // Only direct children are switched, which includes the remove button.
            for (i in 0 until tile.childCount) tile.getChildAt(i).isEnabled = enabled
        }
    }

    /** Backing out without filing deletes the draft's photos and any pending camera file. */
    private fun discardDraftPhotos() {
        // Each managed copy is deleted before its slot is cleared, so none is left on disk without
        // a slot pointing to it.
        photos.forEach { it?.let(photoStore::delete) }
        photos.indices.forEach { photos[it] = null }
        pendingCameraFile?.delete()
        pendingCameraFile = null
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    /**
     * The result is truncated, not rounded: at density 2.75, dp(5) is 13.75 and gives 13, while
     * dp(36) gives 99.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_ID = "appointment_id"
        private val filings = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private var filing: Job? = null
        /** The incident screen now shown; null from its destroy until a new one is created. */
        private val showing = MutableStateFlow<IncidentActivity?>(null)
        private const val STATE_FILED = "filed"
        private const val STATE_TYPE_KEY = "selected_type_key"
        // Used when there is no saved key or the saved key names no type.
        private const val DEFAULT_TYPE_KEY = "fall"
        private const val STATE_SEVERITY_KEY = "selected_severity_key"
        private const val DEFAULT_SEVERITY_KEY = "moderate"
        private const val STATE_PHOTOS = "photos"
        private const val STATE_PENDING_PHOTO_SLOT = "pending_photo_slot"
        private const val STATE_CAMERA_FILE = "camera_file"
    }
}
