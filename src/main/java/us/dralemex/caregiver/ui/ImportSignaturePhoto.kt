/*
 * Imports a camera file through signaturePhotos; imported stays null until run stores
 * importCamera's result.
 */
package us.dralemex.caregiver.ui

import java.io.File

internal class ImportSignaturePhoto(
    private val activity: VisitActivity,
    private val source: File,
) {
    var imported: File? = null
        private set

    fun run() {
        imported = activity.signaturePhotos.importCamera(source)
    }
}
