package us.dralemex.caregiver.update

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import us.dralemex.caregiver.BuildConfig
import us.dralemex.caregiver.network.AppUserAgent

/**
 * Self-hosted update check. Fetches latest.json and, when its versionCode
 * exceeds the installed one, offers the newer APK for download.
 */
class UpdateChecker(private val context: Context) {

    private val prefs = context.getSharedPreferences("cc_update", Context.MODE_PRIVATE)

    data class Available(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String?,
        val sha256: String?
    )

    /**
     * Distinguishes "you're current" from "couldn't tell" (bad version signal,
     * network or manifest error).
     */
    sealed class CheckResult {
        data class Update(val available: Available) : CheckResult()
        data object Current : CheckResult()
        data object Failed : CheckResult()
    }

    /**
     * Returns the update if one is available, else null.
     * Null collapses "you're current" and "couldn't tell" together; callers that
     * need the distinction use [checkResult] directly.
     */
    fun check(): Available? = (checkResult() as? CheckResult.Update)?.available

    /**
     * Fetches latest.json and classifies the result. The APK URL the manifest claims
     * must pass [isAllowedDownloadUrl] or the result is [CheckResult.Failed]. Every
     * other failure (bad version code, bad JSON, network, manifest error) also resolves
     * to [CheckResult.Failed]. Dismissal is NOT applied here; callers apply it
     * themselves via [alreadyDismissed].
     *
     * The client follows no redirects and uses short timeouts, so a slow manifest
     * fetch fails promptly.
     */
    fun checkResult(): CheckResult {
        return try {
            val request = Request.Builder()
                .url(MANIFEST_URL)
                .header("Cache-Control", "no-cache")
                .build()
            manifestHttp.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return CheckResult.Failed
                // A missing body counts as a failure, not as "current".
                val body = response.body?.string() ?: return CheckResult.Failed
                // Malformed JSON throws here, and the catch below turns it into Failed.
                val json = JSONObject(body)
                // A non-positive versionCode is a malformed manifest, not "current".
                // A positive code <= the installed one (38) is current.
                val code = json.optInt("versionCode", 0)
                if (code <= 0) return CheckResult.Failed
                if (code <= BuildConfig.VERSION_CODE) return CheckResult.Current
                val apkUrl = json.optString("apk", "").trim()
                if (!isAllowedDownloadUrl(apkUrl)) return CheckResult.Failed

                // Lowercased with Locale.ROOT so it compares directly with the lowercase hex
                // digest built below. A blank value becomes null, and the download is then not
                // hash-checked.
                val sha256 = json.optString("sha256", "").trim().lowercase(Locale.ROOT).takeIf { it.isNotBlank() }
                if (sha256 != null && !sha256.matches(Regex("^[0-9a-f]{64}$"))) {
                    return CheckResult.Failed
                }
                // notes drops the literal text "null", which optString yields for a JSON null
                // value.
                CheckResult.Update(
                    Available(
                        versionCode = code,
                        versionName = json.optString("versionName", "newer"),
                        apkUrl = apkUrl,
                        notes = json.optString("notes", "").takeIf { it.isNotBlank() && it != "null" },
                        sha256 = sha256
                    )
                )
            }
        } catch (_: Exception) {
            CheckResult.Failed
        }
    }

    /** Downloads the APK to [destination], verifying the manifest SHA-256 when present.
     *  The request URL is [isAllowedDownloadUrl]-gated and [downloadHttp] follows no
     *  redirects. A partial or rejected file is deleted on failure. */
    suspend fun download(update: Available, destination: File, onProgress: (Int?) -> Unit) {
        withContext(Dispatchers.IO) {
            // Re-check the request URL before sending it.
            if (!isAllowedDownloadUrl(update.apkUrl)) throw SecurityException("unsafe update URL")
            // A failed mkdirs is not checked here; the FileOutputStream open then throws, and the
            // finally block cleans up.
            destination.parentFile?.mkdirs()
            // Starts from no file, so nothing from an earlier download remains at destination.
            destination.delete()
            var completed = false
            try {
                val request = Request.Builder().url(update.apkUrl).build()
                downloadHttp.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IllegalStateException("update download failed")
                    }
                    // The client follows no redirects, so the request URL is the final URL.
                    if (!isAllowedDownloadUrl(response.request.url.toString())) {
                        throw IllegalStateException("update download failed")
                    }
                    val body = response.body ?: throw IllegalStateException("empty update")

                    val declaredLength = body.contentLength()
                    // Rejects early using only the declared header; the running total below still
                    // enforces the cap when the length is absent or understated.
                    if (declaredLength > MAX_APK_BYTES) {
                        throw IllegalStateException("update too large")
                    }

                    val digest = MessageDigest.getInstance("SHA-256")
                    var totalBytes = 0L
                    var lastReportedProgress = -1
                    // Zero is treated as unknown, which also keeps the division below from
                    // dividing by zero.
                    val determinate = declaredLength > 0
                    onProgress(if (determinate) 0 else null)
                    body.byteStream().use { input ->
                        FileOutputStream(destination).use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                // Cancellation throws here between chunks; completed stays false,
                                // so the finally block deletes the partial file.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                totalBytes += read
                                if (totalBytes > MAX_APK_BYTES) {
                                    throw IllegalStateException("update too large")
                                }
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                if (determinate) {
                                    // totalBytes is capped at MAX_APK_BYTES, so totalBytes * 100
                                    // fits in a Long. Example: 50 MiB of a declared 200 MiB gives
                                    // 25.
                                    val progress = ((totalBytes * 100) / declaredLength)
                                        .toInt()
                                        .coerceIn(0, 100)
                                    if (progress != lastReportedProgress) {
                                        lastReportedProgress = progress
                                        onProgress(progress)
                                    }
                                }
                            }
                            // A FileOutputStream.close() does not force flush to the storage
                            // device; the downloaded APK must be durable before it is used.
                            output.fd.sync()
                        }
                    }

                    // A length of -1 means the server sent none, so this check is skipped and only
                    // the size cap applies. A declared 1,000 bytes with 900 received fails here.
                    if (declaredLength >= 0L && totalBytes != declaredLength) {
                        throw IllegalStateException("incomplete update")
                    }
                    // Each byte becomes two lowercase hex digits, giving the 64-character form the
                    // manifest value was normalized to.
                    val actual = digest.digest().joinToString("") { "%02x".format(it) }
                    val expected = update.sha256
                    if (expected != null && actual != expected) {
                        throw DownloadVerificationException()
                    }
                    // Reported even when progress was indeterminate, so the caller always sees
                    // completion.
                    onProgress(100)
                    completed = true
                }
            } finally {
                // completed is set only after the length and hash checks pass, so any exception,
                // including cancellation, leaves no file at destination.
                if (!completed) destination.delete()
            }
        }
    }

    /** Thrown when the downloaded APK's SHA-256 doesn't match the manifest. */
    class DownloadVerificationException : Exception()

    /** True when this version, or a newer one, has been dismissed. */
    fun alreadyDismissed(update: Available): Boolean =
        prefs.getInt(K_DISMISSED_CODE, 0) >= update.versionCode

    fun dismiss(update: Available) {
        // This overwrites the stored code, so dismissing an older version after a newer one lowers
        // the threshold.
        prefs.edit().putInt(K_DISMISSED_CODE, update.versionCode).apply()
    }

    companion object {
        val MANIFEST_URL = "https://updates.vendor.example/download/latest.json"
        const val K_DISMISSED_CODE = "dismissed_version_code"
        const val DOWNLOAD_HOST = "updates.vendor.example"

        /** Scheme, host and port must match exactly, and the URL must carry no
         *  username or password. */
        fun isAllowedDownloadUrl(claimed: String): Boolean {
            // Unparseable input, including an empty string, is rejected.
            val url = claimed.toHttpUrlOrNull() ?: return false
            return url.scheme == "https" &&
                url.host == DOWNLOAD_HOST &&
                url.port == 443 &&
                url.username.isEmpty() &&
                url.password.isEmpty()
        }

        /** Hard cap on download size. */
        const val MAX_APK_BYTES = 250L * 1024 * 1024

        /** Short-timeout client for the manifest fetch; follows no redirects. */
        private val manifestHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(AppUserAgent.interceptor())
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(6, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .build()
        }

        /** Client for the APK download. No call timeout, and no redirects: the `apk`
         *  field is [isAllowedDownloadUrl]-allowlisted and downloaded as-is, so the final
         *  URL is the claimed one. */
        private val downloadHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(AppUserAgent.interceptor())
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build()
        }
    }
}
