package us.dralemex.caregiver.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.auth.AuthRepository
import us.dralemex.caregiver.data.needsReviewMessage
import us.dralemex.caregiver.databinding.ActivityLoginBinding
import us.dralemex.caregiver.location.LocationActivity
import us.dralemex.caregiver.location.LocationGate
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.network.CareConnectClient

/**
 * Sign-in screen: agency branding, notices about records still on the phone,
 * the offline sign-in state, and the username/password form.
 */
class LoginActivity : LocationActivity() {
    lateinit var ui: ActivityLoginBinding
    val app: App by lazy { application as App }

    /** Auto sign-in fires at most once per time this screen is opened. */
    private var autoAttempted = false

    /** Called by LocationActivity once the location check passes; the first
     *  time, it tries auto sign-in. */
    override fun onLocationAllowed() {
        if (!autoAttempted) {
            // The flag is set before the attempt, so even an attempt that returns early is not
            // retried on later location callbacks while this screen is open.
            autoAttempted = true
            maybeAutoSignIn()
        }
    }

    /** If auto sign-in is on and we hold a remembered credential, sign in on
     *  arrival here; online or offline, success drops straight into the day. */
    private fun maybeAutoSignIn() {
        // This re-checks the gate itself rather than trusting the caller, so auto sign-in only
        // runs when the location setting is met.
        if (!LocationGate.allowed(this, app.gps.settings().required)) return
        if (!app.auth.autoSignInEnabled() || !app.auth.hasSavedCredential()) return
        // With no saved agency, sign-in must go through attempt(), which confirms a typed address
        // before using it.
        if (AgencyAddress.current(this) == null) return   // nothing to sign in to
        // This hides any earlier error while auto sign-in runs.
        setBusy(true); ui.loginMessage.visibility = View.GONE
        // Sign-in runs off the main thread.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { app.auth.signInWithSavedCredential() }
            setBusy(false)
            when (r) {
                is AuthRepository.SignIn.Online, is AuthRepository.SignIn.Offline -> goToDay()
                is AuthRepository.SignIn.Refused -> error(r.plainReason)
                null -> Unit
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(ui.root)

        // Prefill the last username, never the password.
        app.auth.signedInUsername()?.let { ui.loginUsername.setText(it) }

        bindAgency()

        // After the agency changes, rebind the header and footer.
        ui.loginAgencyChange.setOnClickListener {
            requestCareConnectAgencyChange(app) {
                bindAgency()
                // A prefilled password must not outlive the choice of agency.
                ui.loginPassword.setText("")
            }
        }

        // Reflects whether auto sign-in with the saved password is on.
        ui.loginRemember.isChecked = app.auth.autoSignInEnabled()

        // Opens settings at the records that need review.
        ui.loginNeedsReviewSettings.setOnClickListener {
            startActivity(SettingsActivity.needsReviewIntent(this))
        }

        // Warn about records still on this phone. A failure to read the pending
        // count gets its own notice instead of being treated as zero.
        val pending: Int? = try { app.shifts.pendingCountStrict() } catch (_: Throwable) { null }
        // Records that can never be sent are reported apart from those that are
        // only waiting for a signal.
        val review = try { app.shifts.needsReview() } catch (_: Throwable) { emptyList() }
        when {
            // Unknown is not "none pending".
            pending == null -> showNotice(
                "This phone cannot read its list of unsent records. Sign in and " +
                    "call the office before using it for another visit."
            )
            // Order matters: the null case must come first for the pending > 0 branch to read
            // pending as an Int. Records needing review win over a plain count, and all three
            // notices share one view, so only one ever shows.
            review.isNotEmpty() -> showNotice(
                needsReviewMessage(review),
                hasNeedsReview = true
            )
            pending > 0 -> {
                showNotice("$pending record(s) on this phone have not reached the office yet. " +
                    "Sign in, then tap ${getString(R.string.sync_online_with_office)} " +
                    "while you have a signal. Nothing is lost.")
            }
        }

        // Tell the caregiver whether offline sign-in is available.
        lifecycleScope.launch {
            val hasVault = withContext(Dispatchers.IO) { app.offlineAuth.hasVault() }
            // expired is only read when a vault exists, because the missing-vault notice takes
            // priority.
            val expired = withContext(Dispatchers.IO) { app.offlineAuth.vaultExpired() }
            when {
                !hasVault -> banner(
                    "This phone has not been set up yet. Sign in once where there " +
                        "is a signal, and after that you can sign in with no signal at all.")
                expired -> banner(
                    "This phone has been without a signal for too long to sign in " +
                        "offline. Find a signal and sign in once, and offline sign-in " +
                        "will work again.")
                else -> banner("You can sign in here with or without a signal.")
            }
        }

        ui.loginButton.setOnClickListener { attempt() }
    }

    /** Agency-aware header and footer. */
    fun bindAgency() {
        val host = AgencyAddress.displayHost(this)
        val name = AgencyAddress.displayName(this) ?: "CareConnect"
        ui.loginAgencyName.text = name
        ui.loginFooterAgency.text = "© 2026 $name"
        val contact = listOfNotNull(AgencyAddress.email(this), AgencyAddress.phone(this))
            .joinToString(" • ")
        ui.loginFooterContact.text = contact
        // With neither email nor phone, the joined text is empty and the line is hidden.
        ui.loginFooterContact.visibility = if (contact.isEmpty()) View.GONE else View.VISIBLE

        // CareConnect logo by default, or the cached agency logo when one decodes.
        ui.loginLogo.visibility = View.VISIBLE
        // This resets to the default logo first, so after an agency change a logo that fails to
        // decode (decodeFile gives null) cannot leave the previous agency's logo showing.
        ui.loginAgencyLogo.visibility = View.GONE
        AgencyAddress.cachedLogoFile(this)
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
            ?.let { bmp ->
                ui.loginAgencyLogo.setImageBitmap(bmp)
                ui.loginAgencyLogo.contentDescription = "$name logo"
                ui.loginAgencyLogo.visibility = View.VISIBLE
                ui.loginLogo.visibility = View.GONE
            }

        // No agency chosen yet: ask for its address.
        if (host == null) {
            ui.loginAgencyLabel.visibility = View.VISIBLE
            ui.loginAgencyBox.visibility = View.VISIBLE
            ui.loginAgencyChange.visibility = View.GONE
            ui.loginAgencyHint.text =
                "This is the web address you use for CareConnect in a browser — for example " +
                "youragency.example. " +
                "Your office can tell you if you are not sure."
            // This fills the box with the default host without its scheme, matching what a
            // caregiver would type.
            ui.loginAgency.setText(CareConnectClient.DEFAULT_BASE_URL
                .removePrefix("https://").removePrefix("http://"))
        } else {
            ui.loginAgencyLabel.visibility = View.GONE
            ui.loginAgencyBox.visibility = View.GONE
            ui.loginAgencyChange.visibility = View.VISIBLE
            ui.loginAgencyHint.text = "Signing in to $host"
        }

    }

    private fun attempt() {
        // Sign in is blocked until the location check passes.
        if (!checkLocationGate()) return
        // The username is trimmed but the password is not, so spaces in a password are kept.
        val user = ui.loginUsername.text?.toString()?.trim().orEmpty()
        val pass = ui.loginPassword.text?.toString().orEmpty()
        if (user.isEmpty() || pass.isEmpty()) { error("Enter your username and your password."); return }

        // No agency address saved yet: check that the typed one answers as
        // CareConnect before signing in against it.
        if (AgencyAddress.current(this) == null) {
            val typed = ui.loginAgency.text?.toString().orEmpty()
            val host = AgencyAddress.normalise(typed)
            if (host == null) {
                error(
                    "That does not look like a web address. This is the web address " +
                        "you use for CareConnect in a browser — for example " +
                        "youragency.example. " +
                        "Your office can tell you if you are not sure."
                )
                return
            }
            // Its own network call, so it runs off the main thread.
            setBusy(true)
            lifecycleScope.launch {
                val answered = withContext(Dispatchers.IO) {
                    app.client.looksLikeCareConnect(host)
                }
                setBusy(false)
                // An unconfirmed address is never saved, so the next attempt asks for it again.
                if (!answered) {
                    error("Could not find CareConnect at ${host.removePrefix("https://")}. " +
                        "Check the address with your office, and check you have a signal.")
                    return@launch
                }
                // Remember the confirmed address.
                AgencyAddress.set(this@LoginActivity, host)
                bindAgency()
                // This uses the username and password read before the check, not the fields as
                // they are now.
                doSignIn(user, pass)
            }
            // Without this return, doSignIn would also run here before the address is confirmed.
            return
        }
        doSignIn(user, pass)
    }

    /**
     * Record the Remember-me choice, then sign in. Online or offline success
     * opens the day; a refusal shows its reason.
     */
    private fun doSignIn(u: String, p: String) {
        // The Remember-me choice is stored before the result is known, so it is kept even when
        // sign-in is refused.
        app.auth.setAutoSignInEnabled(ui.loginRemember.isChecked)
        setBusy(true)
        lifecycleScope.launch {
            // Off the main thread.
            val r = withContext(Dispatchers.IO) { app.auth.signIn(u, p) }
            // Busy is cleared before branching, so a refusal re-enables the button for another
            // try.
            setBusy(false)
            when (r) {
                is AuthRepository.SignIn.Online -> goToDay()

                is AuthRepository.SignIn.Offline -> goToDay()

                is AuthRepository.SignIn.Refused -> error(r.plainReason)
            }
        }
    }

    private fun goToDay() {
        startActivity(Intent(this, DayActivity::class.java))
        // Finishing here keeps Back from returning to the sign-in form once the day is open.
        finish()
    }

    private fun setBusy(busy: Boolean) {
        ui.loginProgress.visibility = if (busy) View.VISIBLE else View.GONE
        // Disabling the button stops a second sign-in from starting while one is still running,
        // including auto sign-in.
        ui.loginButton.isEnabled = !busy
    }

    private fun error(text: String) { ui.loginMessage.text = text; ui.loginMessage.visibility = View.VISIBLE }

    private fun banner(text: String) { ui.loginOfflineBanner.text = text; ui.loginOfflineBanner.visibility = View.VISIBLE }

    /** Plain-language note about records not yet at the office; the link to
     *  records that need review shows only when asked for. */
    private fun showNotice(text: String, hasNeedsReview: Boolean = false) {
        ui.loginPendingNotice.text = text
        ui.loginPendingNotice.visibility = View.VISIBLE
        // The review link is hidden unless asked for, so a count-only notice shows no link.
        ui.loginNeedsReviewSettings.visibility =
            if (hasNeedsReview) View.VISIBLE else View.GONE
    }
}
