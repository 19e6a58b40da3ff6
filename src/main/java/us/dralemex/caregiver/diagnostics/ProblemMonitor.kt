/*
 * Keeps a diagnostic event log per signed-in account and uploads problem reports to the agency
 * server. Callers and system callbacks feed event(), which hands each write to a single
 * low-priority daemon worker whose queue holds at most 256 tasks, so logging never blocks the
 * caller and is dropped when the queue is full. start() installs a crash handler, replays recent
 * process exits, registers network and power listeners and launches a watchdog thread that checks
 * main-thread, sync and per-call deadlines once a second and queues tick(). tick() prunes daily
 * and calls sendPending(), which uploads at most two reports, and only while no sync, tracked
 * network call, unsent visit record or GPS ping is outstanding.
 */
package us.dralemex.caregiver.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.BuildConfig
import us.dralemex.caregiver.network.AgencyAddress
import us.dralemex.caregiver.network.AppUserAgent
import us.dralemex.caregiver.network.SessionRecoveryInterceptor
import us.dralemex.caregiver.sync.OutboxSyncWorker
import us.dralemex.caregiver.sync.ScheduleSyncFeedback

class ProblemMonitor(private val app: App) {
    /**
     * With one worker and AbortPolicy, a full queue makes execute throw instead of blocking, and
     * enqueue turns that into false; one thread also means the tasks run one after another.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(256), ThreadFactory { runnable ->
            Thread(runnable, "problem-log").also { it.isDaemon = true; it.priority = Thread.MIN_PRIORITY }
        }, ThreadPoolExecutor.AbortPolicy())
    private val store = ProblemStore(File(app.filesDir, "problem-log"))
    private val prefs = app.getSharedPreferences("problem-monitor", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    private val mainHang = HangDeadline(5_000)
    private val syncHang = HangDeadline(120_000)
    /**
     * Calls seen by networkListener, each paired with the thread that started it and its own
     * 75-second deadline; idle() treats any entry as busy.
     */
    private val activeCalls = ConcurrentHashMap<Call, Pair<Thread, HangDeadline>>()
    private val syncCount = AtomicInteger()
    @Volatile private var syncThread: Thread? = null
    /**
     * Persisted so that crash and exit entries can still be filed under an owner before the
     * account can be read again.
     */
    @Volatile private var lastOwner: String? = prefs.getString("owner", null)
    /**
     * Read and written only inside executor tasks (tick and the enqueue blocks that reset them),
     * so they need no volatile; zero makes the work due on the next tick.
     */
    private var nextPrune = 0L
    private var nextSend = 0L
    /**
     * The upload in flight, if any, is kept so that syncs, new calls and cancelUpload can abort
     * it.
     */
    @Volatile private var reportCall: Call? = null
    // Hex SHA-256 of the signed-in account, so log entries carry no raw ids.
    private fun owner(): String? {
        val o = app.gps.owner() ?: return null
        // Example: agency 3, user 7 and caregiver 9 hash the text 3|7|9 into 64 hex characters.
        return MessageDigest.getInstance("SHA-256")
            .digest("${o.agency}|${o.user}|${o.caregiver}".toByteArray()).joinToString("") { "%02x".format(it) }
    }
    /**
     * Errors inside the block are swallowed so a failing task never kills the worker; the Boolean
     * only says whether the task was accepted.
     */
    private fun enqueue(block: () -> Unit): Boolean = runCatching {
        executor.execute { runCatching(block) }
        true
    }.getOrDefault(false)
    fun event(kind: String, detail: String = "", problem: Boolean = false) = enqueue {
        // Falls back to the last known owner and then to a fixed 64-character key, so events
        // logged while signed out still have a store key.
        val key = owner() ?: lastOwner ?: "0".repeat(64)
        lastOwner = key
        prefs.edit().putString("owner", key).apply()
        store.event(key, kind, detail)
        if (problem) {
            runCatching { contextEvent(key) }
            // Only a non-null report schedules the background upload job.
            if (store.report(key, kind) != null) ProblemReportJob.schedule(app)
        }
    }
    private fun contextEvent(key: String) {
        val pending = app.shifts.pendingCountStrict()
        // Example: fetched at 1,000 and now 61,000 gives schedule_age_ms=60000; never fetched
        // gives schedule_time=0 and schedule_age_ms=-1.
        store.event(
            key,
            "context",
            "version=${BuildConfig.VERSION_NAME} android=${Build.VERSION.SDK_INT} model=${Build.MODEL} pending=$pending schedule_time=${app.schedule.lastFetchedAtMs() ?: 0L} schedule_age_ms=${app.schedule.lastFetchedAtMs()?.let { System.currentTimeMillis() - it } ?: -1L}"
        )
    }
    fun start() {
        runCatching { ProblemReportJob.schedule(app) }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread and writes to the store directly rather than through the
        // executor, since the process is about to end; it uses lastOwner instead of calling
        // owner().
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val key = this.lastOwner ?: "0".repeat(64)
                this.store.event(key, "crash", ProblemPrivacy.frames(error))
                this.store.report(key, "crash")
            }
            // Chains to any earlier handler; without one the process is killed and exits with
            // status 10.
            if (previous != null) previous.uncaughtException(thread, error) else {
                Process.killProcess(Process.myPid()); exitProcess(10)
            }
        }
        enqueue {
            store.prune()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val activityManager = app.getSystemService(ActivityManager::class.java)
                val last = prefs.getLong("exit_time", 0L)
                // Asks for up to 16 recorded exits of this package, keeps only those newer than
                // the last one handled, and processes them oldest first.
                activityManager.getHistoricalProcessExitReasons(app.packageName, 0, 16)
                    .filter { it.timestamp > last }.sortedBy { it.timestamp }.forEach { exit ->
                        val key = lastOwner ?: owner() ?: "0".repeat(64)
                        store.event(key, "process_exit", "reason=${exit.reason} status=${exit.status} time=${exit.timestamp}")
                        // Only these reasons create a report; exits with any other reason are
                        // logged only.
                        if (exit.reason in setOf(ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_CRASH,
                                ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                                ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_UNKNOWN,
                                ApplicationExitInfo.REASON_SIGNALED))
                            store.report(key, "process_exit")
                        // Committed synchronously after each exit, so a crash partway through does
                        // not replay the exits already handled.
                        prefs.edit().putLong("exit_time", exit.timestamp).commit()
                    }
            }
        }
        event("app_start", "version=${BuildConfig.VERSION_NAME} android=${Build.VERSION.SDK_INT} model=${Build.MODEL}")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    event("network", "connected=1 validated=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} wifi=${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)} mobile=${caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
                    // Resetting nextSend through the executor makes the next tick try an upload
                    // right after the network changes.
                    enqueue { nextSend = 0L }
                }
                override fun onLost(network: Network) { event("network", "connected=0") }
            })
        }
        runCatching {
            val filter = IntentFilter().apply {
                addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            }
            // A power-save or idle change resets nextPrune, so the next tick prunes and logs a
            // fresh power line.
            val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { enqueue { nextPrune = 0L } } }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else app.registerReceiver(receiver, filter)
        }
        // All checks in the loop are wrapped in runCatching, so an error skips one beat instead of
        // ending the loop.
        Thread({
            val busy = AtomicBoolean(false)
            var lastBeat = SystemClock.uptimeMillis()
            while (true) {
                runCatching {
                    val now = SystemClock.uptimeMillis()
                    val slept = now - lastBeat
                    // A long gap means the device was suspended; push deadlines out so it is not taken for a hang.
                    if (slept > 10_000) {
                        mainHang.postpone(now); syncHang.postpone(now)
                        activeCalls.values.forEach { it.second.postpone(now) }
                        event("watchdog_resumed", "paused_ms=$slept")
                    }
                    lastBeat = now
                    runCatching {
                        // busy keeps at most one probe queued on the main looper; if the main
                        // thread is stuck, the probe never runs, so mainHang is not ended and no
                        // second probe is posted.
                        if (busy.compareAndSet(false, true)) {
                            mainHang.begin(SystemClock.uptimeMillis())
                            main.post { mainHang.end(); busy.set(false) }
                        }
                        if (mainHang.overdue(SystemClock.uptimeMillis())) {
                            val stack = Looper.getMainLooper().thread.stackTrace
                            event("main_hang", ProblemPrivacy.frames(stack), true)
                        }
                        if (syncHang.overdue(SystemClock.uptimeMillis())) {
                            val stack = syncThread?.stackTrace ?: emptyArray()
                            event("sync_hang", ProblemPrivacy.frames(stack), true)
                        }
                        activeCalls.values.forEach { (thread, deadline) ->
                            if (deadline.overdue(SystemClock.uptimeMillis())) event("network_hang", ProblemPrivacy.frames(thread.stackTrace), true)
                        }
                        // Queued every second; tick itself decides whether pruning or sending is
                        // due.
                        enqueue { tick() }
                    }
                }
                Thread.sleep(1_000)
            }
        }, "problem-watchdog").apply { isDaemon = true }.start()
    }
    private fun tick() {
        val now = System.currentTimeMillis()
        // Example: with nextPrune at 0, the first tick prunes and sets the next run one
        // ProblemStore.DAY later.
        if (now >= nextPrune) {
            store.prune(); nextPrune = now + ProblemStore.DAY
            val power = app.getSystemService(PowerManager::class.java)
            val activityManager = app.getSystemService(ActivityManager::class.java)
            event("power", "saver=${power.isPowerSaveMode} doze=${power.isDeviceIdleMode} restricted=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager.isBackgroundRestricted}")
        }
        // Uploads are tried at most once a minute, unless a network change or the end of a sync
        // resets nextSend.
        if (now >= nextSend) { nextSend = now + 60_000; sendPending() }
    }
    fun syncThreadObserved() { syncThread = Thread.currentThread() }
    /**
     * Cancels any report upload so it does not compete with the sync; the sync deadline is 120
     * seconds.
     */
    fun syncStarted() { syncCount.incrementAndGet(); reportCall?.cancel(); syncThread = Thread.currentThread(); syncHang.begin(SystemClock.uptimeMillis()); event("sync_start") }
    fun syncEnded(result: OutboxSyncWorker.Status?, cancelled: Boolean = false) {
        syncCount.decrementAndGet(); syncHang.end(); syncThread = null
        // Flagged as a problem when the sync was not cancelled and either returned no result or
        // failed the schedule download; a null result logs pending=-1 download=ERROR.
        event("sync_end", "pending=${result?.pending ?: -1} download=${result?.scheduleDownload?.name ?: "ERROR"} schedule_time=${result?.scheduleLastUpdatedAtMs ?: 0L}", !cancelled && (result == null || result.scheduleDownload == ScheduleSyncFeedback.Download.FAILED))
        enqueue { nextSend = 0L }
    }
    fun networkListener(): EventListener = object : EventListener() {
        // Starting any tracked call cancels a report upload. reportHttp sets no event listener, so
        // its own calls never enter activeCalls and do not cancel themselves.
        override fun callStart(call: Call) = runCatching { activeCalls[call] = Thread.currentThread() to HangDeadline(75_000).apply { begin(SystemClock.uptimeMillis()) }; reportCall?.cancel() }.let {}
        override fun callEnd(call: Call) = runCatching { activeCalls.remove(call) }.let {}
        override fun callFailed(call: Call, ioe: IOException) = runCatching { activeCalls.remove(call); event("network_error", ProblemPrivacy.frames(ioe), true) }.let {}
        // Every status of 400 or above becomes a problem event that logs only the code.
        override fun responseHeadersEnd(call: Call, response: Response) = runCatching { if (response.code >= 400) event("server_error", "status=${response.code}", true) }.let {}
    }
    private val reportHttp: OkHttpClient by lazy {
        // Shares the app client's cookie jar and session recovery so uploads use the current
        // login; short timeouts and no retries or redirects keep an upload from holding the single
        // worker for long.
        OkHttpClient.Builder().cookieJar(app.client.cookies).addInterceptor(AppUserAgent.interceptor())
            .addInterceptor(SessionRecoveryInterceptor({ app.auth.sessionGeneration }, { generation, budget -> app.auth.reauthenticateOnce(generation, budget) }))
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS).followRedirects(false).retryOnConnectionFailure(false).build()
    }
    /**
     * Uploads wait until nothing else needs the network: no sync running, no tracked call, no
     * unsent visit records and no pending GPS pings.
     */
    private fun idle() = syncCount.get() == 0 && activeCalls.isEmpty() && app.shifts.pendingOnlyCount() == 0 && !app.gps.hasPendingPings()
    private fun sendPending(preferred: String? = null): Set<String> {
        val key = owner() ?: return emptySet(); if (!idle()) return emptySet()
        val account = app.gps.owner() ?: return emptySet()
        val sent = mutableSetOf<String>()
        // sortedBy is stable, so the preferred report moves to the front and the rest keep their
        // order; for example, pending A, B, C with C preferred sends C, then A.
        store.pending(key).sortedBy { if (it.id == preferred) 0 else 1 }.take(2).forEach { report ->
            if (!idle() || owner() != key) return sent
            val base = AgencyAddress.current(app) ?: return sent
            val request = Request.Builder().url("$base/modules/mobile/problem-reports.php".toHttpUrl())
                .header("X-CareConnect-Report", "1")
                .post(JSONObject().put("report_id", report.id).put("kind", report.kind).put("created_at_ms", report.created)
                    .put("app_version", BuildConfig.VERSION_NAME).put("android_version", Build.VERSION.SDK_INT.toString())
                    .put("device_model", Build.MODEL.take(100)).put("device_id", app.auth.deviceId())
                    .put("expected_user_id", account.user).put("expected_caregiver_id", account.caregiver).put("log", report.log)
                    .toString().toRequestBody("application/json".toMediaType())).build()
            val call = reportHttp.newCall(request); reportCall = call
            try {
                // Checked again after reportCall is published: a sync or call that started earlier
                // fails this check, and one that starts later finds reportCall and cancels it.
                if (!idle() || owner() != key) return sent
                // Recorded before execute, so it is stored even when the call throws or is
                // cancelled.
                store.attempted(report)
                call.execute().use { response ->
                    val body = if (response.isSuccessful) JSONObject(response.peekBody(4097).string()) else null
                    if (body?.optBoolean("success") == true && body.optString("report_id") == report.id) {
                        store.sent(report); sent.add(report.id)
                    }
                }
            } catch (_: Exception) { return sent } finally { reportCall = null }
        }
        return sent
    }
    fun cancelUpload() = runCatching { reportCall?.cancel() }.let {}
    fun background(callback: (Boolean) -> Unit) {
        val queued = enqueue {
            val keep = runCatching {
                sendPending()
                // keep is true while reports remain for the signed-in account or when the check
                // itself failed, and false when nobody is signed in.
                owner()?.let { store.pending(it).isNotEmpty() } == true
            }.getOrDefault(true)
            main.post { callback(keep) }
        }
        // A rejected task still answers the callback, with true.
        if (!queued) main.post { callback(true) }
    }
    fun manual(callback: (String) -> Unit) {
        val queued = enqueue {
            val message = runCatching {
                val key = owner() ?: return@runCatching "Sign in before sending a problem report."
                runCatching { contextEvent(key) }
                // A null result is shown to the user as too many recent reports.
                val report = store.report(key, "manual", true)
                    ?: return@runCatching "Several reports were already saved recently. Please try again later."
                ProblemReportJob.schedule(app)
                // Passing the new id puts it first in the batch, so the message reflects whether
                // this report itself was accepted.
                if (sendPending(report.id).contains(report.id)) "Your problem report reached the office."
                else "Your problem report is saved on this phone. It has not reached the office yet; it will retry after your visit records send."
            }.getOrDefault("Could not save the problem report. Please try again.")
            main.post { callback(message) }
        }
        // Posted on the main thread like the other results, so the caller hears back even when the
        // task was never queued.
        if (!queued) main.post { callback("The problem log is busy. Please try again shortly.") }
    }
}
