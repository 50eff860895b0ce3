/*
 * Turns an Android Location into the nested map sent to JavaScript: a coords map with position and
 * optional readings, plus a top-level timestamp.
 */
package com.ixsazo.hybrid.location;

import android.location.Location;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class LocationMap {

  public static WritableMap fromLocation(Location location) {

    // A null location gives an empty map instead of null, so callers can emit the result without
    // checking it.
    if(location == null) {
      return Arguments.createMap();
    }

    WritableMap result = Arguments.createMap();

    WritableMap coords = Arguments.createMap();
    coords.putDouble("latitude", location.getLatitude());
    coords.putDouble("longitude", location.getLongitude());
    coords.putString("provider", location.getProvider());
    // Location time is epoch milliseconds, stored as a double because WritableMap has no long
    // setter.
    coords.putDouble("timestamp", location.getTime());
    // Optional readings are added only when the fix has them, so JavaScript sees a missing key
    // rather than a zero.
    if (location.hasSpeed())
      coords.putDouble("speed", location.getSpeed());

    if (location.hasAltitude())
      coords.putDouble("altitude", location.getAltitude());

    if (location.hasAccuracy())
      coords.putDouble("accuracy", location.getAccuracy());

    // The bearing is reported under the key heading.
    if (location.hasBearing())
      coords.putDouble("heading", location.getBearing());

    result.putMap("coords", coords);
    result.putDouble("timestamp", location.getTime());

    return result;
  }

}
