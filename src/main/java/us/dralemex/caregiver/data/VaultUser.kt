/*
 * Holds a user's identity, role slugs, an algorithm name, an iteration count, and a Base64 salt
 * and verifier.
 */
package us.dralemex.caregiver.data

data class VaultUser(
    val userId: Long,
    val username: String,
    val displayName: String,
    val caregiverId: Long?,
    val roleSlugs: List<String>,
    val algo: String,
    val iterations: Int,
    val saltB64: String,
    val verifierB64: String,
)
