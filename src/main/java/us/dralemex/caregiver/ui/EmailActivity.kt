package us.dralemex.caregiver.ui

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import us.dralemex.caregiver.R
import us.dralemex.caregiver.auth.AuthRepository
import us.dralemex.caregiver.network.CareConnectClient
import us.dralemex.caregiver.security.KeyStoreCrypto
import java.util.Locale
import java.util.UUID

/**
 * Email — compose-and-send. Offers To, CC, Subject, Message and Encrypt;
 * attachments, BCC, drafts and templates stay on the website. An unsent
 * composition is kept locally until it is sent.
 */
class EmailActivity : OfflineDataActivity() {

    override val screen = OfflineScreenConfig(
        "Email",
        "Send an email",
        R.drawable.ic_email_24,
        R.drawable.bg_header_purple,
        null,
        R.color.cc_purple,
        false
    )

    private lateinit var toField: EditText
    private lateinit var ccField: EditText
    private lateinit var subjectField: EditText
    private lateinit var messageField: EditText
    private lateinit var encryptSwitch: SwitchCompat
    private lateinit var status: TextView
    private lateinit var sendButton: MaterialButton

    // Minted once per composition and kept across retries, rotation and the
    // stored draft, so a retry reuses the same token and the email is not
    // sent twice. Replaced only after a success or when the server reports
    // the token as spent.
    private var requestId = UUID.randomUUID().toString()
    // True while a send is waiting for its answer; back is blocked meanwhile.
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clears whatever the base screen put in the content area before this form is built.
        ui.dataContent.removeAllViews()

        toField = field("To", "name@example.com, \u2026", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        ccField = field("CC", "", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        subjectField = field("Subject", "", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        messageField = field("Message", "", InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
            minLines = 6
            gravity = Gravity.TOP or Gravity.START
        }
        encryptSwitch = SwitchCompat(this).apply {
            text = "Encrypt"
            textSize = 15f
            setPadding(0, dp(10), 0, 0)
        }
        status = text("", 14f, R.color.cc_body).apply {
            visibility = View.GONE
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        sendButton = button("Send", R.color.cc_purple) { sendNow() }

        ui.dataContent.addView(status)
        ui.dataContent.addView(card().apply {
            addView(label("To"))
            addView(toField)
            addView(label("CC"))
            addView(ccField)
            addView(label("Subject"))
            addView(subjectField)
            addView(label("Message"))
            addView(messageField)
            addView(encryptSwitch)
            addView(text(
                "Encrypted: recipients with a certificate get an encrypted email; " +
                    "everyone else gets a secure link and access code (72 hours, " +
                    "3 views). VA addresses need a certificate.",
                12f, R.color.cc_secondary
            ).apply { setPadding(0, dp(4), 0, 0) })
            addView(sendButton)
            addView(text(
                "Attachments, BCC, drafts and templates: use Compose on the " +
                    "website. Emails sent here appear in its Recently sent list.",
                12f, R.color.cc_secondary
            ).apply { setPadding(0, dp(12), 0, 0) })
        })

        // Always enabled, so every back press comes through here: it is blocked while sending and
        // saves the draft otherwise.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (sending) {
                    Toast.makeText(
                        this@EmailActivity,
                        "Still sending \u2014 wait for the answer.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Saved before finishing, so leaving with back keeps the composition for next
                    // time.
                    saveDraft()
                    finish()
                }
            }
        })
        // Routed through the dispatcher so the header arrow gets the same sending check and draft
        // save as system back.
        ui.dataHeader.headerBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A fresh start brings back the stored draft; a recreation restores its own state.
        if (savedInstanceState == null) loadDraft()
        if (savedInstanceState != null) {
            // If the key is absent, the id minted at construction stays.
            requestId = savedInstanceState.getString(K_REQUEST_ID) ?: requestId
            toField.setText(savedInstanceState.getString(K_TO) ?: "")
            ccField.setText(savedInstanceState.getString(K_CC) ?: "")
            subjectField.setText(savedInstanceState.getString(K_SUBJECT) ?: "")
            messageField.setText(savedInstanceState.getString(K_MESSAGE) ?: "")
            encryptSwitch.isChecked = savedInstanceState.getBoolean(K_ENCRYPT, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(K_REQUEST_ID, requestId)
        outState.putString(K_TO, toField.text.toString())
        outState.putString(K_CC, ccField.text.toString())
        outState.putString(K_SUBJECT, subjectField.text.toString())
        outState.putString(K_MESSAGE, messageField.text.toString())
        outState.putBoolean(K_ENCRYPT, encryptSwitch.isChecked)
    }

    /**
     * Sends the composition with the current request id. After a 401 it signs
     * in again with the saved credential and, if that succeeds, retries once
     * with the same id.
     */
    private fun sendNow() {
        val to = toField.text.toString().trim()
        val cc = ccField.text.toString().trim()
        val subject = subjectField.text.toString().trim()
        val message = messageField.text.toString()
        val encrypt = encryptSwitch.isChecked
        // Captured once so the first attempt and the retry after a 401 both carry the same token.
        val rid = requestId

        sending = true
        // The draft, including the request id, is stored before the request goes out, so if the
        // process dies mid-send, reopening restores the same token and the resend is not delivered
        // twice.
        saveDraft()
        setEditing(editable = false)
        showStatus("Sending\u2026", ok = null)
        lifecycleScope.launch {
            // A local function, so the retry repeats exactly the same call with the same values.
            fun send() = app.client.sendEmail(to, cc, subject, message, encrypt, rid)
            var result = withContext(Dispatchers.IO) { send() }
            if (result is CareConnectClient.Result.Unauthorized) {
                val signedIn = withContext(Dispatchers.IO) {
                    runCatching { app.auth.signInWithSavedCredential() }.getOrNull()
                }
                // Retries only when sign-in came back Online. Any other outcome, including a
                // thrown error that runCatching turns into null, leaves the Unauthorized result to
                // be shown.
                if (signedIn is AuthRepository.SignIn.Online) {
                    result = withContext(Dispatchers.IO) { send() }
                }
            }
            // Reset before the result is handled, so every outcome unlocks the form and lets back
            // work again.
            sending = false
            setEditing(editable = true)
            when (result) {
                is CareConnectClient.Result.Ok -> {
                    val body = result.body
                    // A blank or missing "message" falls back to this text, so the status line is
                    // never empty.
                    val msg = body.optString("message").ifBlank { "No answer from the office server." }
                    // A reply without "success" counts as a failure.
                    if (body.optBoolean("success", false)) {
                        toField.setText("")
                        ccField.setText("")
                        subjectField.setText("")
                        messageField.setText("")
                        // Only a completed send starts a new composition token.
                        requestId = UUID.randomUUID().toString()
                        clearDraft()
                        showStatus(msg, ok = true)
                    } else {
                        // The server says this token is used up, so the next
                        // press needs a fresh one. Otherwise the token is kept, so the next
                        // press reuses it.
                        if (body.optBoolean("request_spent", false)) {
                            requestId = UUID.randomUUID().toString()
                        }
                        val failed = body.optJSONArray("failed")
                        // A missing or empty "failed" array leaves To and CC exactly as typed.
                        if (failed != null && failed.length() > 0) {
                            // Leave only the recipients that failed, so a
                            // resend does not deliver a second copy to the others.
                            val failedSet = (0 until failed.length())
                                .map { failed.optString(it).lowercase(Locale.US) }
                                .toSet()
                            // A field none of whose recipients failed ends up empty.
                            toField.setText(keepOnly(to, failedSet))
                            ccField.setText(keepOnly(cc, failedSet))
                            showStatus("$msg Only they are left in To/CC; " +
                                "press Send to try them again.", ok = false)
                        } else {
                            showStatus(msg, ok = false)
                        }
                    }
                }
                is CareConnectClient.Result.Unauthorized -> showStatus(
                    "Please sign in again, then press Send. Your message is still here.",
                    ok = false
                )
                is CareConnectClient.Result.Forbidden -> showStatus(
                    "The server refused this phone. Call the office.", ok = false
                )
                is CareConnectClient.Result.Failed -> showStatus(result.message, ok = false)
                // Not retried automatically; the same token is kept for the next press.
                is CareConnectClient.Result.Offline -> showStatus(
                    "No connection \u2014 this email was not confirmed as sent. " +
                        "Your message is still here. Press Send when you have a " +
                        "signal; it will not be sent twice.",
                    ok = false
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving here also covers the user leaving the app or the system killing it. After a
        // success the fields are empty, so this clears the draft instead.
        saveDraft()
    }

    /**
     * Drafts are keyed per user, so one account never restores another's draft. With no user id,
     * the key ends in 0.
     */
    private fun draftKey(): String = "email_draft_${app.auth.userId() ?: 0L}"

    /**
     * Stores the composition in the encrypted prefs, or clears the stored
     * draft when every text field is blank.
     */
    private fun saveDraft() {
        // Only the four text fields count. A checked Encrypt switch on its own does not keep a
        // draft.
        if (listOf(toField, ccField, subjectField, messageField)
                .all { it.text.isNullOrBlank() }
        ) {
            clearDraft()
            return
        }
        val json = JSONObject()
            .put("to", toField.text.toString())
            .put("cc", ccField.text.toString())
            .put("subject", subjectField.text.toString())
            .put("message", messageField.text.toString())
            .put("encrypt", encryptSwitch.isChecked)
            .put("request_id", requestId)
        // A failure of the encrypted prefs drops the draft silently instead of crashing onPause or
        // back.
        runCatching {
            KeyStoreCrypto.prefs(this).edit().putString(draftKey(), json.toString()).apply()
        }
    }

    private fun loadDraft() {
        // A missing, unreadable or malformed draft leaves the fields empty and the fresh id in
        // place.
        val raw = runCatching { KeyStoreCrypto.prefs(this).getString(draftKey(), null) }
            .getOrNull() ?: return
        val draft = runCatching { JSONObject(raw) }.getOrNull() ?: return
        toField.setText(draft.optString("to"))
        ccField.setText(draft.optString("cc"))
        subjectField.setText(draft.optString("subject"))
        messageField.setText(draft.optString("message"))
        encryptSwitch.isChecked = draft.optBoolean("encrypt", false)
        // A blank stored id keeps the current one rather than sending with an empty token.
        draft.optString("request_id").ifBlank { null }?.let { requestId = it }
        showStatus("Your unsent email is back. Press Send to send it; " +
            "it will not be sent twice.", ok = null)
    }

    private fun clearDraft() {
        runCatching { KeyStoreCrypto.prefs(this).edit().remove(draftKey()).apply() }
    }

    /** Locks or unlocks every input and the Send button while a send is running. */
    private fun setEditing(editable: Boolean) {
        listOf(toField, ccField, subjectField, messageField).forEach {
            it.isEnabled = editable
        }
        encryptSwitch.isEnabled = editable
        sendButton.isEnabled = editable
    }

    /** @param ok true = green "sent", false = red error, null = working. */
    private fun showStatus(message: String, ok: Boolean?) {
        status.text = message
        status.visibility = View.VISIBLE
        val (bgRes, fgRes) = when (ok) {
            true -> R.color.cc_green_tint to R.color.cc_green
            false -> R.color.cc_red_tint to R.color.cc_red
            null -> R.color.cc_purple_tint to R.color.cc_purple
        }
        status.background = rounded(bgRes, 8f)
        status.setTextColor(ContextCompat.getColor(this, fgRes))
        // Scroll to the top so the status is seen.
        (ui.dataContent.parent as? View)?.scrollTo(0, 0)
    }

    private fun label(value: String) = text(value, 13f, R.color.cc_secondary, true)
        .apply { setPadding(0, dp(10), 0, dp(2)) }

    private fun field(description: String, hint: String, inputType: Int) =
        EditText(this).apply {
            contentDescription = description
            this.hint = hint
            this.inputType = inputType
            textSize = 15f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

    /**
     * Keeps only the recipients in [raw] whose address is in [keep], joined
     * with ", ". A "Name <address>" entry is matched on the address inside the
     * brackets, case-insensitively.
     */
    private fun keepOnly(raw: String, keep: Set<String>): String =
        raw.split(',', ';', '\n')
            .map { it.trim() }
            .filter { piece ->
                val address = Regex("<([^<>]+)>").find(piece)?.groupValues?.get(1)?.trim()
                    ?: piece
                piece.isNotEmpty() &&
                    address.lowercase(Locale.US) in keep
            }
            .joinToString(", ")

    private companion object {
        const val K_REQUEST_ID = "email_request_id"
        const val K_TO = "email_to"
        const val K_CC = "email_cc"
        const val K_SUBJECT = "email_subject"
        const val K_MESSAGE = "email_message"
        const val K_ENCRYPT = "email_encrypt"
    }
}
