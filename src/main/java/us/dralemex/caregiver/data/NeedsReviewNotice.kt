/*
 * Builds a plain-text notice for a non-empty list of queued records. It has a singular or plural
 * headline, each record's saved reason, and fixed next-step instructions.
 */
package us.dralemex.caregiver.data

fun needsReviewMessage(records: List<QueuedOperation>): String {
    // An empty list throws IllegalArgumentException, so callers must check the list first.
    require(records.isNotEmpty()) { "a needs-review message requires at least one record" }

    val reasons = records.mapIndexed { position, queued ->
        val number = position + 1
        // A missing or blank lastError falls back to fixed text, and surrounding whitespace is
        // trimmed.
        val reason = queued.lastError?.trim()?.takeIf { it.isNotEmpty() }
            ?: "No reason was saved. Call the office."
        // Numbers appear only when there are two or more records, e.g. the second of three becomes
        // "2. reason".
        if (records.size == 1) reason else "$number. $reason"
    }.joinToString("\n")

    val headline = if (records.size == 1) {
        "${records.size} record was refused by the office, so it will stay on this phone."
    } else {
        "${records.size} records were refused by the office, so they will stay on this phone."
    }

    val label = if (records.size == 1) "Office reason" else "Office reasons"

    return buildString {
        append(headline)
        append("\n\n")
        append("$label:\n")
        append(reasons)
        append("\n\n")
        append("Next: open Settings → Items the office needs to sort out, choose the record, then tap Discard this record. Discarding removes it from this phone only and does not change anything at the office. If you are unsure, call the office.")
    }
}
