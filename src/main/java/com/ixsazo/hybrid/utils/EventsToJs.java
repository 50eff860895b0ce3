/*
 * Sends a named event with optional params to JavaScript listeners through RCTDeviceEventEmitter.
 */
package com.ixsazo.hybrid.utils;

import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventsToJs {
  private static final String TAG = "EventsToJs";

  public static void emit(@Nullable ReactContext reactContext, String eventName, @Nullable Object params) {
    // An event is sent only when the context exists and has an active catalyst instance.
    // Otherwise, or when no emitter is returned, it is logged at debug level and dropped, not
    // queued.
    if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = reactContext.getJSModule(
              DeviceEventManagerModule.RCTDeviceEventEmitter.class);
      if (emitter != null) {
        emitter.emit(eventName, params);
      } else {
        Log.d(TAG, "Missing RCTDeviceEventEmitter - cannot send event!");
      }
    } else {
      Log.d(TAG, "Missing reactContext or no catalystInstance - cannot send event!");
    }
  }
}
