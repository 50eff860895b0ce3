/*
 * Runs a headless JavaScript task for one location passed in the start intent, converting it to
 * the same map shape that foreground listeners receive.
 */
package com.ixsazo.hybrid.location;

import android.content.Intent;
import android.location.Location;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import javax.annotation.Nullable;

public class HeadlessJsTrackingService extends HeadlessJsTaskService {

  @Override
  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {

    Location location = intent.getParcelableExtra("location");
    // A null config tells the base service that no task should run for this intent.
    if (location == null) return null;

    WritableMap locationMap = LocationMap.fromLocation(location);

    // The task is ended after 5000 ms, and the final false keeps it from running while the app is
    // in the foreground.
    return new HeadlessJsTaskConfig(
            "GeolocationTrackingHeadlessTask", locationMap, 5000, false);
  }

}
