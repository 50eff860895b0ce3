/*
 * Registers a Leanplum action template named "RedeemCode". Once an activity is active, its
 * callback forwards the message's code string and data map to the JavaScript side as a
 * "leanplum_customtemplate_campaign_code" event. register must be given the React context that
 * later receives the event.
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

class CampaignAction {
  private static final String NAME = "RedeemCode";

  @SuppressWarnings("unused")
  public static void register(final ReactApplicationContext currentContext) {
    // The kind is action only; "code" defaults to an empty string and "data" to the shared default
    // map.
    Leanplum.defineAction(NAME, Leanplum.ACTION_KIND_ACTION, new ActionArgs()
        .with("code", "")
        .with("data", MessageTemplates.Values.DATA), new ActionCallback() {
      @Override
      public boolean onResponse(final ActionContext context) {
        LeanplumActivityHelper.queueActionUponActive(new PostponableAction() {
          @Override
          public void run() {
            Activity current = LeanplumActivityHelper.getCurrentActivity();
            // With no live activity the event is never sent, yet onResponse has already reported
            // true.
            if (current == null || current.isFinishing()) {
              return;
            }

            WritableMap params = Arguments.createMap();
            params.putString("code", context.stringNamed("code"));
            params.putMap("data", Arguments.makeNativeMap((Map<String, Object>) context.objectNamed("data")));
            EventsToJs.emit(currentContext, "leanplum_customtemplate_campaign_code", params);
          }
        });

        return true;
      }
    });
  }
}
