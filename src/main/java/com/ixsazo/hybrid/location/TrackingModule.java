/*
 * Exposes tracking to JavaScript with start, stop and isRunning promise methods, and relays
 * locations that TrackingService broadcasts while the app is in the foreground as
 * geolocation_received events. Start checks device settings, stops any running service, then
 * launches TrackingService with parcelled LocationOptions. The receiver is registered in the
 * constructor and unregistered in invalidate, so each module instance listens only while its React
 * context lives.
 */
package com.ixsazo.hybrid.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixsazo.hybrid.settings.SettingsChecker;
import com.ixsazo.hybrid.utils.EventsToJs;
import com.ixsazo.hybrid.utils.ServiceHelper;

public class TrackingModule extends ReactContextBaseJavaModule {

  public static final String TAG = "GeolocationTracking";

  /**
   * One receiver per module instance, so the same object can be passed to both register and
   * unregister.
   */
  private final GeolocationReceiver receiver = new GeolocationReceiver();

  public TrackingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Listens only for the local broadcast action that TrackingService sends from its location
    // callback.
    LocalBroadcastManager.getInstance(reactContext)
                         .registerReceiver(receiver, new IntentFilter(TrackingService.LOCATION_RECEIVED_EVENT));
  }

  // The bridge drops this module when its React context goes, as on a reload; so does the receiver.
  @Override
  public void invalidate() {
    LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
  }

  @Override
  public String getName() {
    return TAG;
  }


  @ReactMethod
  public void start(ReadableMap options, Promise promise) {

    try {
      ReactApplicationContext context = getReactApplicationContext();

      // The checks run in this order, location services, then Play Services, then permission; the
      // first one that fails rejects the promise with its message and the service is not started.
      if (!SettingsChecker.isLocationAvailable(context)) {
        throw new LocationExceptions.LocationServicesMissingException();
      }

      if (!SettingsChecker.isPlayServiceAvailable(context)) {
        throw new LocationExceptions.PlayServicesMissingException();
      }

      if (!SettingsChecker.permissionToUseLocation(context)) {
        throw new LocationExceptions.LocationAccessNotAllowedException();
      }

      // A running service is stopped first, so the new options replace the old ones instead of
      // stacking a second location request.
      ServiceHelper.stop(context, TrackingService.class);
      Intent intent = new Intent(context, TrackingService.class);
      intent.setAction("start");
      intent.putExtra("options", new LocationOptions(options));
      // From Android O on, startForegroundService is used, and the service then has to call
      // startForeground, which TrackingService does at the top of its start branch.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        context.startForegroundService(intent);
      else
        context.startService(intent);

      // The promise resolves once the service launch has been requested, not once a location has
      // arrived.
      promise.resolve(Arguments.createMap());

    } catch (SecurityException se) {
      Log.e(TAG, se.getMessage(), se);
      promise.reject(TAG, se.getMessage(), se);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      promise.reject(TAG, e.getMessage(), e);
    }
  }

  /**
   * Asks ServiceHelper to stop the service and resolves with an empty map unless that call throws.
   */
  @ReactMethod
  public void stop(Promise promise) {
    try {
      ServiceHelper.stop(getReactApplicationContext(), TrackingService.class);
      promise.resolve(Arguments.createMap());
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      promise.reject(TAG, e.getMessage(), e);
    }
  }

  /**
   * Resolves with a map holding one boolean, running, taken from ServiceHelper.isRunning.
   */
  @ReactMethod
  public void isRunning(Promise promise) {
    try {
      boolean isRunning = ServiceHelper.isRunning(getReactApplicationContext(), TrackingService.class);

      WritableMap result = Arguments.createMap();
      result.putBoolean("running", isRunning);
      promise.resolve(result);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      promise.reject(TAG, e.getMessage(), e);
    }
  }

  /**
   * Receives the location parcelled by TrackingService, converts it with LocationMap and emits it
   * to JavaScript as geolocation_received. Intents without a location are ignored.
   */
  private class GeolocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Location location = intent.getParcelableExtra("location");
      if (location == null) return;

      WritableMap locationMap = LocationMap.fromLocation(location);
      EventsToJs.emit(getReactApplicationContext(), "geolocation_received", locationMap);
    }
  }

}
