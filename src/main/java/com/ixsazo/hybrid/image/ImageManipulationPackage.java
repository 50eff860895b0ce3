package com.ixsazo.hybrid.image;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Plugin for react native image manipulation, contains a method to combine two images into one document.
 */
public class ImageManipulationPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  /**
   * Exposes only the image module. The list from Arrays.asList is fixed-size, and no view managers
   * are provided.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new ImageManipulationModule(reactContext));
  }

}
