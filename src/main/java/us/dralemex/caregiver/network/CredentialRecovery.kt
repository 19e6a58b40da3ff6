package us.dralemex.caregiver.network

/**
 * Renews the session when the saved credentials still work.
 *
 * A wrong password makes it forget the saved credentials; a temporary failure leaves them alone.
 */
object CredentialRecovery {
    enum class Login { POSTED, WRONG_PASSWORD, TEMPORARY_FAILURE }

    fun renew(
        login: () -> Login,
        confirm: () -> Boolean,
        forget: () -> Unit
    ): Boolean {
        return when (login()) {
            Login.TEMPORARY_FAILURE -> false
            Login.WRONG_PASSWORD -> {
                forget()
                false
            }
            Login.POSTED -> confirm()
        }
    }
}
