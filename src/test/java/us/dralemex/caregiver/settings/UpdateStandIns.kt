// Stand-ins for the parts of a device that Robolectric lacks in a self-update: a signed update APK
// for the update stand-in host, APK signature reading with the JDK's jar verifier, a package
// installer session that waits for the caregiver, and signing info as the parser read it.
package us.dralemex.caregiver.settings

import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.util.apk.ApkSignatureVerifier
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.util.jar.JarFile
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * An update APK for the stand-in update host: this app's compiled manifest and resources
 * (target/resources.ap_) at [versionCode], signed by [key] with a JAR (v1) signature, the only
 * kind the JDK can make; so it declares targetSdk 29, for which Android accepts v1 alone.
 */
fun standInApk(versionCode: Int, key: HeldCertificate): ByteArray {
    val unsigned = File.createTempFile("update", ".apk").apply { deleteOnExit() }
    ZipFile("target/resources.ap_").use { apk ->
        ZipOutputStream(unsigned.outputStream()).use { out ->
            for (name in listOf("AndroidManifest.xml", "resources.arsc")) {
                out.putNextEntry(ZipEntry(name))
                val bytes = apk.getInputStream(apk.getEntry(name)).readBytes()
                out.write(if (name == "AndroidManifest.xml") setIntAttributes(bytes, mapOf(VERSION_CODE to versionCode, TARGET_SDK to 29)) else bytes)
                out.closeEntry()
            }
        }
    }
    val chain = CertificateFactory.getInstance("X.509").generateCertPath(listOf(key.certificate))
    return ByteArrayOutputStream().also { out -> ZipFile(unsigned).use { JarSigner.Builder(key.keyPair.private, chain).build().sign(it, out) } }.toByteArray()
}

private const val VERSION_CODE = 0x0101021b
private const val TARGET_SDK = 0x01010270

/** Sets the integer attributes named by resource id in a compiled (binary XML) manifest. */
private fun setIntAttributes(xml: ByteArray, values: Map<Int, Int>): ByteArray {
    val b = ByteBuffer.wrap(xml.copyOf()).order(ByteOrder.LITTLE_ENDIAN)
    var ids = IntArray(0)
    var at = 8
    while (at < b.limit()) {
        val header = b.getShort(at + 2).toInt()
        val size = b.getInt(at + 4)
        when (b.getShort(at).toInt()) {
            0x0180 -> ids = IntArray((size - header) / 4) { b.getInt(at + header + 4 * it) }
            0x0102 -> {
                val ext = at + header
                for (i in 0 until b.getShort(ext + 12)) {
                    val attr = ext + b.getShort(ext + 8) + i * b.getShort(ext + 10)
                    ids.getOrNull(b.getInt(attr + 4))?.let { values[it] }?.let { b.putInt(attr + 16, it) }
                }
            }
        }
        at += size
    }
    return b.array()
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
 * session is sealed and waits; the test answers through the session's status receiver, as the
 * installer does. (Robolectric's own session reports success at once, with no status.)
 */
@Implements(PackageInstaller.Session::class)
class WaitingInstallerSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.getInt(this)
        RuntimeEnvironment.getApplication().packageManager.packageInstaller.getSessionInfo(id)!!.`sealed` = true
        receivers[id] = statusReceiver
    }

    companion object {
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
