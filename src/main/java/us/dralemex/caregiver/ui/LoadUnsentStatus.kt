/*
 * Builds the unsent status from a pending count and one readable entry per needs-review operation,
 * where each lookup that fails falls back to a default instead of throwing.
 */
package us.dralemex.caregiver.ui

suspend fun SettingsActivity.loadUnsentStatus(): SettingsActivity.UnsentStatus {
        // A failed count is reported as null instead of zero.
        val pendingCount = runCatching { app.shifts.pendingCountStrict() }.getOrNull()
        // A failed load gives an empty list, a failed visit lookup gives the no-details text, and
        // a null or blank lastError gives the default reason.
        val items = runCatching { app.shifts.needsReview() }.getOrDefault(emptyList())
            .map { operation ->
                val visit = runCatching { app.schedule.visit(operation.appointmentId) }.getOrNull()
                SettingsActivity.NeedsReviewItem(
                    operation = operation,
                    visit = visit?.let {
                        "${it.displayName()} on ${formatVisitDate(it.scheduledDate)}"
                    } ?: "a visit this phone no longer has details for",
                    happened = formatOccurredAt(operation.occurredAtUtc, operation.appointmentId),
                    reason = operation.lastError?.takeIf { it.isNotBlank() } ?: "No reason was saved.",
                )
            }
        return SettingsActivity.UnsentStatus(pendingCount, items)
    }
