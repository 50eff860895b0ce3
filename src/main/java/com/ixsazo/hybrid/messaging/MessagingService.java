/*
 * Firebase messaging service that routes each incoming data payload to Intercom, to Leanplum or to
 * the default Firebase handling, and registers every new token with Leanplum through
 * LeanplumWrapper.
 */
package com.ixsazo.hybrid.messaging;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.leanplum.Leanplum;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

  private final IntercomPushClient intercomPushClient = new IntercomPushClient();

  @Override
  public void onCreate() {
    super.onCreate();
    Leanplum.setApplicationContext(getApplicationContext());
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // A fresh wrapper, and so a fresh provider, is built for each token.
    LeanplumWrapper wrapper = new LeanplumWrapper();
    wrapper.registerAsProviderInPushService(getApplicationContext(), token);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    if (remoteMessage == null) {
      return;
    }
    Map<String, String> data = remoteMessage.getData();
    // Intercom is checked first, so a payload that also carries lp_message goes to Intercom; only
    // payloads that neither client claims reach super.
    if (intercomPushClient.isIntercomPush(data)) {
      intercomPushClient.handlePush(getApplication(), data);
    } else if (LeanplumWrapper.isLeanplumNotification(data)) {
      LeanplumWrapper.handleNotification(getApplicationContext(), getBundle(data));
    } else {
      super.onMessageReceived(remoteMessage);
    }
  }

  /**
   * Copies each entry as a string extra; a null payload gives an empty Bundle.
   */
  private Bundle getBundle(Map<String, String> payload) {
    Bundle bundle = new Bundle();
    if (payload == null) {
      return bundle;
    }
    for (Map.Entry<String, String> entry : payload.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    return bundle;
  }
}
