/*
 * Bundles four Leanplum native modules for React Native; the Application passed in at construction
 * goes only to LeanplumCoreModule, while the other three get just the React context.
 */
package com.ixsazo.hybrid.leanplum;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Leanplum modules; the core module gets the Application it starts Leanplum with.
 */
public class LeanplumPackage implements ReactPackage {

  private final Application application;

  public LeanplumPackage(Application application) {
    this.application = application;
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds fresh module instances; AppStartTest expects four Leanplum names among the
    // modules JS can reach.
    return Arrays.<NativeModule>asList(
            new LeanplumCoreModule(reactContext, application),
            new LeanplumCustomTemplatesModule(reactContext),
            new LeanplumInboxModule(reactContext),
            new LeanplumVariablesModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // This package registers no views.
    return Collections.emptyList();
  }
}
