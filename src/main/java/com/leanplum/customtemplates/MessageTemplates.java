package com.leanplum.customtemplates;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the app's in-app message templates with Leanplum; each template emits its own event to
 * JS when Leanplum triggers it.
 */
public class MessageTemplates {

  /**
   * Default argument values shared by the templates.
   */
  public static class Values {
    // The "data" argument is a map; without campaign data it stays empty.
    public static final Map<String, Object> DATA = new HashMap<>();
    // Placeholder image in the app's assets, shown by ImageModal when a campaign sets none.
    public static final String IMAGE_MODAL_IMAGE = "image_modal.png";
  }

  public static void register(ReactApplicationContext currentContext) {
    Alert.register(currentContext);
    CampaignAction.register(currentContext);
    FacebookShare.register(currentContext);
    ImageModal.register(currentContext);
    OpenCreateAd.register(currentContext);
    SystemShare.register(currentContext);
  }

  public static String getApplicationName(Context context) {
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
