package us.dralemex.caregiver.update

/**
 * A negative recorded id never matches, so -1 and -1 give false.
 */
object UpdateSessionRules {
    /** A callback matches only a recorded, non-negative session id. */
    fun matches(recorded: Int, callback: Int): Boolean =
        recorded >= 0 && recorded == callback
}
