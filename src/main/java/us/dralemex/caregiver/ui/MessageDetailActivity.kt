/*
 * Shows one office message from the phone's saved reference data, chosen by the id in the
 * launching intent. On each resume it hands refreshDownloaded to observeDownloadedOnce and also
 * renders at once from cache. A message that cannot be found shows an empty state instead of
 * cards.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

class MessageDetailActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Message",
        "Office message",
        R.drawable.ic_messages_24,
        R.drawable.bg_header_purple,
        null,
        R.color.cc_purple
    )

    override fun onResume() {
        super.onResume()
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() {
        // A missing extra reads as 0, which matches only a message whose "id" also reads as 0.
        val id = intent.getLongExtra(EXTRA_MESSAGE_ID, 0)
        renderCached({
            // If several messages share the id, the first one in the list is shown.
            app.reference.messages(app.auth.caregiverId()).firstOrNull { it.optLong("id") == id }
        }) { message ->
            if (message == null) emptyState("Message unavailable", "This message is not in the phone's saved inbox.")
            else {
                ui.dataContent.addView(card().apply {
                    addView(text(ReferenceRepository.text(message, "subject") ?: "No subject", 19f, R.color.cc_body, true))
                    addView(divider())
                    addView(labelValue("From", ReferenceRepository.text(message, "sender") ?: "CareConnect Office"))
                    addView(divider())
                    addView(labelValue("Sent", formatMessageTime(app.schedule, ReferenceRepository.text(message, "sent_time"))))
                })
                ui.dataContent.addView(card().apply {
                    addView(text("Message", 16f, R.color.cc_purple, true))
                    addView(divider())
                    // A missing body renders as empty text, not a placeholder.
                    addView(text(ReferenceRepository.text(message, "body") ?: "", 15f, R.color.cc_body).apply {
                        setLineSpacing(0f, 1.15f)
                    })
                })
            }
        }
    }

    /**
     * Callers must put the message id as a long under this key.
     */
    companion object { const val EXTRA_MESSAGE_ID = "message_id" }
}
