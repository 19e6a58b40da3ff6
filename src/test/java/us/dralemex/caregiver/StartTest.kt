/*
 * Checks what a launcher start leaves behind: sign-in is the first screen, both background jobs
 * are pending in the JobScheduler, and the sign-in screen shows its prompt with the agency box
 * already holding the office host.
 */
package us.dralemex.caregiver

import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import us.dralemex.caregiver.ui.LoginActivity

class StartTest : AppRun() {
    @Test fun launcherOpensSignInAfterAppStart() {
        val login = launch()
        assertTrue(login is LoginActivity)
        // Job services are compared by class name, so the assertion message can list every pending
        // job when one is missing.
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.service.className }
        assertTrue(jobs.toString(), "us.dralemex.caregiver.sync.GpsSyncJob" in jobs)
        assertTrue(jobs.toString(), "us.dralemex.caregiver.diagnostics.ProblemReportJob" in jobs)
        val shown = texts(login)
        assertTrue(shown.toString(), shown.any { "Sign in" in it })
        assertEquals("office.example", login.findViewById<android.widget.TextView>(R.id.loginAgency).text.toString())
    }
}
