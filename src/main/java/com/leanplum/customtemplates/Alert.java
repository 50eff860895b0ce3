/*
 * Registers a Leanplum message-and-action template named by `NAME` and turns each trigger into an
 * event for the JavaScript side. When Leanplum fires the action, the work is queued until an
 * activity is active. It then stores a callback that runs the template's "Cancel action" and emits
 * the title, the message and the dismiss button. The button's `onPress` carries the stored
 * callback's id rather than a function.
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
import com.ixsazo.hybrid.leanplum.LeanplumCustomTemplatesModule;
import com.ixsazo.hybrid.leanplum.OnActionCallback;
import com.ixsazo.hybrid.utils.EventsToJs;

/*
 * Alert template. Asks JS to show a message with a single dismiss button.
 */
class Alert {
  private static final String NAME = "Alert";

  public static void register(final ReactApplicationContext currentContext) {
    // The two action kinds are OR-ed together so the template is offered both as a message and as
    // an action. "Title" defaults to the application's name.
    Leanplum.defineAction(NAME, Leanplum.ACTION_KIND_MESSAGE | Leanplum.ACTION_KIND_ACTION,
        new ActionArgs()
            .with("Title", MessageTemplates.getApplicationName(currentContext))
            .with("Message", "Alert message goes here.")
            .with("Cancel text", "OK")
            .withAction("Cancel action", null),
        new ActionCallback() {
          @Override
          public boolean onResponse(final ActionContext context) {
            // The work is postponed, so `context` is captured by the inner class and read only
            // when `run` executes.
            LeanplumActivityHelper.queueActionUponActive(new PostponableAction() {
              @Override
              public void run() {
                // Skip when there is no usable activity
                Activity activity = LeanplumActivityHelper.getCurrentActivity();
                // When no live activity exists, nothing is emitted and the stored callback is
                // never created.
                if (activity == null || activity.isFinishing()) {
                  return;
                }

                // Remember the callback for later use
                OnActionCallback onDismissRef = new OnActionCallback() {
                  @Override
                  public void execute() {
                    context.runActionNamed("Cancel action");
                  }
                };
                // The callback is remembered before the event is emitted, so its id is already
                // registered when the JavaScript side receives it.
                LeanplumCustomTemplatesModule.rememberAction(onDismissRef);

                // Show JS alert
                WritableMap onDismiss = Arguments.createMap();
                onDismiss.putString("text", context.stringNamed("Cancel text"));
                onDismiss.putString("onPress", onDismissRef.getId());
                WritableMap args = Arguments.createMap();
                args.putString("title", context.stringNamed("Title"));
                args.putString("message", context.stringNamed("Message"));
                args.putMap("dismiss", onDismiss);
                EventsToJs.emit(currentContext, "leanplum_customtemplate_alert", args);
              }
            });

            // Returns true whether or not the queued work later emits anything.
            return true;
          }
        });
  }
}
