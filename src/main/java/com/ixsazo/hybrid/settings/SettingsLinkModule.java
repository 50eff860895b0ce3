/*
 * React Native module that opens this app's system details settings screen from JavaScript.
 */
package com.ixsazo.hybrid.settings;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SettingsLinkModule extends ReactContextBaseJavaModule {

  public SettingsLinkModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void open() {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The URI is package:<this app's package name>, which picks the app that the details screen
    // shows.
    Uri uri = Uri.fromParts("package", getReactApplicationContext().getPackageName(), null);
    intent.setData(uri);
    // With no current activity the call does nothing.
    if (getCurrentActivity() != null) {
      getCurrentActivity().startActivity(intent);
    }
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "SettingsAndroid";
  }
}
