/*
 * Lets JS trigger native actions by id: callbacks are stored in a static map keyed by their
 * generated id, and runAction executes one and then removes it, so each stored action runs at most
 * once.
 */
package com.ixsazo.hybrid.leanplum;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.leanplum.customtemplates.MessageTemplates;

import java.util.HashMap;

public class LeanplumCustomTemplatesModule extends ReactContextBaseJavaModule {
  /**
   * Static, so entries outlive any single module instance and are reachable from code that has no
   * module reference.
   */
  private static HashMap<String, OnActionCallback> actionCache = new HashMap<>();

  public LeanplumCustomTemplatesModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void setup() {
    MessageTemplates.register(getReactApplicationContext());
  }

  @ReactMethod
  public void runAction(String actionId) {
    // An unknown or already-run id is ignored without error.
    if (!hasAction(actionId)) {
      return;
    }

    OnActionCallback callback = getAction(actionId);
    callback.execute();
    forgetAction(actionId);
  }

  public static void rememberAction(OnActionCallback callback) {
    actionCache.put(callback.getId(), callback);
  }

  public static void forgetAction(String actionId) {
    actionCache.remove(actionId);
  }

  public static OnActionCallback getAction(String actionId) {
    return actionCache.get(actionId);
  }

  public static boolean hasAction(String actionId) {
    return actionCache.containsKey(actionId);
  }

  @Override
  public String getName() {
    return "LeanplumCustomTemplates";
  }
}
