/*
 * Runs the app's problem-report work as a persisted background job. onStartJob passes the work to
 * the app's problems object with a callback. That callback finishes the job with the retry flag it
 * receives, but only while that run is still current. onStopJob clears the run and cancels the
 * upload, so a late callback is ignored.
 */
package us.dralemex.caregiver.diagnostics

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

import us.dralemex.caregiver.App

class ProblemReportJob : JobService() {
    /**
     * Holds the current run and is cleared on finish or stop, so jobFinished is called once per
     * run.
     */
    private var running: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        running = params
        val started = runCatching {
            (application as App).problems.background { reschedule ->
                if (running === params) {
                    running = null
                    jobFinished(params, reschedule)
                }
            }
        }
        // A failed start is finished with a retry request. True is returned either way, since
        // returning false would end the job at once and drop that request.
        if (started.isFailure) {
            running = null
            jobFinished(params, true)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running = null
        runCatching { (application as App).problems.cancelUpload() }
        // Returning true asks the system to run the stopped job again later.
        return true
    }

    companion object {
        fun schedule(context: Context) {
            runCatching {
                val scheduler = context.getSystemService(JobScheduler::class.java)
                // An already pending job is kept, so repeated calls don't reset its 30-second
                // delay.
                if (scheduler.getPendingJob(1391) != null) return
                scheduler.schedule(
                    JobInfo.Builder(
                        1391,
                        ComponentName(context, ProblemReportJob::class.java),
                    )
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setMinimumLatency(30_000L)
                        .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build(),
                )
            }
        }
    }
}
