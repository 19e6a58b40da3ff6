package us.dralemex.caregiver.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import us.dralemex.caregiver.App

/** Runs a sync pass (outbox, location pings, schedule download) once a network is available. */
class GpsSyncJob : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = HashMap<Int, Job>()

    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as App
        running[params.jobId] = scope.launch {
            // A failed pass, or records still waiting to be sent, asks for a retry with backoff.
            val reschedule = try {
                app.sync.syncNow()
                app.shifts.pendingOnlyCount() > 0
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                true
            }
            // A pass stopped by onStopJob never calls jobFinished.
            ensureActive()
            jobFinished(params, reschedule)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        running.remove(params.jobId)?.cancel()
        // true asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val SYNC_JOB_ID = 1392
        private const val DOWNLOAD_JOB_ID = 1393

        /**
         * Every sync pass calls this, so an already pending (or running) job is kept rather than
         * replaced.
         */
        fun schedule(context: Context) {
            arm(context, SYNC_JOB_ID, 0L)
        }

        /** A later run for a schedule download held back by the throttle. */
        fun scheduleDownload(context: Context, delayMs: Long) {
            arm(context, DOWNLOAD_JOB_ID, delayMs)
        }

        private fun arm(context: Context, id: Int, delayMs: Long) {
            runCatching {
                val scheduler = context.getSystemService(JobScheduler::class.java)
                if (scheduler.getPendingJob(id) != null) return
                scheduler.schedule(
                    JobInfo.Builder(id, ComponentName(context, GpsSyncJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setMinimumLatency(delayMs)
                        .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build(),
                )
            }
        }
    }
}
