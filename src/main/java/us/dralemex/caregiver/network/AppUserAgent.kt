package us.dralemex.caregiver.network

import android.os.Build
import okhttp3.Interceptor
import us.dralemex.caregiver.BuildConfig

/** One User-Agent value for the app's requests. */
object AppUserAgent {
    fun format(version: String, code: Int, release: String) =
        "CareConnect-Android/$version ($code; Android $release)"

    /** Sets the User-Agent header on every request that passes through it. */
    fun interceptor(value: String = format(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Build.VERSION.RELEASE)) =
        Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", value).build())
        }
}
