package us.dralemex.caregiver.network

import android.content.Context
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.EventListener
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.data.Reachability

/**
 * HTTP client for the CareConnect office.
 *
 *  • **Login** posts the office's own `/modules/mobile/login.php` form.
 *  • After login, the office session cookie is kept in a persistent cookie jar
 *    and requests are plain JSON over HTTPS.
 */
class CareConnectClient(private val context: Context) {

    /** Persistent cookie jar holding the office session. */
    val cookies = PersistentCookieJar(context)

    /**
     * Interceptors run in the order added. The event listener lookup is guarded so that any
     * failure to obtain one falls back to EventListener.NONE instead of failing the call.
     */
    private val http = OkHttpClient.Builder()
        .cookieJar(cookies)
        // Every request presents the app's identity (AppUserAgent).
        .addInterceptor(AppUserAgent.interceptor())
        // A 401 on a call triggers one re-authentication for the current session
        // generation (SessionRecoveryInterceptor). Requests tagged
        // SessionRecovery.NoRecovery are exempt.
        .addInterceptor(
            SessionRecoveryInterceptor(
                generation = { (context.applicationContext as App).auth.sessionGeneration },
                renew = { gen, budget ->
                    (context.applicationContext as App).auth.reauthenticateOnce(gen, budget)
                },
            ),
        )
        // Per-call measurements (optional; NONE fallback)
        .eventListenerFactory { _ ->
            runCatching {
                (context.applicationContext as App).problems.networkListener()
            }.getOrDefault(EventListener.NONE)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Re-read on every access, so a newly saved agency address applies to the next call without
     * rebuilding the client.
     */
    private val baseUrl: String
        get() = AgencyAddress.current(context) ?: DEFAULT_BASE_URL

    /** Outcome of a call. */
    sealed class Result {
        data class Ok(val body: JSONObject) : Result()

        /** 401 — not signed in. */
        object Unauthorized : Result()

        /** 403 — access refused. */
        object Forbidden : Result()

        /** Anything the server replied with that is not a clean success. */
        data class Failed(
            val code: Int,
            val message: String,
            val retryAfterSeconds: Long = 0,
            /** True when the office's login form rejected the username or password. */
            val wrongCredential: Boolean = false,
        ) : Result()

        /** The office could not be reached at all. Distinct from all of the above. */
        data class Offline(val cause: String) : Result()
    }

    /** POST the office's own login form. */
    fun login(username: String, password: String): Result {
        val form = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .add("login", "1")
            .build()
        return try {
            // Tagged NoRecovery so a 401 from the login form is classified here rather than
            // starting a session re-authentication.
            http.newCall(
                Request.Builder()
                    .url("$baseUrl/modules/mobile/login.php")
                    .tag(SessionRecovery.NoRecovery::class.java, SessionRecovery.NoRecovery)
                    .post(form)
                    .build(),
            ).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Classify the FORM's reply, not the final page after any
                // redirects: walk back through prior responses to the POST.
                val formUrl = "$baseUrl/modules/mobile/login.php".toHttpUrlOrNull()
                // Picks the response to the POST itself from the redirect chain, so headers set on
                // the form's reply are read even after redirects land elsewhere. When no response
                // in the chain matches, for example because formUrl failed to parse and is null,
                // the final response is used.
                val formReply =
                    generateSequence(resp) { it.priorResponse }
                        .firstOrNull {
                            it.request.method == "POST" && it.request.url == formUrl
                        }
                        ?: resp
                // These headers come from the POST's own reply, while the wrong-password check
                // below uses the final response's status, URL and body.
                val loginResult = formReply.header("X-CareConnect-Login-Result")
                val retryAfter = formReply.header("Retry-After")
                // A pause is checked before the password verdict. With no result header, a bare
                // Retry-After alone also counts as a pause.
                if (loginResult == "paused" || (loginResult == null && retryAfter != null)) {
                    // Seconds are clamped to one day. "0" becomes 1, "999999" becomes 86400, and a
                    // non-numeric value such as an HTTP date falls back to 900 (15 minutes).
                    val seconds = retryAfter?.toLongOrNull()?.coerceIn(1L, 86_400L) ?: 900L
                    Result.Failed(
                        429,
                        "Sign-in is temporarily paused. Please try again later.",
                        retryAfterSeconds = seconds,
                    )
                } else if (LoginReply.wrongPassword(
                        code = resp.code,
                        html = body,
                        isLoginPage = resp.request.url == formUrl,
                        result = loginResult,
                    )
                ) {
                    Result.Failed(401, "Invalid username or password.", wrongCredential = true)
                } else if (
                    // Any result header other than "signed-in" means the sign-in did not complete.
                    loginResult != null && loginResult != "signed-in"
                ) {
                    Result.Failed(resp.code, "Sign-in could not be completed.")
                } else if (resp.code !in 200..399) {
                    // Redirects are followed, so any final 2xx or 3xx status counts as success.
                    Result.Failed(resp.code, "Sign-in could not be completed.")
                } else {
                    // The body is only a marker; the signed-in session lives in the cookie jar.
                    Result.Ok(JSONObject().put("posted", true))
                }
            }
        } catch (e: Exception) {
            Result.Offline(e.message ?: "no connection")
        }
    }

    /**
     * Is the office reachable, and is the session still good — in ONE call.
     * offline-sync.php answers "authenticated" for this cookie's own session.
     */
    fun probe(recover: Boolean = true): Reachability =
        try {
            val req = Request.Builder().url("$baseUrl/modules/mobile/offline-sync.php?probe=1")
            // The builder is modified in place, so the tag applies without reassigning req.
            if (!recover) req.tag(SessionRecovery.NoRecovery::class.java, SessionRecovery.NoRecovery)
            http.newCall(req.get().build()).execute().use { resp ->
                when {
                    resp.code == 401 -> Reachability.UNAUTHED
                    resp.code == 403 -> Reachability.FORBIDDEN
                    !resp.isSuccessful -> Reachability.UNREACHABLE
                    else -> {
                        // A 2xx reply that is not JSON means the address is not answering as the
                        // office. The return leaves probe with UNREACHABLE, and use still closes
                        // the response.
                        val body = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                            ?: return Reachability.UNREACHABLE
                        // Both flags must be true. A parseable reply lacking either is treated as
                        // not signed in rather than unreachable.
                        if (body.optBoolean("success") && body.optBoolean("authenticated")) {
                            Reachability.AUTHED
                        } else {
                            Reachability.UNAUTHED
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Reachability.UNREACHABLE
        }

    /**
     * Bootstrap read from offline-sync.php. On success the agency address data is
     * cached from [Result.Ok.body] and the agency logo is fetched if needed.
     */
    fun bootstrap(recover: Boolean = true): Result {
        val result = getJson("$baseUrl/modules/mobile/offline-sync.php", recover)
        if (result is Result.Ok) {
            // Ok also covers bodies with success:false (see interpret), so the cache update runs
            // for those too.
            AgencyAddress.cacheFromBootstrap(context, result.body)
            cacheAgencyLogo()
        }
        return result
    }

    // Downloads and caches the agency logo once; a failed download is ignored.
    private fun cacheAgencyLogo() {
        val rel = AgencyAddress.logoUrl(context) ?: return
        if (AgencyAddress.hasCachedLogo(context, rel)) return
        val base = baseUrl.toHttpUrlOrNull() ?: return
        // Resolve the logo reference against the agency origin. resolve() returns null
        // for a malformed reference instead of throwing.
        val url = base.resolve(rel) ?: return
        try {
            val req = Request.Builder()
                .url(url)
                .tag(SessionRecovery.NoRecovery::class.java, SessionRecovery.NoRecovery)
                .get()
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body ?: return
                // contentLength() is -1 when unknown, which passes this check; readBounded then
                // enforces the cap.
                if (body.contentLength() > MAX_AGENCY_LOGO_BYTES) return // advertised oversize: skip
                val logo =
                    body.byteStream().use { input ->
                        readBounded(input, MAX_AGENCY_LOGO_BYTES)
                    } ?: return
                if (logo.isEmpty()) return
                // Only cache bytes that actually decode as an image
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Bounds-only decode reads the header without allocating pixels. outWidth and
                // outHeight stay non-positive when the bytes are not a decodable image.
                BitmapFactory.decodeByteArray(logo, 0, logo.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
                // Stored under the same relative reference that hasCachedLogo checks, so the
                // download happens once per logo reference.
                AgencyAddress.storeLogo(context, rel, logo)
            }
        } catch (_: Exception) {
            // Best effort: a failed download is non-fatal.
        }
    }

    /** Reads at most [limit] bytes; returns null if the stream exceeds the cap (no buffering beyond it). */
    private fun readBounded(
        input: java.io.InputStream,
        limit: Int,
    ): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The check runs before writing, so no more than limit bytes are ever buffered. With
            // the 4 MiB cap, a stream of exactly 4,194,304 bytes is accepted and one more byte
            // returns null.
            if (out.size() + n > limit) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Replay one queued event. Authenticated by the office session cookie. */
    fun replay(event: JSONObject): Result =
        try {
            val req = Request.Builder()
                .url("$baseUrl/modules/mobile/offline-clockout-sync.php")
                .post(event.toString().toRequestBody(JSON))
                .build()
            http.newCall(req).execute().use { resp -> interpret(resp.code, resp.body?.string()) }
        } catch (e: Exception) {
            Result.Offline(e.message ?: "no connection")
        }

    /** Relay one email to the office. Each email is its own request and its own [Result]. */
    fun sendEmail(
        to: String,
        cc: String,
        subject: String,
        message: String,
        encrypt: Boolean,
        requestId: String,
    ): Result =
        try {
            val body = JSONObject()
                .put("to", to)
                .put("cc", cc)
                .put("subject", subject)
                .put("message", message)
                .put("encrypt", encrypt)
                .put("request_id", requestId)
            val req = Request.Builder()
                .url("$baseUrl/modules/mobile/email-send.php")
                .post(body.toString().toRequestBody(JSON))
                .build()
            // 404 is handled before interpret because interpret would otherwise turn a JSON 404
            // body into Ok and a non-JSON one into Offline.
            http.newCall(req).execute().use { resp ->
                if (resp.code == 404) {
                    // The agency's server has no email endpoint.
                    Result.Failed(
                        404,
                        "Sending email from the app is not available on your agency's server yet. Use the website.",
                    )
                } else {
                    interpret(resp.code, resp.body?.string())
                }
            }
        } catch (e: Exception) {
            Result.Offline(e.message ?: "no connection")
        }

    /** Photo-attachment replay. Multipart: the photo is a file part. */
    fun replayIncidentAttachment(event: JSONObject, photo: File): Result =
        try {
            val b = MultipartBody.Builder().setType(MultipartBody.FORM)
            // local_path and original_name are not sent as fields, and JSON nulls are dropped.
            // Other values are sent as their toString() text, so nested objects or arrays go as
            // JSON text.
            event.keys().forEach { k -> if (k != "local_path" && k != "original_name" && !event.isNull(k)) b.addFormDataPart(k, event.get(k).toString()) }
            // The file name falls back to incident_photo.jpg when original_name is absent. The
            // part is always labelled image/jpeg.
            b.addFormDataPart("photo", event.optString("original_name", "incident_photo.jpg"), photo.asRequestBody(JPEG))
            val req = Request.Builder().url("$baseUrl/modules/mobile/offline-clockout-sync.php").post(b.build()).build()
            http.newCall(req).execute().use { resp -> interpret(resp.code, resp.body?.string()) }
        } catch (e: Exception) {
            Result.Offline(e.message ?: "no connection")
        }

    private fun getJson(
        url: String,
        recover: Boolean = true,
    ): Result =
        try {
            val request = Request.Builder().url(url)
            if (!recover) request.tag(SessionRecovery.NoRecovery::class.java, SessionRecovery.NoRecovery)
            http.newCall(request.get().build()).execute().use { resp ->
                interpret(resp.code, resp.body?.string())
            }
        } catch (e: Exception) {
            Result.Offline(e.message ?: "no connection")
        }

    private fun interpret(
        code: Int,
        raw: String?,
    ): Result {
        // Order matters: 401 and 403 win over everything, and 5xx is reported as Offline before
        // the body is looked at.
        if (code == 401) return Result.Unauthorized
        if (code == 403) return Result.Forbidden
        // A 5xx is treated like any other failure to reach the office.
        if (code >= 500)
            return Result.Offline("the office server had an error")
        // A missing or empty body also fails to parse here and becomes Offline. Any other status,
        // including other 4xx codes, is judged by its body alone.
        val body =
            runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
                ?: return Result.Offline("the reply was not from CareConnect")
        // A 200 body can still be a contract refusal.
        if (body.optString("error") == "not_authenticated") return Result.Unauthorized
        // success:false is recorded as a server problem; only the HTTP status is reported.
        if (!body.optBoolean("success", true)) {
            // Guarded so a failure to record the problem never changes the result returned.
            runCatching {
                (context.applicationContext as App).problems.event(
                    "server_error",
                    "status=$code",
                    problem = true,
                )
            }
        }
        return Result.Ok(body)
    }

    /**
     * Does an answer for THIS address come from a CareConnect office?
     *
     * Runs without session recovery: the candidate address is not the saved agency.
     */
    fun looksLikeCareConnect(candidateBaseUrl: String): Boolean =
        try {
            val probe =
                Request.Builder()
                    .url("$candidateBaseUrl/modules/mobile/offline-sync.php?probe=1")
                    .tag(SessionRecovery.NoRecovery::class.java, SessionRecovery.NoRecovery)
                    .get()
                    .build()
            // The status code is ignored; any JSON reply carrying one of the keys is accepted,
            // even with an error status.
            http.newCall(probe).execute().use { resp ->
                val parsed = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                // A CareConnect answer carries at least one of these keys.
                parsed != null && (parsed.has("authenticated") || parsed.has("success") || parsed.has("message"))
            }
        } catch (e: Exception) {
            false
        }

    companion object {
        /**
         * Used only when no agency address is saved.
         */
        val DEFAULT_BASE_URL = "https://office.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val JPEG = "image/jpeg".toMediaType()

        // Largest agency logo accepted. The advertised length gives a fast reject; the bounded
        // stream read enforces the cap for chunked or mislabeled responses.
        private const val MAX_AGENCY_LOGO_BYTES = 4 * 1024 * 1024
    }
}
