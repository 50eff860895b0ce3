/*
 * Registers an "ImageModal" template usable as both a message and an action. Once an activity is
 * active, it emits a "leanplum_customtemplate_image_modal" event with a title, a message, a local
 * image path and two buttons. Each button carries its label and the id of a callback handed to
 * LeanplumCustomTemplatesModule. That id is what lets the JavaScript side later run the campaign's
 * chained "Cancel action" or "Continue action".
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
import com.leanplum.internal.Log;
import com.ixsazo.hybrid.leanplum.LeanplumCustomTemplatesModule;
import com.ixsazo.hybrid.leanplum.OnActionCallback;
import com.ixsazo.hybrid.utils.EventsToJs;

import java.io.IOException;
import java.io.InputStream;

class ImageModal {
  private static final String NAME = "ImageModal";

  @SuppressWarnings("unused")
  public static void register(final ReactApplicationContext currentContext) {
    // Image is declared as an asset so its content can be read back as a stream; both chained
    // actions default to none.
    ActionArgs args = (new ActionArgs())
        .with("Title", "")
        .with("Message", "")
        .withAsset("Image", MessageTemplates.Values.IMAGE_MODAL_IMAGE)
        .with("Cancel text", "")
        .with("Continue text", "")
        .withAction("Continue action", null)
        .withAction("Cancel action", null);

    // The kinds are bit flags combined with OR, making the template available both as a message
    // and as an action.
    Leanplum.defineAction(NAME, Leanplum.ACTION_KIND_MESSAGE | Leanplum.ACTION_KIND_ACTION, args, new ActionCallback() {
      @Override
      public boolean onResponse(final ActionContext context) {
        LeanplumActivityHelper.queueActionUponActive(new PostponableAction() {
          @Override
          public void run() {
            Activity current = LeanplumActivityHelper.getCurrentActivity();
            if (current == null || current.isFinishing()) {
              return;
            }

            OnActionCallback cancelCallback = new OnActionCallback() {
              @Override
              public void execute() {
                context.runActionNamed("Cancel action");
              }
            };

            OnActionCallback continueCallback = new OnActionCallback() {
              @Override
              public void execute() {
                context.runActionNamed("Continue action");
              }
            };

            // Both callbacks are handed to the module before the event goes out, ahead of any
            // button press the JavaScript side can send back.
            LeanplumCustomTemplatesModule.rememberAction(cancelCallback);
            LeanplumCustomTemplatesModule.rememberAction(continueCallback);

            WritableMap buttonCancel = Arguments.createMap();
            WritableMap buttonContinue = Arguments.createMap();

            buttonCancel.putString("text", context.stringNamed("Cancel text"));
            // "onPress" holds the callback's id string rather than the callback, since the event
            // map carries only plain values and maps.
            buttonCancel.putString("onPress", cancelCallback.getId());
            buttonContinue.putString("text", context.stringNamed("Continue text"));
            buttonContinue.putString("onPress", continueCallback.getId());

            WritableMap params = Arguments.createMap();
            params.putString("title", context.stringNamed("Title"));
            params.putString("message", context.stringNamed("Message"));

            InputStream inputStream = context.streamNamed("Image");
            // The path stays empty when the asset yields no stream or copying it to a file throws,
            // so the event then carries "" for the image.
            String imagePath = "";
            if (inputStream != null) {
              try {
                imagePath = StreamUtil.stream2file(inputStream, context.stringNamed("Image"));
              } catch (Exception e) {
                Log.e("Leanplum", "Error loading background image", e);
              } finally {
                // The stream is closed whether or not the copy succeeded, and a failure to close
                // is ignored.
                try {
                  inputStream.close();
                } catch (IOException ignored) {
                }
              }
            }
            params.putString("image", imagePath);
            // The cancel button is sent as "dismiss" and the continue button as "accept".
            params.putMap("dismiss", buttonCancel);
            params.putMap("accept", buttonContinue);

            EventsToJs.emit(currentContext, "leanplum_customtemplate_image_modal", params);
          }
        });

        return true;
      }
    });
  }
}
