/*
 * Decides whether location capture may go ahead from the permission grants and the device location
 * setting.
 */
package us.dralemex.caregiver.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object LocationGate {
    fun locationOn(context: Context) =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(LocationManager::class.java))

    fun allowed(context: Context, required: Boolean = true): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse permission is enough for decision.
        return decision(required, fine, coarse, locationOn(context))
    }

    /**
     * When not required this is always true; otherwise it needs a permission and location on, so
     * required with only coarse granted gives true with location on and false with it off.
     */
    fun decision(
        required: Boolean, fine: Boolean, coarse: Boolean, enabled: Boolean
    ) = !required || ((fine || coarse) && enabled)
}
