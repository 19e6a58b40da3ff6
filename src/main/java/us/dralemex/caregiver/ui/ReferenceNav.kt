/*
 * Fixes the set and order of navigation destinations; values() and each ordinal follow declaration
 * order, from DASHBOARD first to ASSESSMENTS last.
 */
package us.dralemex.caregiver.ui

import us.dralemex.caregiver.R

// Navigation tabs with their display label and icon resource.
enum class ReferenceNav(val label: String, val icon: Int) {
    DASHBOARD("Dashboard", R.drawable.ic_home_24),
    SCHEDULE("Schedule", R.drawable.ic_schedule_24),
    CLIENTS("Clients", R.drawable.ic_clients_24),
    CARE_PLANS("Care Plans", R.drawable.ic_care_plan_24),
    /**
     * The shown label is shortened and differs from the constant name.
     */
    MEDICATIONS("Meds", R.drawable.ic_medication_24),
    ASSESSMENTS("Assessments", R.drawable.ic_assessment_24)
}
