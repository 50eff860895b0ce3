/*
 * Registers an action named ShareDialog whose handler, once an app activity is active, sends the
 * action's message and data to JavaScript as an event.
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

class SystemShare {
  private static final String NAME = "ShareDialog";

  public static void register(final ReactApplicationContext currentContext) {
    // When a campaign leaves them unset, message defaults to an empty string and data to
    // MessageTemplates.Values.DATA.
    Leanplum.defineAction(
      NAME,
      Leanplum.ACTION_KIND_ACTION,
      new ActionArgs()
          .with("message", "")
          .with("data", MessageTemplates.Values.DATA),
      new ActionCallback() {
        @Override
        public boolean onResponse(final ActionContext context) {
          // The emit is queued to run once an activity is active instead of running right inside
          // the callback.
          LeanplumActivityHelper.queueActionUponActive(
              new PostponableAction() {
                @Override
                public void run() {
                  Activity currentActivity = LeanplumActivityHelper.getCurrentActivity();
                  // With no live activity the event is dropped and nothing requeues it.
                  if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                  }
                  WritableMap items = Arguments.createMap();
                  items.putString("message", context.stringNamed("message"));
                  // The data argument is cast to a string-keyed map and converted into a map the
                  // bridge can carry.
                  items.putMap("data", Arguments.makeNativeMap((Map<String, Object>) context.objectNamed("data")));
                  EventsToJs.emit(currentContext, "leanplum_customtemplate_system_share", items);
                }
              });
          // Returning true reports the action as handled at once, while the emit may still be
          // waiting in the queue.
          return true;
        }
      });
  }
}
