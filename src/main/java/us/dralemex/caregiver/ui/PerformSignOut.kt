/*
 * Signs out on the IO dispatcher, then opens the login screen and finishes this activity.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DayActivity.performSignOut() {
    // withContext suspends until sign-out returns, so navigation starts only after it completes;
    // an exception skips navigation entirely.
    withContext(Dispatchers.IO) { app.auth.signOut() }
    startActivity(Intent(this, LoginActivity::class.java))
    finish()
}
