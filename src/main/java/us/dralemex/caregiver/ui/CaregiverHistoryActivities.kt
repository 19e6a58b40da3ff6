package us.dralemex.caregiver.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import us.dralemex.caregiver.App

private const val PAY_QUESTIONS_MESSAGE = "Your paycheck is issued by the payroll company. Contact the office with pay questions."

private const val UNPAID_ACCOUNT_MESSAGE = "This account does not receive pay through CareConnect."

internal fun AppCompatActivity.addLateNote(app: App, appointmentId: Long) {
    val userId = app.auth.caregiverId()
    val draftKey = app.shifts.openNoteDraft(appointmentId, userId)
    // A failed draft read closes the draft and returns before any dialog is built, so nothing is
    // left open.
    val storedDraft = try {
        app.shifts.noteDraft(draftKey)
    } catch (error: Exception) {
        app.shifts.closeNoteDraft(draftKey)
        Toast.makeText(
            this,
            "The saved note could not be opened. Please contact the office.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    val input = EditText(this).apply {
        hint = "Add a new note after clock-out"
        minLines = 4
        // With no stored draft this starts empty.
        setText(storedDraft?.optString("note_text").orEmpty())
    }
    // Every edit is written to the draft. A failed write only shows a toast, and the typed text
    // stays in the field.
    input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            runCatching {
                app.shifts.saveNoteDraft(draftKey, editable?.toString().orEmpty(), false)
            }.onFailure {
                Toast.makeText(
                    this@addLateNote,
                    "Draft could not be stored. Keep this screen open and try Save.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
    // The Save listener is attached in the show listener rather than here, so a blank note or a
    // failed save leaves the dialog open.
    val dialog = AlertDialog.Builder(this)
        .setTitle("Add note after clock-out")
        .setMessage("Existing notes stay read-only. This addition records when you wrote it.")
        .setView(input)
        .setNegativeButton("Close", null)
        .setPositiveButton("Save note", null)
        .create()
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isBlank()) {
                input.error = "Write a note first"
                return@setOnClickListener
            }
            try {
                val payload = JSONObject().put("note_text", text)
                app.shifts.enqueueWithNoteDraft(
                    appointmentId = appointmentId,
                    action = "note",
                    payload = payload,
                    localTimeUtc = app.shifts.nowUtc(),
                    noteText = text,
                    userId = userId,
                    draftLocalId = draftKey,
                )
                dialog.dismiss()
                Toast.makeText(
                    this,
                    "Note saved on this phone. It will reach the office automatically.",
                    Toast.LENGTH_LONG,
                ).show()
                // The note is already queued on the phone, so sync runs after the dialog is gone.
                lifecycleScope.launch { app.sync.syncNow() }
            } catch (error: Exception) {
                input.error = "Could not save. Your text is still here; try again."
            }
        }
    }
    // Close, Save and back-out all dismiss the dialog, so this always releases the draft.
    dialog.setOnDismissListener { app.shifts.closeNoteDraft(draftKey) }
    dialog.show()
}
