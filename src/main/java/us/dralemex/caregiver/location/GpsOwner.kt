/*
 * Identifies who captured a location record, and stamps or checks that identity on JSON.
 */
package us.dralemex.caregiver.location

import org.json.JSONObject

data class GpsOwner(
    val agency: String,
    val user: Long,
    val caregiver: Long
) {
    fun put(json: JSONObject): JSONObject = json
        .put("capture_agency", agency)
        .put("capture_user", user)
        .put("captured_by_caregiver_id", caregiver)

    /**
     * True when the three fields written by put equal this owner's values.
     */
    fun matches(json: JSONObject): Boolean =
        agency == json.optString("capture_agency") &&
            user == json.optLong("capture_user") &&
            caregiver == json.optLong("captured_by_caregiver_id")
}
