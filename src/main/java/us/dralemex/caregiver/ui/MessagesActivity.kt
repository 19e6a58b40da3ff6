/*
 * Shows the caregiver's office messages from locally cached reference data as a list of tiles. On
 * each resume it registers refreshDownloaded with observeDownloadedOnce and also calls it at once.
 * refreshDownloaded hands renderCached a loader for this caregiver's messages and renderMessages
 * as the renderer. Each message becomes a tile styled by its read state, and tapping a tile opens
 * MessageDetailActivity with that message's id.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import org.json.JSONObject
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository

class MessagesActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Office Messages", "Messages from your office",
        R.drawable.ic_messages_24, R.drawable.bg_header_purple, null, R.color.cc_purple
    )

    override fun onResume() {
        super.onResume()
        // Both the registered callback and the direct call below run refreshDownloaded, so the
        // list is drawn now from cache and again whenever that callback fires.
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() =
        renderCached({ app.reference.messages(app.auth.caregiverId()) }) { renderMessages(it) }

    private fun renderMessages(messages: List<JSONObject>) {
        if (messages.isEmpty()) {
            emptyState("No office messages", "Messages from your office will appear here after a sync.")
            return
        }
        for (message in messages) {
            // When is_read is absent, optBoolean returns false, so the message counts as unread
            // and gets the highlighted styling.
            val unread = !message.optBoolean("is_read", false)
            val tile = card(padding = 16, bottomMargin = 12).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(12).toFloat()
                    // Unread tiles get a purple tint fill and a 1dp purple border; read tiles are
                    // plain white with no border.
                    setColor(ContextCompat.getColor(this@MessagesActivity,
                        if (unread) R.color.cc_purple_tint else R.color.cc_white))
                    if (unread) setStroke(dp(1), ContextCompat.getColor(this@MessagesActivity, R.color.cc_purple))
                }
            }
            val header = horizontal()
            // A missing sender falls back to the office name, so the header row never has an empty
            // title.
            header.addView(text(ReferenceRepository.text(message, "sender") ?: "CareConnect Office", 15f, R.color.cc_body, bold = true).weight())
            if (unread) header.addView(badge("New", "active"))
            header.addView(text(formatMessageTime(app.schedule, ReferenceRepository.text(message, "sent_time")), 12f, R.color.cc_secondary).apply {
                setPadding(dp(8), 0, 0, 0)
            })
            tile.addView(header)
            tile.addView(text(ReferenceRepository.text(message, "subject") ?: "No subject", 15f, R.color.cc_body, bold = unread).apply {
                setPadding(0, dp(8), 0, 0)
            })
            tile.addView(text(ReferenceRepository.text(message, "preview").orEmpty(), 13f, R.color.cc_secondary).apply {
                setPadding(0, dp(5), 0, 0)
                maxLines = 2
            })
            tile.isClickable = true
            tile.isFocusable = true
            tile.setOnClickListener {
                // org.json's optLong returns 0 when the id is missing, so the detail screen then
                // receives 0 as the id.
                startActivity(Intent(this, MessageDetailActivity::class.java)
                    .putExtra(MessageDetailActivity.EXTRA_MESSAGE_ID, message.optLong("id")))
            }
            ui.dataContent.addView(tile)
        }
    }
}
