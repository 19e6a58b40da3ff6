// Stand-in for the vendor's release builds that the update host serves: the vendor's signing key
// (the stand-in phone's installed CareConnect carries it too) and an update APK made from this
// app's own manifest and resources at a given version, signed with a key.
package us.dralemex.caregiver.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateFactory
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import jdk.security.jarsigner.JarSigner
import okhttp3.tls.HeldCertificate

/** The vendor's signing key, one per JVM as the vendor keeps one. */
val VENDOR_KEY: HeldCertificate by lazy { HeldCertificate.Builder().rsa2048().commonName("CareConnect vendor").build() }

/**
 * An update APK for the stand-in update host: this app's compiled manifest and resources
 * (target/resources.ap_) at [versionCode], signed by [key] with a JAR (v1) signature, the only
 * kind the JDK can make; so it declares targetSdk 29, for which Android accepts v1 alone.
 */
fun standInApk(versionCode: Int, key: HeldCertificate = VENDOR_KEY): ByteArray {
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
