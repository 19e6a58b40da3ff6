/*
 * Fills the shared header view of an activity with the agency name and logo, the signed-in name, a
 * title with a white-tinted icon, and a sign-out button. bindCareConnectHeader calls
 * bindCareConnectAgency first. It then sends sign-out taps to the caller's callback, or to
 * confirmCareConnectLogout when none is given. That dialog warns about unsent records, signs out
 * on an IO thread, and only then opens a fresh login task.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.databinding.ViewSharedHeaderBinding
import us.dralemex.caregiver.network.AgencyAddress

fun AppCompatActivity.bindCareConnectHeader(
    header: ViewSharedHeaderBinding,
    app: App,
    title: String,
    subtitle: String,
    @DrawableRes titleIcon: Int,
    onLogout: (() -> Unit)? = null
) {
    bindCareConnectAgency(header)
    header.headerDisplayName.text = app.auth.signedInUsername() ?: "Caregiver"
    header.headerTitle.text = title
    header.headerSubtitle.text = subtitle
    ContextCompat.getDrawable(this, titleIcon)?.mutate()?.let { icon ->
        val px = (24 * resources.displayMetrics.density).toInt()
        icon.setBounds(0, 0, px, px)
        header.headerTitle.setCompoundDrawablesRelative(icon, null, null, null)
        header.headerTitle.compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
        TextViewCompat.setCompoundDrawableTintList(
            header.headerTitle,
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.cc_white))
        )
    }
    header.headerLogout.setOnClickListener {
        // When onLogout is set, invoke returns Unit, which is non-null, so the confirmation dialog
        // is used only when no callback was passed.
        onLogout?.invoke() ?: confirmCareConnectLogout(app)
    }
}

fun AppCompatActivity.bindCareConnectAgency(header: ViewSharedHeaderBinding) {
    // Falls back from the agency's display name to its host, then to a fixed label, so the header
    // is never blank.
    val agency = AgencyAddress.displayName(this) ?: AgencyAddress.displayHost(this) ?: "CareConnect"
    header.headerAgencyName.text = agency
    header.headerAgencyLogo.contentDescription = "$agency logo"
    // The bundled logo is set first so it stays whenever there is no cached file or decoding
    // fails.
    header.headerAgencyLogo.setImageResource(R.drawable.careconnect_logo)
    val logoFile = AgencyAddress.cachedLogoFile(this) ?: return
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds this call only fills outWidth and outHeight and does not return a
    // bitmap.
    BitmapFactory.decodeFile(logoFile.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
    val target = (100 * resources.displayMetrics.density).toInt()
    var sample = 1
    // Doubles the sample size until both sides fit the target; with target 300 and a 1000x800
    // image, 1 and 2 are too big and 4 gives 250x200.
    while (bounds.outWidth / sample > target || bounds.outHeight / sample > target) sample *= 2
    // A null result from decoding leaves the default logo in place.
    BitmapFactory.decodeFile(
        logoFile.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) }
    )?.let(header.headerAgencyLogo::setImageBitmap)
}

fun AppCompatActivity.confirmCareConnectLogout(app: App) {
    // Use the strict count: a failure must not read as "nothing is waiting".
    val pending = runCatching { app.shifts.pendingCountStrict() }.getOrNull()
    val warning = when {
        pending == null -> "\n\nThis phone cannot read its unsent list. Nothing will be deleted."
        // For example, 3 gives "3 record(s) have not reached the office yet."
        pending > 0 -> "\n\n$pending record(s) have not reached the office yet. They stay on this phone."
        else -> ""
    }
    AlertDialog.Builder(this)
        .setTitle("Sign out?")
        .setMessage("You will need your password to sign back in.$warning")
        .setPositiveButton("Sign out") { _, _ ->
            lifecycleScope.launch {
                // Sign out off the main thread, then start a fresh login task.
                withContext(Dispatchers.IO) {
                    app.auth.signOut()
                }
                // The login screen opens only after signOut returns; CLEAR_TASK with NEW_TASK
                // drops the current task's activities.
                startActivity(
                    Intent(this@confirmCareConnectLogout, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        .setNegativeButton("Stay signed in", null)
        .show()
}
