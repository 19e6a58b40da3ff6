// Stand-ins for the parts of the phone that Robolectric lacks in a self-update, applied to every
// run by CareTestRunner: APK signature reading with the JDK's jar verifier, Android's package
// installer session that asks for and then waits for the caregiver's answer, signing info as the
// package parser read it, and the installed CareConnect as the vendor signed it.
package us.dralemex.caregiver.stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.os.Handler
import android.os.Looper
import android.util.apk.ApkSignatureVerifier
import java.lang.reflect.Method
import java.util.jar.JarFile
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The phone as every run finds it: CareConnect is installed signed with the vendor's key, as the
 * update host's APKs are, and the caregiver has let it install its updates.
 */
class InstalledByVendor : DefaultTestLifecycle() {
    override fun beforeTest(method: Method) {
        super.beforeTest(method)
        val app = RuntimeEnvironment.getApplication()
        val vendor = Signature(VENDOR_KEY.certificate.encoded)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(vendor)) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }
}

/**
 * The device's JAR-signature reader. Android reads v1 signatures through its native zip library,
 * which Robolectric lacks (StrictJarFile fails), so this stand-in reads them with the JDK's
 * verifying JarFile: every entry outside META-INF must be signed by the same certificates.
 * Android's own choice of scheme (v3, v2, then v1 as the APK's targetSdk allows) stays as it is.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
class JdkJarSignatureReader {
    companion object {
        @JvmStatic @Implementation
        fun verifyV1Signature(input: ParseInput, apkPath: String, verifyFull: Boolean): ParseResult<ApkSignatureVerifier.SigningDetailsWithDigests> {
            val signers = runCatching {
                JarFile(apkPath, true).use { jar ->
                    jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                        jar.getInputStream(entry).use { it.readBytes() }
                        entry.codeSigners.orEmpty().map { it.signerCertPath.certificates.first() }.toSet()
                    }.reduce { a, b -> if (a == b) a else emptySet() }
                }
            }.getOrDefault(emptySet())
            if (signers.isEmpty()) return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "No certificates in $apkPath")
            val details = SigningDetails(signers.map { Signature(it.encoded) }.toTypedArray(), 1 /* JAR */)
            val withDigests = ApkSignatureVerifier.SigningDetailsWithDigests::class.java
                .getDeclaredConstructor(SigningDetails::class.java, Map::class.java).apply { isAccessible = true }
            return input.success(withDigests.newInstance(details, null))
        }
    }
}

/**
 * Android's installer as it behaves for an update that needs the user's confirmation: a committed
 * session is sealed, asks for the caregiver's confirmation through the session's status receiver
 * and waits; the caregiver's answer reaches the app through [receivers], as the installer sends it.
 * (Robolectric's own session reports success at once, with no status.)
 */
@Implements(PackageInstaller.Session::class)
class WaitingInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.getInt(this)
        RuntimeEnvironment.getApplication().packageManager.packageInstaller.getSessionInfo(id)!!.`sealed` = true
        receivers[id] = statusReceiver
        val confirm = Intent(CONFIRM_INSTALL).setPackage(INSTALLER).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        Handler(Looper.getMainLooper()).post {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        }
    }

    companion object {
        const val CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL"
        const val INSTALLER = "com.android.packageinstaller"
        val receivers = HashMap<Int, IntentSender>()
    }
}

/**
 * Robolectric's SigningInfo answers only what a test set on it, so one that Android's package
 * parser built from an APK's signature reads as unsigned; this stand-in answers from the parser's
 * signing details then.
 */
@Implements(SigningInfo::class)
class ParsedSigningInfo : ShadowSigningInfo() {
    @RealObject private lateinit var real: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: reflector(Framework::class.java, real).getApkContentsSigners()

    @ForType(SigningInfo::class)
    private interface Framework {
        @Direct fun getApkContentsSigners(): Array<Signature>?
    }
}
