/*
 * Lists four states under the name Reachability, with no extra data.
 */
package us.dralemex.caregiver.data

enum class Reachability {
    AUTHED,
    UNAUTHED,
    FORBIDDEN,
    UNREACHABLE,
}
