/*
 * Supplies React Native with its host: the Application holds one ReactNativeHost, and that host
 * names the four packages whose native modules the JS side can call.
 */
package com.ixsazo.hybrid;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixsazo.hybrid.image.ImageManipulationPackage;
import com.ixsazo.hybrid.leanplum.LeanplumPackage;
import com.ixsazo.hybrid.location.TrackingPackage;
import com.ixsazo.hybrid.settings.SettingsLinkPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: its ReactNativeHost lists the packages whose native modules JS reaches.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Returning false turns off React Native's developer support, so no dev menu or packager
      // connection is offered.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // LeanplumPackage gets MainApplication.this, the Application itself, not the anonymous host.
      return Arrays.<ReactPackage>asList(
              new ImageManipulationPackage(),
              new TrackingPackage(),
              new LeanplumPackage(MainApplication.this),
              new SettingsLinkPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }
}
