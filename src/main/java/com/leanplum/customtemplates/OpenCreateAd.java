/*
 * Registers an "OpenCreateAd" action template. Once an activity is active, it forwards the
 * message's data map and "adType" string to JavaScript as a
 * "leanplum_customtemplate_open_create_ad" event. Unlike FacebookShare, the data map is sent
 * without template filling.
 */
package com.leanplum.customtemplates;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.leanplum.ActionArgs;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.callbacks.ActionCallback;
import com.leanplum.callbacks.PostponableAction;
import com.ixsazo.hybrid.utils.EventsToJs;

import java.util.Map;

class OpenCreateAd {
  private static final String NAME = "OpenCreateAd";

  @SuppressWarnings("unused")
  public static void register(final ReactApplicationContext currentContext) {
    Leanplum.defineAction(NAME, Leanplum.ACTION_KIND_ACTION, new ActionArgs()
        .with("data", MessageTemplates.Values.DATA)
        .with("adType", ""), new ActionCallback() {
      @Override
      public boolean onResponse(final ActionContext context) {
        LeanplumActivityHelper.queueActionUponActive(new PostponableAction() {
          @Override
          public void run() {
            Activity current = LeanplumActivityHelper.getCurrentActivity();
            // If no activity is current or it is finishing, the event is dropped, though
            // onResponse has already returned true.
            if (current == null || current.isFinishing()) {
              return;
            }

            WritableMap params = Arguments.createMap();
            params.putMap("data", Arguments.makeNativeMap((Map<String, Object>) context.objectNamed("data")));
            params.putString("adType", context.stringNamed("adType"));
            EventsToJs.emit(currentContext, "leanplum_customtemplate_open_create_ad", params);
          }
        });

        // True is returned once the work is queued, before the event is emitted.
        return true;
      }
    });
  }
}
