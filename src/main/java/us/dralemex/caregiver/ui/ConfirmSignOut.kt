package us.dralemex.caregiver.ui

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DayActivity.confirmSignOut() {
    // Sign-out finishes on IO before login starts and this screen finishes.
    withContext(Dispatchers.IO) { app.auth.signOut() }
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
}
