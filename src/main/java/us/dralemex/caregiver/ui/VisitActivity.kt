/*
 * Runs the screen for one appointment, found by the appointment_id extra. It covers clock in,
 * transport, breaks and notes, then a wrap-up stage. In wrap-up, client and caregiver signatures
 * (drawn or photographed), or reasons for their absence, are gathered before clock-out. Clock
 * actions go to app.clocks, whose active map and results flow are collected back into this screen.
 * Breaks and notes wait for a location fix and are queued on the IO dispatcher. Button states,
 * visibility and status text are recomputed by refreshButtons after each action, each minute while
 * started and each cache change. Signature photos, strokes and capture times are kept in both the
 * saved-instance bundle and the clock form held by app.clocks, so a recreated screen restores
 * them.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CacheChanges
import us.dralemex.caregiver.data.ShiftRepository
import us.dralemex.caregiver.data.SignaturePhotoStore
import us.dralemex.caregiver.data.TransportStateFold
import us.dralemex.caregiver.data.Visit
import us.dralemex.caregiver.databinding.ActivityVisitBinding
import us.dralemex.caregiver.location.GpsOwner
import us.dralemex.caregiver.location.LocationActivity
import us.dralemex.caregiver.location.LocationCapture
import us.dralemex.caregiver.location.VisitLocationService

// The screen for one appointment. Normally it is clock in, notes,
// break and clock out. In wrap-up mode it becomes the signature and final
// confirmation stage, and includes a clearly reachable return action.
class VisitActivity : LocationActivity() {

    /**
     * Cast on first use; if the Application is not App this throws a ClassCastException.
     */
    internal val app by lazy { application as App }
    /**
     * Assigned at the start of onCreate; every handler and refresh below reads it, so none of them
     * may run before that.
     */
    internal lateinit var ui: ActivityVisitBinding

    /**
     * Read from EXTRA_ID in onCreate; it stays 0 when the extra is missing, and every repository
     * lookup is then made with 0.
     */
    internal var appointmentId: Long = 0

    // Null when the cached schedule has no record for this visit. The screen
    // must keep working without it (see bindHeader).
    private var visit: Visit? = null

    // Set when the note draft is opened.
    internal var noteDraftKey = ""
    /**
     * Set when the encrypted note draft cannot be opened, or cannot be written just before
     * clock-out. It stops the draft writes from the watchers and disables the note box and its
     * save button.
     */
    private var noteDraftUnreadable = false
    /**
     * True from tapping Save until its coroutine ends. It disables the note controls, Complete
     * Shift and the signature controls, and blocks photo and clock-out actions.
     */
    private var noteSaving = false
    /**
     * Guards breakEdge against a second tap while one break edge is waiting for a location or
     * saving.
     */
    private var breakSaving = false

    /**
     * When true, the signature stage is shown instead of the live-visit actions. refreshButtons
     * forces it back to false whenever the clock is not active or a transport is under way.
     */
    internal var wrapUpMode = false
    /**
     * Number of locate calls now waiting for a cold fix. The GPS banner shows while it is above
     * zero, so overlapping waits keep the banner up until the last one ends.
     */
    private var locating = 0
    /**
     * The signature dialog last opened, if any; clockOut refuses to start a second flow while it
     * is showing, and onDestroy dismisses it.
     */
    private var reasonDialog: AlertDialog? = null
    /**
     * UTC time the adopted client photo was taken; it is sent with an image_upload clock-out.
     */
    private var signatureCapturedAt: String? = null
    /**
     * Time the camera returned a client photo that is still being imported; it becomes
     * signatureCapturedAt only if the import succeeds.
     */
    private var pendingSignatureCapturedAt: String? = null
    /**
     * True while a client photo import runs; only one import runs at a time.
     */
    private var photoProcessing = false
    /**
     * UTC time the adopted caregiver photo was taken.
     */
    private var caregiverSignatureCapturedAt: String? = null
    /**
     * Caregiver counterpart of pendingSignatureCapturedAt.
     */
    private var pendingCaregiverSignatureCapturedAt: String? = null
    /**
     * True while a caregiver photo import runs.
     */
    private var caregiverPhotoProcessing = false
    /**
     * Camera file handed to the caregiver camera. It is non-null from launch until the result is
     * handled, which keeps signaturePhotoBusy true.
     */
    private var pendingCaregiverSignatureCamera: File? = null
    /**
     * Managed copy of the client signature photo; when set, it takes precedence over drawn strokes
     * at clock-out.
     */
    internal var signaturePhoto: File? = null
    /**
     * Managed copy of the caregiver signature photo, with the same precedence over the caregiver
     * pad.
     */
    internal var caregiverSignaturePhoto: File? = null

    // Set after a clock-out is started, while it is still saving.
    internal var observedClockOutSave = false

    /**
     * True while app.clocks reports a clock_out in flight for this appointment. It is read fresh
     * on each access, so it changes without any field here being set.
     */
    internal val clockOutSaving: Boolean
        get() = app.clocks.active.value[appointmentId] == "clock_out"

    /**
     * True while a clock_in is in flight for this appointment.
     */
    private val clockInSaving: Boolean
        get() = app.clocks.active.value[appointmentId] == "clock_in"

    /**
     * True when the in-flight action for this appointment is one that TransportStateFold counts as
     * transport; null means nothing is in flight.
     */
    private val transportSaving: Boolean
        get() = app.clocks.active.value[appointmentId].let {
            it != null && TransportStateFold.isTransport(it)
        }

    /**
     * Lazy, so the store is built only once the Activity exists.
     */
    internal val signaturePhotos by lazy { SignaturePhotoStore(this) }
    /**
     * Client camera target; it follows the same lifecycle as pendingCaregiverSignatureCamera.
     */
    private var pendingSignatureCamera: File? = null

    /**
     * Registered as a property so it exists before the Activity starts, as the Activity Result API
     * requires. On success, the capture time is stamped in UTC as yyyy-MM-dd HH:mm:ss and the file
     * is imported. On cancel or failure, the camera file is deleted and the pending state cleared,
     * so signaturePhotoBusy becomes false again.
     */
    private val takeSignaturePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            val source = pendingSignatureCamera
            if (saved && source != null) {
                pendingSignatureCapturedAt = java.time.format.DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .withZone(java.time.ZoneOffset.UTC)
                    .format(java.time.Instant.now())
                // The import decides whether the pending time becomes the photo's time.
                importSignaturePhoto(source)
            } else {
                source?.let { signaturePhotos.deleteCamera(it) }
                pendingSignatureCamera = null
                pendingSignatureCapturedAt = null
                // Redraws so the signature controls that the pending camera file had disabled come
                // back.
                refreshButtons()
            }
        }

    /**
     * Caregiver twin of takeSignaturePhoto; it writes the caregiver pending fields and imports
     * through importCaregiverSignaturePhoto.
     */
    private val takeCaregiverSignaturePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            val source = pendingCaregiverSignatureCamera
            if (saved && source != null) {
                pendingCaregiverSignatureCapturedAt = java.time.format.DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    .withZone(java.time.ZoneOffset.UTC)
                    .format(java.time.Instant.now())
                importCaregiverSignaturePhoto(source)
            } else {
                source?.let { signaturePhotos.deleteCamera(it) }
                pendingCaregiverSignatureCamera = null
                pendingCaregiverSignatureCapturedAt = null
                refreshButtons()
            }
        }

    /**
     * Order matters here. The bundle restores signature state first, and then a kept clock form
     * overwrites it. Listeners and flow collectors are attached last, ending with one
     * refreshButtons to draw the first state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityVisitBinding.inflate(layoutInflater)
        setContentView(ui.root)

        appointmentId = intent.getLongExtra(EXTRA_ID, 0)
        // May be null; bindHeader and refreshButtons both handle that case.
        visit = app.schedule.visit(appointmentId)
        // Wrap-up mode survives recreation, a clock-out that is still saving,
        // and a clock-out opened from this GPS owner's notification.
        wrapUpMode = (savedInstanceState?.getBoolean(STATE_WRAP_UP) ?: false) ||
            clockOutSaving || (
                intent.getStringExtra("gps_action") == "clock_out" &&
                    intent.getStringExtra("gps_agency") == app.gps.owner()?.agency &&
                    app.gps.owner()?.let {
                        // Each gps_* extra must match the current GPS owner, and the visit must be
                        // among its active visits. Any mismatch, or no owner at all, makes this
                        // branch false.
                        intent.getLongExtra("gps_caregiver", 0L) == it.caregiver
                    } == true &&
                    app.gps.owner()?.let {
                        intent.getLongExtra("gps_user", 0L) == it.user
                    } == true &&
                    app.gps.activeVisits().contains(appointmentId)
                )
        ui.visitHeader.root.setBackgroundResource(R.drawable.bg_header_red)
        // The header title is fixed; the subtitle falls back to generic text when the visit is
        // missing.
        bindCareConnectHeader(
            ui.visitHeader,
            app,
            "Appointment Details",
            visit?.displayName()?.let { "Client: $it" } ?: "Visit details",
            R.drawable.ic_schedule_24
        )
        // bindHeader and bindSignatureRules read visit, so they follow its lookup.
        bindHeader()
        bindSignatureRules()
        // Restore only files the photo store manages.
        signaturePhoto = savedInstanceState?.getString(STATE_SIGNATURE_PHOTO)
            ?.let(::File)
            ?.takeIf { signaturePhotos.isManaged(it) && it.isFile }
        signatureCapturedAt = savedInstanceState?.getString(STATE_SIGNATURE_CAPTURED_AT)
        // A camera file still pending at recreation is kept only if the store recognises it as a
        // camera file and it exists. That way a camera result delivered to the new instance can
        // still find it.
        pendingSignatureCamera = savedInstanceState?.getString(STATE_SIGNATURE_CAMERA)
            ?.let(::File)
            ?.takeIf {
                signaturePhotos.isCameraFile(it) && it.isFile
            }
        pendingSignatureCapturedAt = savedInstanceState?.getString(STATE_PENDING_CAPTURED_AT)
        // A pending capture time means the camera already succeeded and the import was
        // interrupted, so the import is restarted here. Without a time, the file only stays
        // pending.
        if (pendingSignatureCapturedAt != null) {
            pendingSignatureCamera?.let(::importSignaturePhoto)
        }
        // Draws the thumbnail and remove button from whatever was restored, or hides them.
        showSignaturePhoto()
        ui.vTakeSignaturePhoto.setOnClickListener { launchSignatureCamera() }
        ui.vRemoveSignaturePhoto.setOnClickListener { removeSignaturePhoto() }
        // Touching the enabled pad drops any client photo, so a drawing replaces it. Returning
        // false lets the pad still receive the touch and draw.
        ui.vClientSignature.setOnTouchListener { view, event ->
            if (view.isEnabled && event.action == android.view.MotionEvent.ACTION_DOWN) {
                removeSignaturePhoto()
            }
            false
        }
        // Restored under the same checks as the client photo.
        caregiverSignaturePhoto = savedInstanceState?.getString(STATE_CAREGIVER_SIGNATURE_PHOTO)
            ?.let(::File)
            ?.takeIf { signaturePhotos.isManaged(it) && it.isFile }
        caregiverSignatureCapturedAt =
            savedInstanceState?.getString(STATE_CAREGIVER_SIGNATURE_CAPTURED_AT)
        pendingCaregiverSignatureCamera =
            savedInstanceState?.getString(STATE_CAREGIVER_SIGNATURE_CAMERA)
            ?.let(::File)
            ?.takeIf {
                signaturePhotos.isCameraFile(it) && it.isFile
            }
        pendingCaregiverSignatureCapturedAt =
            savedInstanceState?.getString(STATE_CAREGIVER_PENDING_CAPTURED_AT)
        if (pendingCaregiverSignatureCapturedAt != null) {
            pendingCaregiverSignatureCamera?.let(::importCaregiverSignaturePhoto)
        }
        showCaregiverSignaturePhoto()
        ui.vTakeCaregiverSignaturePhoto.setOnClickListener {
            launchCaregiverSignatureCamera()
        }
        ui.vRemoveCaregiverSignaturePhoto.setOnClickListener {
            removeCaregiverSignaturePhoto()
        }
        // Same rule for the caregiver pad and photo.
        ui.vCaregiverSignature.setOnTouchListener { view, event ->
            if (view.isEnabled &&
                event.action == android.view.MotionEvent.ACTION_DOWN
            ) removeCaregiverSignaturePhoto()
            false
        }
        // A kept clock form brings back its photos, strokes and capture times.
        app.clocks.form(appointmentId)?.let {
            wrapUpMode = true // a clock form is kept for this visit
            // getJSONObject throws if the form has no payload object.
            val payload = it.getJSONObject("payload")
            // A blank or missing path gives null, and a path whose file is gone is dropped; only
            // existence is checked here.
            signaturePhoto = it.optString("client_photo").takeIf(String::isNotBlank)
                ?.let(::File)?.takeIf(File::isFile)
            caregiverSignaturePhoto = it.optString("caregiver_photo")
                .takeIf(String::isNotBlank)
                ?.let(::File)?.takeIf(File::isFile)
            signatureCapturedAt = payload.optString("client_signature_captured_at")
            caregiverSignatureCapturedAt =
                payload.optString("caregiver_signature_captured_at")
            // Strokes go back into the pads so the drawings reappear, and the thumbnails are
            // redrawn afterwards.
            ui.vClientSignature.restore(it.optJSONArray("client_strokes"))
            ui.vCaregiverSignature.restore(it.optJSONArray("caregiver_strokes"))
            showSignaturePhoto()
            showCaregiverSignaturePhoto()
        }

        ui.vClockIn.setOnClickListener { clockIn() }
        ui.vBreakStart.setOnClickListener { breakEdge("break_start") }
        ui.vBreakEnd.setOnClickListener { breakEdge("break_end") }
        // Transport start asks for confirmation first; arrival goes straight to transportTap.
        ui.vTransportStart.setOnClickListener { confirmTransportStart() }
        ui.vTransportArrive.setOnClickListener {
            transportTap("transport_arrive")
        }
        // The key kept by a previous instance, or null on a fresh start, is handed to
        // openNoteDraft.
        val persistedNoteDraftKey = savedInstanceState?.getString(STATE_NOTE_DRAFT_KEY)
        try {
            noteDraftKey = app.shifts.openNoteDraft(
                appointmentId,
                app.auth.caregiverId(),
                persistedNoteDraftKey
            )
            // A null draft leaves the box empty and the kind radio as laid out.
            app.shifts.noteDraft(noteDraftKey)?.let {
                ui.vNotes.setText(it.optString("note_text"))
                ui.vKindMeeting.isChecked = it.optBoolean("meeting")
            }
        } catch (_: Exception) {
            // Only this flag is set; noteDraftKey keeps its previous value and the watchers below
            // stop writing.
            noteDraftUnreadable = true
            toast("This phone could not open your saved note. The encrypted draft " +
                "is still here. Please contact the office before saving or clocking out.")
        }
        // Every edit writes the whole text and the current kind to the draft, so nothing typed
        // depends on the screen staying alive.
        ui.vNotes.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (noteDraftUnreadable) return
                try {
                    app.shifts.saveNoteDraft(
                        noteDraftKey,
                        s?.toString().orEmpty(),
                        ui.vKindMeeting.isChecked
                    )
                } catch (_: Exception) {
                    toast("Could not keep the draft on this phone. Please keep this " +
                        "screen open and save again.")
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = Unit
        })
        // Focusing the note box starts a location fix early, since saving a note waits for one.
        ui.vNotes.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) app.location.prefetch()
        }
        ui.vSaveNote.setOnClickListener { saveNote() }
        ui.vTasks.setOnClickListener { open(TasksActivity::class.java) }
        ui.vVisitNotes.setOnClickListener {
            ui.vNotes.requestFocus()
            // Posted so the scroll runs after layout, when vNotesCard.top holds its real position.
            ui.vScroll.post { ui.vScroll.smoothScrollTo(0, ui.vNotesCard.top) }
        }
        ui.vIncident.setOnClickListener { open(IncidentActivity::class.java) }

        // Changing the note kind changes the wording beside the box and keeps
        // the draft.
        ui.vNoteKind.setOnCheckedChangeListener { _, _ ->
            bindNoteKind()
            // Skipped when the draft cannot be read, same as in the text watcher.
            if (!noteDraftUnreadable) {
                try {
                    app.shifts.saveNoteDraft(
                        noteDraftKey,
                        ui.vNotes.text?.toString().orEmpty(),
                        ui.vKindMeeting.isChecked
                    )
                } catch (_: Exception) {
                    toast("Could not keep the draft on this phone. Please keep this " +
                        "screen open and save again.")
                }
            }
        }
        // Sets the wording once for the restored radio state.
        bindNoteKind()

        // Clearing a pad leaves any photo alone; only touching the pad removes the photo.
        ui.vClearClient.setOnClickListener { ui.vClientSignature.clear() }
        ui.vClearCaregiver.setOnClickListener { ui.vCaregiverSignature.clear() }
        // Only switches to the signature stage; nothing is saved until CLOCK OUT.
        ui.vCompleteShift.setOnClickListener { enterWrapUpMode() }
        ui.vClockOut.setOnClickListener { clockOut() }
        ui.vWrapUpBack.setOnClickListener { leaveWrapUpMode() }
        // Back is held while the clock-out is still saving.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // While a clock-out is saving, back is swallowed. Otherwise this callback turns itself
            // off, re-dispatches so the next handler or the Activity's own back handling runs, and
            // turns itself back on. Without disabling it first, the dispatch would call this same
            // handler again.
            override fun handleOnBackPressed() {
                if (clockOutSaving) {
                    toast("Still saving your clock-out — one moment.")
                    return
                }
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })

        // ClockOutSaveObserver receives every value of the active-clock map for as long as the
        // lifecycle scope lives, not only while started.
        lifecycleScope.launch { app.clocks.active.collect(ClockOutSaveObserver(this@VisitActivity)) }
        // This screen's clock results are shown and consumed here (other screens leave them alone).
        lifecycleScope.launch { app.clocks.results.collect(ClockOutResultHandler(this@VisitActivity)) }
        // Refresh when the cached schedule changes.
        observeCache(CacheChanges.schedule, ::refreshVisit)
        // VisitSyncStatusCollector runs only while the screen is started, and is started again
        // each time the screen returns.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { VisitSyncStatusCollector(this@VisitActivity).run() }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Keeps the break and transport times current while shown.
                while (true) {
                    // Runs once on each start and then every minute until the screen stops, so
                    // break minutes and transport times move on.
                    refreshButtons()
                    delay(60_000L)
                }
            }
        }
        // Draws the first state before any flow emits.
        refreshButtons()
    }

    override fun onResume() {
        super.onResume()
        // Prefetching here lets a fix be ready by the time an action needs one. refreshVisit picks
        // up cache changes made while the screen was away.
        app.location.prefetch()
        refreshVisit()
    }

    override fun onPause() {
        // Keep the photos and the signature strokes with the clock form, so a
        // recreated screen gets them back.
        keepCurrentClockForm()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The clock form is written before the bundle too, so both copies hold the same photos and
        // strokes.
        keepCurrentClockForm()
        // Preserve the note draft key, wrap-up mode and signature photos when
        // Android recreates the Activity.
        outState.putString(STATE_NOTE_DRAFT_KEY, noteDraftKey)
        outState.putBoolean(STATE_WRAP_UP, wrapUpMode)
        outState.putString(STATE_SIGNATURE_PHOTO, signaturePhoto?.absolutePath)
        outState.putString(STATE_SIGNATURE_CAPTURED_AT, signatureCapturedAt)
        outState.putString(
            STATE_SIGNATURE_CAMERA,
            pendingSignatureCamera?.absolutePath
        )
        outState.putString(STATE_PENDING_CAPTURED_AT, pendingSignatureCapturedAt)
        outState.putString(STATE_CAREGIVER_SIGNATURE_PHOTO, caregiverSignaturePhoto?.absolutePath)
        outState.putString(STATE_CAREGIVER_SIGNATURE_CAPTURED_AT, caregiverSignatureCapturedAt)
        outState.putString(STATE_CAREGIVER_SIGNATURE_CAMERA, pendingCaregiverSignatureCamera?.absolutePath)
        outState.putString(STATE_CAREGIVER_PENDING_CAPTURED_AT, pendingCaregiverSignatureCapturedAt)
        super.onSaveInstanceState(outState)
    }

    /**
     * Writes the current photo paths, pad snapshots and capture times into the form app.clocks
     * keeps for this appointment. A null path or time passed to org.json's put removes that key.
     * Any exception, including a form without a payload object, ends in one toast rather than a
     * crash.
     */
    private fun keepCurrentClockForm() {
        runCatching {
            app.clocks.updateForm(appointmentId) { form ->
                form.put("client_photo", signaturePhoto?.absolutePath)
                    .put("caregiver_photo", caregiverSignaturePhoto?.absolutePath)
                    .put("client_strokes", ui.vClientSignature.snapshot())
                    .put("caregiver_strokes", ui.vCaregiverSignature.snapshot())
                    .also { updated ->
                        updated.getJSONObject("payload")
                            .put("client_signature_captured_at", signatureCapturedAt)
                            .put(
                                "caregiver_signature_captured_at",
                                caregiverSignatureCapturedAt
                            )
                    }
            }
        }.onFailure {
            // Tell the caregiver the signatures could not be kept.
            toast("Could not keep your signatures. Please keep this screen open and try again.")
        }
    }

    // ---- header --------------------------------------------------------------

    // Written to survive the visit being gone from the cache.
    private fun bindHeader() {
        // Copied to a local so every check below sees the same value.
        val shown = visit
        ui.vClient.text = shown?.displayName() ?: "Visit"

        val day = shown?.let { app.schedule.dayLabel(it) }
        val start = shown?.let { app.schedule.formatScheduledTime(it.scheduledStartTime, it) }
        val end = shown?.let { app.schedule.formatScheduledTime(it.scheduledEndTime, it) }
        // Null times drop out. With start S and end E the line is S – E, with only S it is S, and
        // with neither it is blank.
        val time = listOfNotNull(start, end).joinToString(" – ")
        // With day D this reads D · S – E; a blank time is dropped rather than leaving a trailing
        // separator.
        ui.vWhen.text = listOfNotNull(day, time.takeIf { it.isNotBlank() }).joinToString(" · ")

        // Null parts are skipped, so a visit with only a city shows just the city.
        ui.vAddress.text = listOfNotNull(
            shown?.addressLine, shown?.city, shown?.state
        ).joinToString(", ")
        ui.visitHeader.headerSubtitle.text = shown?.displayName()?.let { "Client: $it" } ?: "Visit details"

        // The office's own instructions.
        val instructions = listOfNotNull(
            shown?.visitInstructions?.let { "Visit: $it" },
            shown?.careInstructions?.let { "Care: $it" },
            shown?.accessInstructions?.let { "Access: $it" },
            shown?.gateCode?.let { "Gate code: $it" },
            // Allergies are shown with the instructions, marked with a warning icon.
            shown?.clientAllergies?.takeIf { it.isNotBlank() }?.let { "Allergies: $it" }
        )
        // Sections are separated by blank lines; with no instructions at all, the view is hidden.
        if (instructions.isNotEmpty()) {
            ui.vInstructions.text = instructions.joinToString("\n\n")
            // The warning icon is added only when there is a non-blank allergy entry. It is tinted
            // with cc_purple and padded 8 dp, which is 16 px at density 2.
            shown?.clientAllergies?.takeIf { it.isNotBlank() }?.let {
                ui.vInstructions.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_warning_24, 0, 0, 0
                )
                ui.vInstructions.compoundDrawablePadding =
                    (8 * resources.displayMetrics.density).toInt()
                TextViewCompat.setCompoundDrawableTintList(
                    ui.vInstructions,
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.cc_purple)
                    )
                )
            }
            ui.vInstructions.visibility = View.VISIBLE
        } else {
            ui.vInstructions.visibility = View.GONE
        }

        // refreshButtons runs after this, hides the banner first and can show the same text again
        // for a missing visit.
        if (shown == null) {
            // The hours are still recorded even without the visit details.
            banner(
                "This phone has no downloaded details for this visit. You can still " +
                    "record your times and they will reach the office. Sign below or " +
                    "record why you or the client cannot sign."
            )
        }
    }

    // ---- buttons -------------------------------------------------------------

    internal fun refreshButtons() {
        // Recomputes every control from the local shift state, the clock-out status and the cached
        // visit. Beyond resetting wrapUpMode it keeps no state of its own, so calling it again
        // just redraws.
        val state = app.shifts.localState(appointmentId)
        val status = app.shifts.clockOutStatus(appointmentId)
        val shown = visit
        // Either the local record or the cached visit can mark the visit clocked in.
        val clockedIn = state.clockedIn || (shown != null && shown.isClockedIn)
        // Any recorded clock-out counts here, queued or delivered; only Delivered counts as having
        // reached the server.
        val clockedOut = status !is ShiftRepository.ClockOutStatus.NotRecorded
        val clockedOutToServer = status is ShiftRepository.ClockOutStatus.Delivered
        // Any status containing cancel, in any case, marks the visit canceled.
        val canceled = shown?.status?.lowercase()?.contains("cancel") == true
        // A pause that is really a break is not treated as paused.
        val paused = state.shiftPaused && !state.onBreak
        // A visit that is not today cannot be clocked in to.
        val forToday = shown == null || app.schedule.isToday(shown)
        // Example: clocked in, with no clock-out and not canceled, gives an active clock; a queued
        // clock-out ends it.
        val activeClock = clockedIn && !clockedOut && !canceled
        val onTransport = state.transport.onTransport && !canceled && !clockedOut
        // Wrap-up cannot outlast the active clock or run alongside a transport; this is where it
        // switches off after a clock-out.
        if (!activeClock || onTransport) wrapUpMode = false
        // The live-visit actions show only outside wrap-up and transport.
        val activeVisit = activeClock && !wrapUpMode && !onTransport
        val canBreak = activeVisit && !state.onBreak && !paused
        // Signature controls freeze while a clock-out or a note is saving, or while a photo is
        // pending or importing.
        val signaturesActive =
            activeClock && !clockOutSaving && !noteSaving && !signaturePhotoBusy()

        // Clock-in needs all of these: not in, not out, today, not canceled and no clock-in
        // already saving.
        ui.vClockIn.isEnabled = !clockedIn && !clockedOut && forToday && !canceled && !clockInSaving
        ui.vSaveNote.isEnabled = !noteSaving && !clockOutSaving && !noteDraftUnreadable
        ui.vNotes.isEnabled = !noteSaving && !clockOutSaving && !noteDraftUnreadable
        ui.vKindMeeting.isEnabled = !noteSaving && !clockOutSaving
        ui.vKindVisit.isEnabled = !noteSaving && !clockOutSaving
        ui.vBreakStart.isEnabled = canBreak && !breakSaving
        ui.vBreakEnd.isEnabled = activeVisit && state.onBreak && !breakSaving
        ui.vCompleteShift.isEnabled = activeClock && !onTransport && !noteSaving
        // CLOCK OUT works only in wrap-up and when signaturesActive holds.
        ui.vClockOut.isEnabled = activeClock && wrapUpMode && signaturesActive
        ui.vTakeSignaturePhoto.isEnabled = signaturesActive
        ui.vRemoveSignaturePhoto.isEnabled = signaturesActive
        ui.vTakeCaregiverSignaturePhoto.isEnabled = signaturesActive
        ui.vRemoveCaregiverSignaturePhoto.isEnabled = signaturesActive
        ui.vClearClient.isEnabled = signaturesActive
        ui.vClearCaregiver.isEnabled = signaturesActive
        ui.vClientSignature.isEnabled = signaturesActive
        ui.vCaregiverSignature.isEnabled = signaturesActive
        // The return action stays usable; leaveWrapUpMode itself refuses while a clock-out saves.
        ui.vWrapUpBack.isEnabled = true
        ui.vClockOut.text = if (clockOutSaving) "Saving…" else "CLOCK OUT"
        // Disabled buttons are dimmed.
        ui.vClockIn.alpha = if (ui.vClockIn.isEnabled) 1f else 0.6f
        ui.vCompleteShift.alpha = if (ui.vCompleteShift.isEnabled) 1f else 0.6f
        ui.vClockOut.alpha = if (ui.vClockOut.isEnabled) 1f else 0.6f

        ui.vClockIn.visibility = if (canceled || clockedIn || clockedOut) View.GONE else View.VISIBLE
        ui.vActiveActions.visibility = if (canBreak || onTransport) View.VISIBLE else View.GONE
        ui.vTasks.visibility = if (onTransport) View.GONE else View.VISIBLE
        ui.vVisitNotes.visibility = if (onTransport) View.GONE else View.VISIBLE
        ui.vBreakStart.visibility = if (canBreak) View.VISIBLE else View.GONE
        ui.vBreakEnd.visibility = if (activeVisit && state.onBreak) View.VISIBLE else View.GONE
        ui.vCompleteShift.visibility = if (activeVisit) View.VISIBLE else View.GONE
        // The status line and the card outline are reset to their defaults here. The chain below
        // restyles them only for the states that need it.
        ui.vActionState.visibility = View.GONE
        ui.vActionState.setTextColor(ContextCompat.getColor(this, R.color.cc_secondary))
        ui.vActionState.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
        ui.vActionCard.strokeWidth = 0
        // Notes are shown during the live visit and after a clock-out.
        ui.vNotesCard.visibility =
            if (activeVisit || !canceled && clockedOut) View.VISIBLE else View.GONE
        ui.vNotes.hint = if (clockedOut) {
            "Add a new note after clock-out. Existing notes stay read-only."
        } else {
            "Visit notes"
        }
        // The signatures card, CLOCK OUT and the return action share one condition, so they appear
        // and disappear together.
        ui.vSignaturesCard.visibility =
            if (activeClock && wrapUpMode) View.VISIBLE else View.GONE
        ui.vClockOut.visibility =
            if (activeClock && wrapUpMode) View.VISIBLE else View.GONE
        ui.vWrapUpBack.visibility =
            if (activeClock && wrapUpMode) View.VISIBLE else View.GONE
        // Hidden first, so the last banner call below decides what is shown.
        ui.vBanner.visibility = View.GONE
        showClockOutStatus(status)
        // canBreak is passed as the permission to offer transport start.
        bindTransport(state, onTransport, canBreak, canceled, clockedOutToServer)

        // The status line: the first matching state wins.
        if (clockOutSaving) {
            ui.vActionState.text = "Clocking out — saving signatures… please wait"
            ui.vActionState.visibility = View.VISIBLE
        } else if (canceled) {
            ui.vActionState.text = "This visit was canceled."
            ui.vActionState.visibility = View.VISIBLE
            banner("This visit was canceled.")
        } else if (clockedOutToServer) {
            ui.vActionState.text = "This visit is finished."
            ui.vActionState.visibility = View.VISIBLE
        } else if (clockedOut) {
            // Queued, retrying or needs-review wording from clockOutStatusText.
            ui.vActionState.text = clockOutStatusText(status)
            ui.vActionState.visibility = View.VISIBLE
        } else if (wrapUpMode) {
            ui.vActionState.text = "Finish the signatures below, then tap CLOCK OUT."
            ui.vActionState.visibility = View.VISIBLE
        } else if (onTransport) {
            // Shows when the transport started and how it ends.
            val since = state.transport.sinceMs?.let { " since ${transportClock(it)}" }.orEmpty()
            val headline = "ON TRANSPORT$since"
            ui.vActionState.text = SpannableString(
                "$headline\nTap ARRIVED — CLOCK IN when you get there."
            ).apply {
                // Only the headline is bold; the span ends at headline.length, before the newline.
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    headline.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            ui.vActionState.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            ui.vActionState.setTextColor(ContextCompat.getColor(this, R.color.cc_body))
            ui.vActionState.visibility = View.VISIBLE
            ui.vActionCard.strokeColor = ContextCompat.getColor(this, R.color.cc_amber)
            // 4 dp amber outline, which is 12 px at density 3.
            ui.vActionCard.strokeWidth = (4 * resources.displayMetrics.density).toInt()
        } else if (state.onBreak) {
            ui.vActionState.text = breakStateText(state)
            ui.vActionState.visibility = View.VISIBLE
            banner("You are on a break. Tap RESUME SHIFT when you are back with the client.")
        } else if (paused) {
            // The shift was paused elsewhere; break buttons stay hidden while it lasts.
            ui.vActionState.text = SpannableString(
                "Shift paused\nThis shift was paused in the Homestead web app. " +
                    "Resume it there, or complete the shift here."
            ).apply {
                // 12 is the length of Shift paused, so only that first line is bold.
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    12,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            ui.vActionState.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            ui.vActionState.setTextColor(ContextCompat.getColor(this, R.color.cc_body))
            ui.vActionState.visibility = View.VISIBLE
            ui.vActionCard.strokeColor = ContextCompat.getColor(this, R.color.cc_amber)
            ui.vActionCard.strokeWidth = (4 * resources.displayMetrics.density).toInt()
        } else if (!forToday && !clockedIn) {
            // shown is non-null here, because forToday is true whenever shown is null.
            banner(
                "This visit is ${app.schedule.dayLabel(shown!!).lowercase()}, not today, so " +
                    "you cannot clock in to it yet. It is here so you can see what is " +
                    "coming. If you are with the client now, call the office."
            )
        } else if (!forToday && clockedIn) {
            // Same non-null reasoning as the branch above.
            banner(
                "This visit started ${app.schedule.dayLabel(shown!!).lowercase()} and has " +
                    "not been clocked out. You can still clock out here."
            )
        } else if (!clockedIn && !clockedOutToServer) {
            // No current action to describe.
            ui.vActionState.visibility = View.GONE
        }
        // Without a cached record, say so unless another banner is already shown.
        if (ui.vBanner.isGone && shown == null && !clockedOut) {
            // Repeats the bindHeader message, since the banner was hidden at the start of this
            // method.
            banner(
                "This phone has no downloaded details for this visit. You can still " +
                    "record your times and they will reach the office. Sign below or " +
                    "record why you or the client cannot sign."
            )
        }
        // Tell the caregiver that a GPS fix is being waited for.
        if (locating > 0) {
            // Called last, so the GPS wait message replaces any other banner text.
            banner(LOCATION_WAIT)
        }
    }

    /**
     * Draws the transport buttons, reminder, queued marker, last trip and notice; closed is true
     * once the clock-out reached the server.
     */
    private fun bindTransport(
        local: ShiftRepository.LocalVisitState,
        onTransport: Boolean,
        canWork: Boolean,
        canceled: Boolean,
        closed: Boolean
    ) {
        val transport = local.transport
        // Start shows only when a break could start and transport is enabled for this visit;
        // Arrive shows only during a transport.
        ui.vTransportStart.isVisible = canWork && local.transportEnabled
        ui.vTransportArrive.isVisible = onTransport
        // Both buttons are dimmed and disabled while any transport action is saving.
        ui.vTransportStart.isEnabled = !transportSaving
        ui.vTransportArrive.isEnabled = !transportSaving
        ui.vTransportStart.alpha = if (ui.vTransportStart.isEnabled) 1f else 0.6f
        ui.vTransportArrive.alpha = if (ui.vTransportArrive.isEnabled) 1f else 0.6f

        // The vaReminder view stays until the visit is canceled or the clock-out is delivered.
        ui.vTransportVa.isVisible = local.vaReminder && !canceled && !closed
        ui.vTransportQueued.isVisible = transport.queued && !canceled

        // The last completed trip, shown beside Start/Arrive.
        val start = transport.lastTripStartMs
        val end = transport.lastTripEndMs
        // Both ends must exist and be in order, and the line is not shown during a transport or on
        // a canceled visit.
        if (!onTransport && !canceled && start != null && end != null && end >= start) {
            // Minutes are counted across whole-minute boundaries. A trip from 9:00:50 to 9:01:10
            // shows 1 min; one from 9:00:10 to 9:00:50 shows 0 min.
            val minutes = (end / 60_000L) - (start / 60_000L)
            ui.vTransportLast.text = "Last transport: " +
                "${transportClock(start)} – ${transportClock(end)} " +
                "($minutes min)"
            ui.vTransportLast.visibility = View.VISIBLE
        } else {
            ui.vTransportLast.visibility = View.GONE
        }

        // A null notice hides the line.
        val notice = app.shifts.transportNotice(appointmentId)
        ui.vTransportNotice.text = notice.orEmpty()
        ui.vTransportNotice.visibility = if (notice == null) View.GONE else View.VISIBLE
    }

    /**
     * Formats as h:mm a in the visit's display zone and the phone's locale, then lets that zone
     * decorate the text.
     */
    private fun transportClock(utcMillis: Long): String =
        app.schedule.displayZone(visit).let { zone ->
            zone.decorate(
                DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())
                    .format(Instant.ofEpochMilli(utcMillis).atZone(zone.zoneId))
            )
        }

    // Starting transport is confirmed first; arrival is not.
    private fun confirmTransportStart() {
        // Nothing opens while a transport action is already saving.
        if (transportSaving) return
        AlertDialog.Builder(this)
            .setTitle("Clock out for transport?")
            .setMessage(
                "Your visit pauses while you drive. The drive is paid. Tap ARRIVED — " +
                    "CLOCK IN when you get there."
            )
            .setPositiveButton("Yes, start transport") { _, _ ->
                transportTap("transport_start")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun transportTap(action: String) {
        // Also returns early when clockLocationAllowed, from LocationActivity, is false.
        if (transportSaving || !clockLocationAllowed()) return
        // The open transport's start event id goes with both start and arrive; when it is null,
        // org.json's put leaves the key out.
        val startId = app.shifts.localState(appointmentId).transport.startEventId
        try {
            app.clocks.start(
                appointmentId,
                action,
                app.shifts.nowUtc(),
                extras = JSONObject().put("start_event_id", startId)
            )
            // Redraws so the buttons reflect whatever state start left.
            refreshButtons()
        } catch (error: Exception) {
            toast("Not saved. Please check location and try again.")
        }
    }

    /**
     * Only a view switch: nothing is saved, and refreshButtons turns it back off if the clock is
     * not active or a transport is running.
     */
    private fun enterWrapUpMode() {
        wrapUpMode = true
        // Warm up the location fix before the clock-out.
        app.location.prefetch()
        refreshButtons()
        ui.vScroll.post {
            // Posted so the card is laid out and visible before its top is read.
            ui.vScroll.smoothScrollTo(0, ui.vSignaturesCard.top)
        }
    }

    /**
     * Refused while a clock-out saves, matching the back handler.
     */
    private fun leaveWrapUpMode() {
        if (clockOutSaving) {
            toast("Still saving your clock-out — one moment.")
            return
        }
        wrapUpMode = false
        refreshButtons()
        ui.vScroll.post {
            ui.vScroll.smoothScrollTo(0, ui.vActionCard.top)
        }
    }

    // ---- clock out status ----------------------------------------------------

    private fun showClockOutStatus(status: ShiftRepository.ClockOutStatus) {
        // Hidden only when no clock-out is saving and none is recorded.
        val hide = !clockOutSaving && status is ShiftRepository.ClockOutStatus.NotRecorded
        ui.vClockOutStatus.visibility = if (hide) View.GONE else View.VISIBLE
        if (hide) return

        ui.vClockOutStatus.text = if (clockOutSaving) {
            "Clocking out — saving signatures… please wait"
        } else clockOutStatusText(status)
        // Green for delivered, red for needs review, amber for queued, retrying or still saving.
        val (bg, fg) = when (status) {
            is ShiftRepository.ClockOutStatus.Delivered ->
                R.color.cc_green_tint to R.color.cc_green_dark
            is ShiftRepository.ClockOutStatus.NeedsReview ->
                R.color.cc_red_tint to R.color.cc_red_dark
            else ->
                R.color.cc_amber_tint to R.color.cc_amber_dark
        }
        ui.vClockOutStatus.setBackgroundColor(ContextCompat.getColor(this, bg))
        ui.vClockOutStatus.setTextColor(ContextCompat.getColor(this, fg))
    }

    // Worded for the person holding the phone, not for the programmer.
    private fun clockOutStatusText(status: ShiftRepository.ClockOutStatus): String = when (status) {
        is ShiftRepository.ClockOutStatus.NotRecorded -> ""
        is ShiftRepository.ClockOutStatus.Queued ->
            "✓ Clock-out saved on this phone. It will be sent to the office when there is a signal."
        is ShiftRepository.ClockOutStatus.Retrying -> "Sending… will keep trying"
        is ShiftRepository.ClockOutStatus.Delivered -> "✓ Sent to the office"
        is ShiftRepository.ClockOutStatus.NeedsReview ->
            "⚠ The office hasn't accepted this — needs attention\n${status.reason}\n" +
                "Contact the office to review this clock-out. Do not clock out again."
    }

    // ---- break ---------------------------------------------------------------

    // The break type and how long the break has run.
    private fun breakStateText(local: ShiftRepository.LocalVisitState): String {
        // Example: a type of " lunch " becomes Lunch break; a blank or null type gives no type
        // line.
        val type = local.breakType?.trim()?.takeIf { it.isNotBlank() }?.let {
            it.replaceFirstChar { c -> c.titlecase(Locale.getDefault()) } + " break"
        }
        val started = local.breakStartedAtUtcMillis?.let {
            // Elapsed minutes round down and never go negative: 5.5 minutes reads 5 min, and under
            // a minute, or a start in the future, reads just started.
            val minutes = ((System.currentTimeMillis() - it).coerceAtLeast(0) / 60_000).toInt()
            if (minutes < 1) "On break - just started" else "On break - ${minutes} min"
        } ?: "On break"
        // Lines are joined with a newline; without a start time, On break still appears.
        return listOfNotNull(type, started).joinToString("\n")
    }

    private fun clockIn() {
        // Ignored while a clock-in is saving or location is not allowed.
        if (clockInSaving || !clockLocationAllowed()) return
        try {
            // The tap time from app.shifts.nowUtc is what is recorded.
            app.clocks.start(appointmentId, "clock_in", app.shifts.nowUtc())
            refreshButtons()
        } catch (error: Exception) {
            toast("Not saved. Please check location and try again.")
        }
    }

    /**
     * Returns the launched Job, which the callers here ignore. The steps are: mark saving, wait
     * for a fix, build the GPS payload, add the break type or the open break reference, enqueue on
     * the IO dispatcher, then run after().
     */
    private fun breakEdge(action: String): Job =
        lifecycleScope.launch {
            // One break edge at a time: a second tap while this one waits for a location is ignored.
            if (breakSaving) return@launch
            breakSaving = true
            refreshButtons()
            try {
                // locate can wait for a cold fix; breakSaving keeps both break buttons off
                // meanwhile.
                val fix = locate()
                val payload = gpsPayload(fix)
                if (action == "break_start") {
                    // Rest is the only break this app starts.
                    payload.put("break_type", "rest")
                } else {
                    // Read the current break reference before ending the break.
                    val ref = withContext(Dispatchers.IO) {
                        BreakEdgeOpenBreakRef(this@VisitActivity).run()
                    }
                    // A blank or missing reference is left out of the payload.
                    ref?.takeIf { it.isNotBlank() }?.let {
                        payload.put("break_ref", it)
                    }
                }
                withContext(Dispatchers.IO) {
                    BreakEdgeEnqueue(this@VisitActivity, action, payload).run()
                }
                after(
                    if (action == "break_start")
                        "Break started." + gpsSuffix(fix)
                    else
                        "Break ended." + gpsSuffix(fix)
                )
            } catch (_: Throwable) {
                toast("Could not save the break. Please tap the button again.")
            } finally {
                // Always cleared, so the buttons come back after success or failure.
                breakSaving = false
                refreshButtons()
            }
        }

    // ---- other screens -------------------------------------------------------

    private fun open(screen: Class<out AppCompatActivity>) {
        // Passes the same appointment id, so the next screen shows this visit.
        startActivity(Intent(this, screen).putExtra(EXTRA_ID, appointmentId))
    }

    // ---- notes ------------------------------------------------------------------

    // The wording beside the box follows the radio.
    private fun bindNoteKind() {
        // Recomputed on every radio change and once in onCreate.
        ui.vNoteKindWhy.text = if (ui.vKindMeeting.isChecked)
            "For a care conference, a family meeting or a visit from a supervisor. " +
                "It is filed as a meeting, not as a visit note."
        else
            "For what you saw and did during the visit."
    }

    private fun saveNote() {
        // The guards match the disabled state that refreshButtons draws.
        if (noteSaving || clockOutSaving || noteDraftUnreadable) return
        val text = ui.vNotes.text?.toString()?.trim().orEmpty()
        // Whitespace alone counts as empty.
        if (text.isEmpty()) {
            toast("Write your note first, then tap save.")
            return
        }
        val meeting = ui.vKindMeeting.isChecked
        // Set before the coroutine starts, so a second tap is refused straight away.
        noteSaving = true
        refreshButtons()
        toast("Saving…")
        // Taken at the tap, before the location wait, so the note keeps that time.
        val capturedAt = app.shifts.nowUtc()
        lifecycleScope.launch {
            try {
                val fix = locate()
                withContext(Dispatchers.IO) {
                    SaveNoteEnqueue(this@VisitActivity, meeting, fix, text, capturedAt).run()
                }
                // Clear the box only if the text was not changed while saving.
                if (ui.vNotes.text?.toString()?.trim() == text) ui.vNotes.setText("")
                // Checking the visit radio fires the kind listener, and clearing the box fires the
                // text watcher. Both rewrite the draft with what is left in the box.
                ui.vKindVisit.isChecked = true
                after(
                    if (meeting) "Meeting note saved on this phone. It will reach the office by itself."
                    else "Note saved on this phone. It will reach the office by itself."
                )
            } catch (_: Throwable) {
                // The box is not cleared on failure, so the text can be saved again.
                toast("Could not save the note. Your text is still here — please tap Save again.")
            } finally {
                noteSaving = false
                refreshButtons()
            }
        }
    }

    // ---- clock out ---------------------------------------------------------------

    private fun clockOut() {
        // The flow runs client signature or reason, then caregiver signature or reason, then an
        // optional break confirmation, then finishClockOut. Each step starts only from the
        // previous step's callback.
        if (clockOutSaving || noteSaving || signaturePhotoBusy()) return
        // Stops a second flow while a signature dialog is already open.
        if (reasonDialog?.isShowing == true) return
        collectSignatureReason(caregiver = false) { clientReason ->
            collectCaregiverReason(clientReason)
        }
    }

    /**
     * Runs once the client side is settled, passing its reason, which is null when signed, along.
     */
    private fun collectCaregiverReason(
        clientReason: MissingSignatureReason?
    ) = collectSignatureReason(caregiver = true) { caregiverReason ->
        finishClockOutWithBreakConfirmation(clientReason, caregiverReason)
    }

    // First detect a drawing that was not accepted, giving the caregiver a
    // chance to sign again. Only then record why no signature exists.
    private fun collectSignatureReason(
        caregiver: Boolean,
        onRecorded: (MissingSignatureReason?) -> Unit
    ) {
        // One flow serves both signers; only the pad and the photo differ.
        val pad = if (caregiver) ui.vCaregiverSignature else ui.vClientSignature
        val photo = if (caregiver) caregiverSignaturePhoto else signaturePhoto
        // ClockOutFeedback.signatureRoute picks the route from three inputs: whether a photo
        // exists, whether the pad has ink and whether the pad holds a signature.
        when (
            ClockOutFeedback.signatureRoute(
                photo != null,
                pad.hasInk(),
                pad.hasSignature()
            )
        ) {
            // Signed by photo or pad: continue with no reason.
            ClockOutFeedback.SignatureRoute.ACCEPTED -> onRecorded(null)
            ClockOutFeedback.SignatureRoute.REJECTED -> {
                // Sign again clears the pad and ends the flow, so CLOCK OUT must be tapped again;
                // the other button goes on to the reason dialog.
                reasonDialog =
                    AlertDialog.Builder(this)
                        .setTitle(
                            if (caregiver) {
                                "Your signature wasn't accepted"
                            } else {
                                "The client's signature wasn't accepted"
                            }
                        )
                        .setMessage(pad.rejectionReason())
                        .setPositiveButton("Sign again") { _, _ -> pad.clear() }
                        .setNegativeButton("Clock out without it") { _, _ ->
                            showMissingSignatureReason(caregiver, onRecorded)
                        }
                        .show()
            }
            ClockOutFeedback.SignatureRoute.MISSING ->
                showMissingSignatureReason(caregiver, onRecorded)
        }
    }

    // A reason must be chosen before clocking out without a signature.
    private fun showMissingSignatureReason(
        caregiver: Boolean,
        onRecorded: (MissingSignatureReason?) -> Unit
    ) {
        // The caregiver gets three codes and the client six. Both lists end with other, which the
        // checks below rely on through lastIndex and the code.
        val codes = if (caregiver) {
            listOf(
                "device_problem" to "Device problem",
                "unable" to "Unable",
                "other" to "Other"
            )
        } else {
            listOf(
                "asleep" to "Asleep",
                "unable" to "Unwell or unable",
                "refused" to "Refused",
                "not_present" to "Not present",
                "device_problem" to "Device problem",
                "other" to "Other"
            )
        }
        val radios = RadioGroup(this)
        // Each radio's tag is its index in codes, so a selection maps back to a code without
        // depending on the generated ids.
        codes.forEachIndexed { index, (_, label) ->
            radios.addView(
                RadioButton(this).apply {
                    id = View.generateViewId()
                    tag = index
                    text = label
                }
            )
        }
        val reason = EditText(this).apply {
            hint = "Add a sentence (optional)"
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // The optional text is capped at 500 characters.
            filters = arrayOf(InputFilter.LengthFilter(500))
        }
        radios.setOnCheckedChangeListener { group, checkedId ->
            val selected = group.findViewById<RadioButton>(checkedId)?.tag as? Int
            // The hint asks for a reason only when the last entry, other, is chosen; any earlier
            // error is cleared on each change.
            reason.hint =
                if (selected == codes.lastIndex) "Please say why (at least 3 characters)"
                else "Add a sentence (optional)"
            reason.error = null
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 20 dp of side padding, converted to pixels by the screen density.
            val p = (20 * resources.displayMetrics.density).toInt()
            setPadding(p, 0, p, 0)
            addView(radios)
            addView(reason)
        }
        val scroll = ScrollView(this).apply { addView(content) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (caregiver) "You have not signed" else "The client has not signed"
            )
            .setMessage(
                "Choose a reason. You can still clock out. The office will see " +
                    "the reason with this visit."
            )
            .setView(scroll)
            .setPositiveButton("Record and clock out", null)
            .setNegativeButton("Go back and sign", null)
            .create()
        reasonDialog = dialog
        // The positive button's listener is replaced after show, so an invalid entry keeps the
        // dialog open; the builder's listener would dismiss it. Go back and sign just closes the
        // dialog and ends the flow.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val index = radios.findViewById<RadioButton>(
                    radios.checkedRadioButtonId
                )?.tag as? Int
                if (index == null) {
                    toast(
                        if (caregiver) "Please choose why you have not signed."
                        else "Please choose why the client has not signed."
                    )
                    return@setOnClickListener
                }
                val text = reason.text?.toString()?.trim().orEmpty()
                val selectedCode = codes[index].first
                // Example: other with ok is rejected and other with n/a passes; any other code
                // accepts empty text.
                if (selectedCode == "other" && text.length < 3) {
                    reason.error = "Please say why (at least 3 characters)."
                    return@setOnClickListener
                }
                dialog.dismiss()
                // The chosen code and the trimmed text, which may be empty, are passed on.
                onRecorded(MissingSignatureReason(selectedCode, text))
            }
        }
        dialog.show()
    }

    private fun finishClockOutWithBreakConfirmation(
        clientReason: MissingSignatureReason?,
        caregiverReason: MissingSignatureReason?
    ) {
        // The break state is read now, after the signature dialogs, not when CLOCK OUT was tapped.
        val onBreak = app.shifts.localState(appointmentId).onBreak
        if (!onBreak) {
            finishClockOut(clientReason, caregiverReason)
            return
        }
        // Cancel leaves everything as it was; nothing has been saved yet.
        AlertDialog.Builder(this)
            .setTitle("End break and clock out?")
            .setMessage(
                "You are still on a break. Clocking out now will end the break at this " +
                    "time. The office may need to correct it."
            )
            .setPositiveButton("Clock out") { _, _ ->
                finishClockOut(clientReason, caregiverReason)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun finishClockOut(
        clientReason: MissingSignatureReason?,
        caregiverReason: MissingSignatureReason?
    ) {
        // The second dialog can be delayed while the first is open. Re-check
        // immediately before the real write.
        if (clockOutSaving || noteSaving || !clockLocationAllowed()) return
        // When the touchscreen signatures were captured.
        val capturedAt =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.now())
        // The note is trimmed and written to the draft first; if that write fails, nothing is sent
        // to app.clocks.
        val note = ui.vNotes.text?.toString()?.trim().orEmpty()
        try {
            app.shifts.saveNoteDraft(noteDraftKey, note, ui.vKindMeeting.isChecked)
        } catch (_: Exception) {
            noteDraftUnreadable = true
            refreshButtons()
            toast("Clock-out has not been saved. Your encrypted note draft and signatures " +
                "are still here. Please contact the office.")
            return
        }
        val occurredAt = app.shifts.nowUtc()
        // A photo wins over the pad: strokes are exported only when there is no photo, and
        // toDataUrl may still give null.
        val stroke = if (signaturePhoto == null) ui.vClientSignature.toDataUrl() else null
        val caregiverStroke =
            if (caregiverSignaturePhoto == null) ui.vCaregiverSignature.toDataUrl() else null
        // Each signer gets one of three things: the photo method with its capture time, the
        // touchscreen method with this call's time, or a missing reason code and text. A signer
        // with no photo, no stroke and no reason gets none of these fields.
        val payload = JSONObject().apply {
            put("device_id", "android-${app.auth.deviceId()}")
            if (stroke != null) put("client_signature_data", stroke)
            if (signaturePhoto != null) {
                put("client_signature_method", "image_upload")
                // If the time is null, org.json's put leaves the key out.
                put("client_signature_captured_at", signatureCapturedAt)
            } else if (stroke != null) {
                put("client_signature_method", "touchscreen")
                put("client_signature_captured_at", capturedAt)
            } else if (clientReason != null) {
                put("client_signature_missing_reason_code", clientReason.code)
                put("client_signature_missing_reason_text", clientReason.text)
            }
            if (caregiverStroke != null) {
                put("caregiver_signature_data", caregiverStroke)
            }
            if (caregiverSignaturePhoto != null) {
                put("caregiver_signature_method", "image_upload")
                put("caregiver_signature_captured_at", caregiverSignatureCapturedAt)
            } else if (caregiverStroke != null) {
                put("caregiver_signature_method", "touchscreen")
                put("caregiver_signature_captured_at", capturedAt)
            } else if (caregiverReason != null) {
                put("caregiver_signature_missing_reason_code", caregiverReason.code)
                put("caregiver_signature_missing_reason_text", caregiverReason.text)
            }
        }
        // Extras carry the note, draft key, photo paths and raw strokes alongside the clock-out.
        val extras = JSONObject().apply {
            put("notes", note)
            put("draft_key", noteDraftKey)
            put("client_photo", signaturePhoto?.absolutePath)
            put("caregiver_photo", caregiverSignaturePhoto?.absolutePath)
            put("client_strokes", ui.vClientSignature.snapshot())
            put("caregiver_strokes", ui.vCaregiverSignature.snapshot())
        }
        try {
            app.clocks.start(
                appointmentId,
                "clock_out",
                occurredAt,
                payload,
                extras
            )
            // Set only when the start call left a clock-out in flight for this visit. The
            // result handler then clears the saved form and reloads the visit, rather
            // than only redrawing the buttons.
            observedClockOutSave = clockOutSaving
            refreshButtons()
        } catch (error: Exception) {
            toast("Could not save your clock-out. Your signatures are still here. " +
                "Please check location and try again.")
        }
    }

    /**
     * code is one of the keys offered in showMissingSignatureReason; text is trimmed and may be
     * empty.
     */
    private data class MissingSignatureReason(val code: String, val text: String)

    // ---- location ------------------------------------------------------------

    // Waits for a location fix, telling the caregiver while a cold fix is awaited.
    private suspend fun locate(): LocationCapture.Fix {
        /**
         * Only a cold wait raises the counter and shows the banner; a ready fix goes straight
         * through.
         */
        val waiting = !app.location.ready()
        if (waiting) {
            locating++
            refreshButtons()
        }
        return try {
            // app.location.current runs on the IO dispatcher; the finally block lowers the counter
            // even if it throws or the coroutine is cancelled.
            withContext(Dispatchers.IO) { app.location.current() }
        } finally {
            if (waiting) {
                // The redraw is skipped on a screen that is destroyed or finishing.
                locating--
                if (!isDestroyed && !isFinishing) refreshButtons()
            }
        }
    }

    // The action still happens without a position; only the fields that exist
    // are recorded.
    internal fun gpsPayload(
        fix: LocationCapture.Fix,
        owner: GpsOwner? = app.gps.owner()
    ): JSONObject {
        // Example: a fix with latitude and longitude, no accuracy and observedAtMs 0 gives just
        // those two fields, plus whatever the owner adds.
        val payload = JSONObject()
        fix.latitude?.let { payload.put("latitude", it) }
        fix.longitude?.let { payload.put("longitude", it) }
        fix.accuracyMeters?.let { payload.put("accuracy", it) }
        // The observation time is written as an ISO-8601 UTC instant, together with whether it was
        // a last-known position; both are skipped when no time is known.
        if (fix.observedAtMs > 0L) {
            payload.put(
                "location_observed_at",
                Instant.ofEpochMilli(fix.observedAtMs).toString()
            )
            payload.put("location_is_last_known", fix.isLastKnown)
        }
        // Ties the record to the GPS owner, also when there is no position.
        owner?.put(payload)
        return payload
    }

    /**
     * Empty when there was a position; otherwise it adds a note to the toast.
     */
    private fun gpsSuffix(fix: LocationCapture.Fix): String =
        if (fix.hasPosition) "" else " (no location was available, so none was recorded)"

    // After an action: reconcile the location service, tell the caregiver,
    // try to send right away and reload the visit.
    private fun after(message: String) {
        VisitLocationService.reconcile(this, true)
        toast(message)
        refreshButtons()
        // The sync runs in the screen's scope. A failure is swallowed, and the visit reloads
        // either way unless the screen is destroyed or finishing.
        lifecycleScope.launch {
            // Best effort only.
            runCatching { app.sync.syncNow() }
            if (!isDestroyed && !isFinishing) refreshVisit()
        }
    }

    internal fun refreshVisit() {
        // The visit is reloaded before the header, the signature wording and the buttons read it.
        visit = app.schedule.visit(appointmentId)
        bindHeader()
        bindSignatureRules()
        refreshButtons()
    }

    private fun bindSignatureRules() {
        // The wording depends only on app.shifts.signaturesRequired for the current visit, which
        // may be null.
        ui.vSignatureWhy.text = if (app.shifts.signaturesRequired(visit)) {
            "You and the client can sign below or take photos of your signatures on paper. " +
                "If either of you cannot sign, record why and clock out."
        } else {
            "You can collect signatures for this visit. If you or the client have not " +
                "signed, record why and clock out."
        }
    }

    private fun launchSignatureCamera() {
        // Refused while a clock-out or note saves or any photo is busy, so only one camera or
        // import runs at a time.
        if (clockOutSaving || noteSaving || signaturePhotoBusy()) return
        var target: File? = null
        try {
            target = signaturePhotos.newCameraFile()
            // Stored before launch so the result callback and signaturePhotoBusy see it, and so
            // the bundle keeps it across recreation.
            pendingSignatureCamera = target
            // The camera writes through a content URI from FileProvider, using the authority built
            // from the package name.
            takeSignaturePhoto.launch(
                FileProvider.getUriForFile(
                    this, "$packageName.incident-photos", target
                )
            )
            refreshButtons()
        } catch (_: Exception) {
            // A failed launch removes the camera file and clears the pending state.
            target?.let { signaturePhotos.deleteCamera(it) }
            pendingSignatureCamera = null
            toast("The camera could not be opened. You can still record why the client " +
                "cannot sign and clock out.")
            refreshButtons()
        }
    }

    private fun importSignaturePhoto(source: File) {
        // A second import while one runs is ignored.
        if (photoProcessing) return
        photoProcessing = true
        refreshButtons()
        lifecycleScope.launch {
            var managed: File? = null
            var cancelled = false
            var adopted = false
            try {
                withContext(Dispatchers.IO) {
                    // ImportSignaturePhoto runs on the IO dispatcher, and its imported file
                    // becomes the candidate.
                    managed = ImportSignaturePhoto(this@VisitActivity, source).apply { run() }.imported
                }
                // The old photo is deleted only after the new one exists, so a failed import keeps
                // the previous photo.
                signaturePhoto?.let(signaturePhotos::delete)
                signaturePhoto = managed
                signatureCapturedAt = pendingSignatureCapturedAt
                adopted = true
                // Clearing the pad leaves the photo as the only client signature.
                ui.vClientSignature.clear()
                showSignaturePhoto()
            } catch (error: CancellationException) {
                cancelled = true
                throw error
            } catch (_: Exception) {
                toast("That photo could not be saved. Try again, or record why the client " +
                    "cannot sign and clock out.")
            } finally {
                // A managed copy that was made but not adopted is deleted.
                if (!adopted) managed?.let(signaturePhotos::delete)
                // After a cancellation the camera file is kept so a recreated
                // screen can import it again.
                if (!cancelled || isFinishing) {
                    signaturePhotos.deleteCamera(source)
                    pendingSignatureCamera = null
                    pendingSignatureCapturedAt = null
                }
                photoProcessing = false
                refreshButtons()
            }
        }
    }

    internal fun showSignaturePhoto() {
        // The thumbnail is built on the main thread; a null photo clears the image.
        ui.vSignaturePhoto.setImageBitmap(signaturePhoto?.let(signaturePhotos::thumbnail))
        ui.vSignaturePhoto.visibility =
            if (signaturePhoto == null) View.GONE else View.VISIBLE
        ui.vRemoveSignaturePhoto.visibility =
            if (signaturePhoto == null) View.GONE else View.VISIBLE
    }

    private fun removeSignaturePhoto() {
        // Also reached from a pad touch, so the same guards apply there.
        if (clockOutSaving || noteSaving || signaturePhotoBusy()) return
        signaturePhoto?.let(signaturePhotos::delete)
        signaturePhoto = null
        // The capture time goes with the photo.
        signatureCapturedAt = null
        showSignaturePhoto()
    }

    /**
     * Caregiver twin of launchSignatureCamera, writing pendingCaregiverSignatureCamera.
     */
    private fun launchCaregiverSignatureCamera() {
        if (clockOutSaving || noteSaving || signaturePhotoBusy()) return
        var target: File? = null
        try {
            target = signaturePhotos.newCameraFile()
            pendingCaregiverSignatureCamera = target
            takeCaregiverSignaturePhoto.launch(
                FileProvider.getUriForFile(
                    this,
                    "$packageName.incident-photos",
                    target
                )
            )
            refreshButtons()
        } catch (_: Exception) {
            target?.let { signaturePhotos.deleteCamera(it) }
            pendingCaregiverSignatureCamera = null
            toast("The camera could not be opened. You can still record why you cannot " +
                "sign and clock out.")
            refreshButtons()
        }
    }

    /**
     * Caregiver twin of importSignaturePhoto, with the same adoption, cleanup and cancellation
     * rules for the caregiver fields.
     */
    private fun importCaregiverSignaturePhoto(source: File) {
        if (caregiverPhotoProcessing) return
        caregiverPhotoProcessing = true
        refreshButtons()
        lifecycleScope.launch {
            var managed: File? = null
            var cancelled = false
            var adopted = false
            try {
                withContext(Dispatchers.IO) {
                    managed = ImportCaregiverSignaturePhoto(this@VisitActivity, source)
                        .apply { run() }.imported
                }
                // As with the client, the old caregiver photo goes only once the new one exists.
                caregiverSignaturePhoto?.let(signaturePhotos::delete)
                caregiverSignaturePhoto = managed
                caregiverSignatureCapturedAt = pendingCaregiverSignatureCapturedAt
                adopted = true
                ui.vCaregiverSignature.clear()
                showCaregiverSignaturePhoto()
            } catch (error: CancellationException) {
                cancelled = true
                throw error
            } catch (_: Exception) {
                toast("That photo could not be saved. Try again, or record why you cannot " +
                    "sign and clock out.")
            } finally {
                if (!adopted) managed?.let(signaturePhotos::delete)
                // After a cancellation the camera file is kept so a recreated
                // screen can import it again.
                if (!cancelled || isFinishing) {
                    signaturePhotos.deleteCamera(source)
                    pendingCaregiverSignatureCamera = null
                    pendingCaregiverSignatureCapturedAt = null
                }
                caregiverPhotoProcessing = false
                refreshButtons()
            }
        }
    }

    /**
     * Caregiver twin of showSignaturePhoto.
     */
    internal fun showCaregiverSignaturePhoto() {
        ui.vCaregiverSignaturePhoto.setImageBitmap(
            caregiverSignaturePhoto?.let(signaturePhotos::thumbnail)
        )
        ui.vCaregiverSignaturePhoto.visibility =
            if (caregiverSignaturePhoto == null) View.GONE else View.VISIBLE
        ui.vRemoveCaregiverSignaturePhoto.visibility =
            if (caregiverSignaturePhoto == null) View.GONE else View.VISIBLE
    }

    /**
     * Caregiver twin of removeSignaturePhoto, also reached from a touch on the caregiver pad.
     */
    private fun removeCaregiverSignaturePhoto() {
        if (clockOutSaving || noteSaving || signaturePhotoBusy()) return
        caregiverSignaturePhoto?.let(signaturePhotos::delete)
        caregiverSignaturePhoto = null
        caregiverSignatureCapturedAt = null
        showCaregiverSignaturePhoto()
    }

    /**
     * A camera counts as busy from launch until its result is handled, not only while a file is
     * importing.
     */
    private fun signaturePhotoBusy(): Boolean =
        photoProcessing || caregiverPhotoProcessing ||
            pendingSignatureCamera != null || pendingCaregiverSignatureCamera != null

    override fun onDestroy() {
        // Dismissed so the dialog window is not left attached to a destroyed Activity.
        reasonDialog?.dismiss()
        // Photos stay while a kept clock form or a saving clock-out may still
        // need them; otherwise a finishing screen deletes its own photos.
        if (isFinishing &&
            !app.clocks.retainsForm(appointmentId) &&
            !clockOutSaving
        ) {
            // Managed photos and leftover camera files are removed only on a real finish with no
            // kept form and no clock-out in flight. A recreation keeps them for the next instance.
            listOfNotNull(signaturePhoto, caregiverSignaturePhoto)
                .forEach(signaturePhotos::delete)
            listOfNotNull(
                pendingSignatureCamera,
                pendingCaregiverSignatureCamera
            ).forEach(signaturePhotos::deleteCamera)
        }
        // Closed on every destroy, recreation included; the bundle key is passed to openNoteDraft
        // again by the next instance.
        app.shifts.closeNoteDraft(noteDraftKey)
        super.onDestroy()
    }

    /**
     * Overwrites any earlier banner text; refreshButtons hides the banner before calling this.
     */
    private fun banner(text: String) {
        ui.vBanner.text = text
        ui.vBanner.visibility = View.VISIBLE
    }

    /**
     * Every message here uses the long duration.
     */
    internal fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState, the intent extra for the appointment
     * id, and the GPS wait text.
     */
    companion object {
        private const val STATE_NOTE_DRAFT_KEY = "noteDraftKey"
        private const val STATE_WRAP_UP = "wrap_up_mode"
        private const val STATE_SIGNATURE_PHOTO = "signature_photo"
        private const val STATE_SIGNATURE_CAPTURED_AT = "signature_captured_at"
        private const val STATE_SIGNATURE_CAMERA = "signature_camera"
        private const val STATE_PENDING_CAPTURED_AT = "pending_signature_captured_at"
        private const val STATE_CAREGIVER_SIGNATURE_PHOTO = "caregiver_signature_photo"
        private const val STATE_CAREGIVER_SIGNATURE_CAPTURED_AT = "caregiver_signature_captured_at"
        private const val STATE_CAREGIVER_SIGNATURE_CAMERA = "caregiver_signature_camera"
        private const val STATE_CAREGIVER_PENDING_CAPTURED_AT = "pending_caregiver_signature_captured_at"
        /**
         * Public so other screens can start this one; open() also sends it to the screens started
         * from here.
         */
        const val EXTRA_ID = "appointment_id"
        private const val LOCATION_WAIT =
            "Please wait while GPS location is recorded. This may take a few seconds."
    }
}
