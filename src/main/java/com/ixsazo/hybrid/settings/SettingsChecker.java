/*
 * Static checks of device state for location features: whether fine-location permission is
 * granted, whether the GPS or network location provider is on, and whether Google Play services
 * are usable.
 */
package com.ixsazo.hybrid.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SettingsChecker {

  public static boolean permissionToUseLocation(Context context) {
    // Only ACCESS_FINE_LOCATION counts, so an app holding coarse permission alone gets false.
    return ContextCompat.checkSelfPermission(
      context,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isLocationAvailable(Context context) {
    // True when either provider is on; the network provider is checked only if GPS is off.
    return isGPSAvailable(context) || isNetworkAvailable(context);
  }

  public static boolean isGPSAvailable(Context context) {
    // Any exception, such as one from a null LocationManager, reads as disabled.
    try {
      return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(
        LocationManager.GPS_PROVIDER
      );
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isNetworkAvailable(Context context) {
    try {
      return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(
        LocationManager.NETWORK_PROVIDER
      );
    } catch (Exception e) {
      return false;
    }
  }

  public static boolean isPlayServiceAvailable(Context context) {
    try {
      GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
      // Any status other than SUCCESS, such as one asking for an update, counts as unavailable.
      return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    } catch (Exception ignored) {
      return false;
    }
  }
}
