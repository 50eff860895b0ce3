/*
 * Exposes one promise-based method to JavaScript under the module name ImageManipulation,
 * combining two images into one document.
 */
package com.ixsazo.hybrid.image;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ImageManipulationModule extends ReactContextBaseJavaModule {

  private static final String TAG = "ImageManipulation";

  @Override
  public String getName() {
    return "ImageManipulation";
  }

  public ImageManipulationModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void combineToDocument(ReadableMap options, Promise promise) {
    try {
      // Parsing runs on the calling thread; any failure here rejects the promise with the module
      // tag as its code, and the task is never started.
      CombineOptions combineOptions = CombineOptions.parse(options, getReactApplicationContext());

      new CombineAsyncTask(combineOptions).execute(promise);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      promise.reject(TAG, e.getMessage(), e);
    }
  }

}
