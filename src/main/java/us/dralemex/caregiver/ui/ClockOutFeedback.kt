package us.dralemex.caregiver.ui

object ClockOutFeedback {
    /** What clock-out does with one signer's signature. */
    enum class SignatureRoute { ACCEPTED, REJECTED, MISSING }

    /**
     * A photo or an accepted pad signature is accepted. Ink that is not a signature is rejected,
     * so the signer can sign again. Nothing at all means a missing-signature reason is asked for.
     */
    fun signatureRoute(
        hasPhoto: Boolean,
        hasInk: Boolean,
        hasSignature: Boolean,
    ): SignatureRoute = when {
        hasPhoto || hasSignature -> SignatureRoute.ACCEPTED
        hasInk -> SignatureRoute.REJECTED
        else -> SignatureRoute.MISSING
    }
}
