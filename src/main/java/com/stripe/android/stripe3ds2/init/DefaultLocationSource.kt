/*
 * Supplies the device location, but only when location permission was granted at construction.
 * refresh() fills lastLocation from the cached fixes of the GPS, network and passive providers. If
 * none of them has a fix, it requests one coarse fix whose callback sets lastLocation later.
 * getLocation() only returns that field, so callers must call refresh() first and may still get
 * null until the callback runs.
 */
package com.stripe.android.stripe3ds2.init

import android.Manifest
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

internal class DefaultLocationSource(
    context: Context
) : LocationSource {
    /**
     * Null when neither fine nor coarse permission was granted, which makes refresh() return at
     * once.
     */
    private val locationManager: LocationManager?

    internal var lastLocation: Location? = null

    /**
     * Decides whether the GPS and passive providers are queried in refresh().
     */
    private val fineLocationGranted: Boolean

    init {
        val permissionChecker: PermissionChecker = ContextPermissionChecker(context)

        fineLocationGranted =
            permissionChecker.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)

        val coarseLocationGranted =
            permissionChecker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

        locationManager = when {
            fineLocationGranted || coarseLocationGranted -> {
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            }
            else -> {
                null
            }
        }
    }

    override fun getLocation(): Location? {
        return lastLocation
    }

    override fun refresh() {
        val manager = locationManager ?: return

        if (fineLocationGranted) {
            // try GPS first
            lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }

        // lastLocation is not cleared at the start of refresh, so with only coarse permission a
        // fix from an earlier refresh is kept and the network provider is not asked again.
        if (lastLocation == null) {
            // fallback to the location from the network
            lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }

        if (fineLocationGranted && lastLocation == null) {
            // finally, try for the passive location
            lastLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        }

        if (lastLocation == null) {
            // if was still not able to get the location, then try to get the new one
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_COARSE
            }

            // With enabledOnly set to true this returns null when no enabled provider fits the
            // criteria, and lastLocation then stays null.
            val bestProvider = manager.getBestProvider(criteria, true)
            if (bestProvider != null) {
                // The listener runs on the main looper, so lastLocation is set only after refresh
                // has returned.
                manager.requestSingleUpdate(
                    bestProvider,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            lastLocation = location
                        }

                        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}

                        override fun onProviderEnabled(provider: String) {}

                        override fun onProviderDisabled(provider: String) {}
                    },
                    Looper.getMainLooper()
                )
            }
        }
    }
}
