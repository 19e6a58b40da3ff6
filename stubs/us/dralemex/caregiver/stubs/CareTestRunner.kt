// The Robolectric runner every test uses: it installs the device stand-ins of this folder before
// Robolectric creates the app, so App.onCreate already finds them.
package us.dralemex.caregiver.stubs

import org.robolectric.RobolectricTestRunner

class CareTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        AndroidKeyStoreStandIn.install()
    }
}
