// The Robolectric runner every test uses: it installs the device stand-ins of this folder before
// Robolectric creates the app, so App.onCreate already finds them, and runs every test on the
// same stand-in phone (PhoneInstallStandIns.kt).
package us.dralemex.caregiver.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle

class CareTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStandIn.install()
    }

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(method) + arrayOf(JdkJarSignatureReader::class.java, ParsedSigningInfo::class.java, WaitingInstallerSession::class.java)

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = InstalledByVendor::class.java
}
