/*
 * Exposes the Leanplum SDK to React Native JavaScript as the native module "Leanplum", mostly by
 * forwarding each call straight to a static Leanplum method. The constructor wires the SDK to the
 * Application before any JS call can arrive. JS then sets the app id and key, optionally a device
 * id, and calls start, whose promise settles when the SDK reports its start result. Optional
 * ReadableMap arguments are turned into HashMaps, or into null when absent, before being passed
 * on.
 */
package com.ixsazo.hybrid.leanplum;

import android.app.Application;
import android.app.Notification;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.customtemplates.MessageTemplates;
import com.ixsazo.hybrid.R;

import java.util.Map;

public class LeanplumCoreModule extends ReactContextBaseJavaModule {
  /**
   * Kept so that start can hand the same Application to Leanplum.start.
   */
  private Application application;

  public LeanplumCoreModule(ReactApplicationContext reactContext, Application application) {
    super(reactContext);

    // Runs once per module instance at construction, so the SDK has its context and activity
    // lifecycle tracking before JS calls start or any other method.
    Leanplum.setApplicationContext(application);
    LeanplumActivityHelper.enableLifecycleCallbacks(application);

    this.application = application;
  }

  @ReactMethod
  public void setAppIdForDevelopmentMode(String appId, String accessKey) {
    Leanplum.setAppIdForDevelopmentMode(appId, accessKey);
  }

  @ReactMethod
  public void setAppIdForProductionMode(String appId, String accessKey) {
    Leanplum.setAppIdForProductionMode(appId, accessKey);
  }

  @ReactMethod
  public void setDeviceId(String deviceId) {
    Leanplum.setDeviceId(deviceId);
  }

  @ReactMethod
  public void start(Promise promise) {
    // The customizer is installed before Leanplum.start, so notifications built through the compat
    // builder get the app's ic_notification small icon; the platform Notification.Builder overload
    // changes nothing.
    LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
      @Override
      public void customize(NotificationCompat.Builder notificationBuilder, Bundle notificationPayload) {
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
      }

      @Override
      public void customize(Notification.Builder notificationBuilder, Bundle notificationPayload, Notification.Style style) {
      }
    });

    Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);
    MessageTemplates.register(getReactApplicationContext());
    // The start callback's success flag is the only way this promise settles, and it always
    // resolves, so a failed start reaches JS as false rather than as a rejection.
    Leanplum.start(
      application,
      new StartCallback(){
        @Override
        public void onResponse(boolean success) {
          promise.resolve(success);
        }
      }
    );
    // These run as soon as Leanplum.start returns, without waiting for the start callback.
    Leanplum.resumeState();
    Leanplum.disableLocationCollection();
  }

  @ReactMethod
  public void setUserId(String userId) {
    Leanplum.setUserId(userId);
    Leanplum.forceContentUpdate();
  }

  @ReactMethod
  public void setUserAttributes(String userId, ReadableMap data) {
    // A map left out by JS arrives as null and is forwarded as null rather than as an empty map;
    // the other map-taking methods below follow the same rule.
    Map<String, Object> attr = data == null ? null : data.toHashMap();
    Leanplum.setUserAttributes(userId, attr);
  }

  @ReactMethod
  public void advanceTo(String state, ReadableMap data) {
    Map<String, Object> info = data == null ? null : data.toHashMap();
    Leanplum.advanceTo(state, info);
  }

  @ReactMethod
  public void pauseState() {
    Leanplum.pauseState();
  }

  @ReactMethod
  public void resumeState() {
    Leanplum.resumeState();
  }

  @ReactMethod
  public void trackAllAppScreens() {
    Leanplum.trackAllAppScreens();
  }

  @ReactMethod
  public void trackPurchase(double value, String currencyCode, ReadableMap data) {
    Map<String, Object> params = data == null ? null : data.toHashMap();
    // The event name is fixed to "Purchase"; only the amount, the currency code and the parameters
    // come from JS.
    Leanplum.trackPurchase("Purchase", value, currencyCode, params);
  }

  @ReactMethod
  public void track(String event, ReadableMap data) {
    Map<String, Object> params = data == null ? null : data.toHashMap();
    Leanplum.track(event, params);
  }

  @ReactMethod
  public void variants(Promise promise) {
    promise.resolve(Leanplum.variants());
  }

  @ReactMethod
  public void enableTestMode() {
    Leanplum.enableTestMode();
  }

  @ReactMethod
  public void setTestModeEnabled(boolean isEnabled) {
    Leanplum.setIsTestModeEnabled(isEnabled);
  }

  @ReactMethod
  public void deviceId(Promise promise) {
    promise.resolve(Leanplum.getDeviceId());
  }

  @ReactMethod
  public void userId(Promise promise) {
    promise.resolve(Leanplum.getUserId());
  }

  @ReactMethod
  public void setDeviceLocation(ReadableMap location) {
    // A missing "lat" or "lng" key, or a value that is not a number, throws from getDouble; the
    // catch discards it, so no location is set and JS receives no error.
    try {
      Location deviceLocation = new Location("deviceLocation");
      deviceLocation.setLatitude(location.getDouble("lat"));
      deviceLocation.setLongitude(location.getDouble("lng"));
      Leanplum.setDeviceLocation(deviceLocation);
    } catch(Exception e) {

    }
  }


  @Override
  public String getName() {
    // JS reaches this module as NativeModules.Leanplum, so renaming it breaks every JS caller.
    return "Leanplum";
  }

}
