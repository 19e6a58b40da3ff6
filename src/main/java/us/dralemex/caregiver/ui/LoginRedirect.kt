/*
 * Returns a callback that opens the login screen in a fresh task, clearing existing activities.
 */
package us.dralemex.caregiver.ui

import android.content.Intent

fun SettingsActivity.loginRedirect(): () -> Unit = {
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
