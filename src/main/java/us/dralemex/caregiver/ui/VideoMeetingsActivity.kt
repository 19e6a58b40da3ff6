/*
 * Lists the signed-in caregiver's video meetings from cached reference data and lets the user open
 * a meeting's join link. On resume the cache is rendered at once and re-rendered when downloaded
 * data arrives. Each meeting becomes a card whose Join button passes its raw join_url to
 * openMeeting, which resolves it to an http or https address or shows a toast.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.network.AgencyAddress

class VideoMeetingsActivity : OfflineDataActivity() {
    override val screen = OfflineScreenConfig(
        "Video Meetings",
        "Upcoming meetings",
        R.drawable.ic_video_24,
        R.drawable.bg_header_purple,
        null,
        R.color.cc_purple
    )

    override fun onResume() {
        super.onResume()
        // Re-render once downloaded reference data becomes available.
        observeDownloadedOnce { refreshDownloaded() }
        refreshDownloaded()
    }

    private fun refreshDownloaded() = renderCached({ app.reference.videoMeetings(app.auth.caregiverId()) }) { meetings ->
        val upcoming = meetings.filterNot {
            // Case-insensitive, so "Declined" is also dropped; a meeting with no invite_status is
            // kept as upcoming.
            ReferenceRepository.text(it, "invite_status").equals("declined", true)
        }
        if (upcoming.isEmpty()) {
            emptyState(
                "No upcoming meetings",
                "Scheduled video meetings will appear here after a sync."
            )
        } else upcoming.forEach { meeting ->
            ui.dataContent.addView(card().apply {
                val title = ReferenceRepository.text(meeting, "title") ?: "Video Meeting"
                addView(text(title, 17f, R.color.cc_body, true))
                addView(text("When: ${formatMeetingTime(app.schedule, meeting)}", 13f, R.color.cc_secondary).apply {
                    setPadding(0, dp(9), 0, 0)
                })
                // Missing host or title fields fall back to fixed labels, so every card shows all
                // three lines.
                val host = ReferenceRepository.text(meeting, "host") ?: "CareConnect Office"
                addView(text("Host: $host", 13f, R.color.cc_secondary).apply {
                    setPadding(0, dp(5), 0, 0)
                })
                addView(button("Join", R.color.cc_green) {
                    openMeeting(ReferenceRepository.text(meeting, "join_url"))
                })
            })
        }
    }

    private fun openMeeting(path: String?) {
        // Relative links are resolved against the locally stored agency address.
        val base = AgencyAddress.current(this)
        val absolute = when {
            path.isNullOrBlank() -> null
            path.startsWith("https://") || path.startsWith("http://") -> path
            // Trimming both sides keeps exactly one slash at the join, so a base ending in "/" and
            // a path starting with "/" give "base/path", not "base//path".
            base != null -> "${base.trimEnd('/')}/${path.trimStart('/')}"
            else -> null
        }
        // Uri.parse does not validate, so the scheme check rejects a base address or path that
        // yields any other scheme or none.
        val uri = absolute?.let { Uri.parse(it) }?.takeIf { it.scheme in listOf("https", "http") }
        if (uri == null) {
            Toast.makeText(
                this,
                "This meeting link is unavailable. Sync again when online.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // runCatching turns a missing handler for ACTION_VIEW into a toast instead of a crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure {
            Toast.makeText(this, "No browser is available to open this meeting.", Toast.LENGTH_LONG).show()
        }
    }
}
