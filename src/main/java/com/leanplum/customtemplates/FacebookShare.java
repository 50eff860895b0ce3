/*
 * Registers a "FacebookShare" action template. Once an activity is active, it emits a
 * "leanplum_customtemplate_facebook_share" event carrying the share URL and the message's data
 * map, with the map's string templates filled in through fillTemplates. The callback reports the
 * action handled as soon as the work is queued, before anything is emitted.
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

import java.util.LinkedHashMap;
import java.util.Map;

class FacebookShare {
  private static final String NAME = "FacebookShare";

  @SuppressWarnings("unused")
  public static void register(final ReactApplicationContext currentContext) {
    Leanplum.defineAction(NAME, Leanplum.ACTION_KIND_ACTION, new ActionArgs()
            .with("URL", "")
            .with("data", MessageTemplates.Values.DATA), new ActionCallback() {
      @Override
      public boolean onResponse(final ActionContext context) {
        // Work is deferred through the activity helper, so the current-activity check below runs
        // at that later point, not when the response arrives.
        LeanplumActivityHelper.queueActionUponActive(new PostponableAction() {
          @Override
          public void run() {
            Activity current = LeanplumActivityHelper.getCurrentActivity();
            if (current == null || current.isFinishing()) {
              return;
            }

            WritableMap params = Arguments.createMap();
            // The argument is defined as "URL" but sent to JavaScript under the lowercase key
            // "url".
            params.putString("url", context.stringNamed("URL"));
            Map<String, Object> data = context.objectNamed("data");
            params.putMap("data", Arguments.makeNativeMap(fillTemplates(context, data)));
            EventsToJs.emit(currentContext, "leanplum_customtemplate_facebook_share", params);
          }
        });

        return true;
      }
    });
  }

  // Fills templates in string values, recursing into nested maps; returns a filled copy and leaves
  // the given map, the message's stored arguments, as it came.
  public static Map<String, Object> fillTemplates(ActionContext context, Map<String, Object> map) {
    // A null map is returned unchanged, so nested nulls stop the recursion as well.
    if (map == null) return map;
    // Copying first keeps key order and carries non-string, non-map values over as they are. For
    // example, {"t": "Hi", "n": 3, "m": {"u": "x"}} yields a new map with "t" filled, "n" still 3,
    // and "m" replaced by a filled copy of the inner map.
    Map<String, Object> filled = new LinkedHashMap<>(map);
    for (String key : map.keySet()) {
      Object val = map.get(key);
      if (val instanceof Map) {
        filled.put(key, fillTemplates(context, (Map<String, Object>) val));
      }
      if (val instanceof String) {
        filled.put(key, context.fillTemplate((String) val));
      }
    }

    return filled;
  }
}
