/*
 * Tests how MessagingService routes Firebase messages between Leanplum and Intercom. setUp starts
 * Leanplum in development mode against the stub server so that a token and pushes can be handed to
 * it. One test registers a token and shows a Leanplum push. The other checks that Intercom
 * payloads reach Intercom only, even when they also carry Leanplum keys, and that unrelated
 * payloads and null reach neither. Deliveries are counted from Leanplum's queued Push Delivered
 * requests and from Intercom's log lines.
 */
package com.ixsazo.hybrid.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixsazo.hybrid.R;
import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.LeanplumServerPart;
import com.leanplum.LeanplumPushService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    // Leanplum's push names its notification channel.
    private static final Map<String, String> LEANPLUM = Map.of("lp_message", "Your ad sold", "lp_messageId", "5##1",
            "lp_channel", "{\"id\": \"news\", \"name\": \"News\", \"importance\": 3}");
    /**
     * An Intercom push payload, with none of the lp_ keys.
     */
    private static final Map<String, String> INTERCOM = Map.of("receiver", "intercom_sdk",
            "intercom_push_type", "notification", "conversation_id", "7", "message", "Hi");

    private MessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        LeanplumServerPart.pointAtThisMachine();
        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        // The service is built once per test with no intent, and its message callbacks are then
        // called directly.
        service = Robolectric.buildService(MessagingService.class).create().get();
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        host.call("Leanplum", "setAppIdForDevelopmentMode", "app_123", "dev_key");
        JsHost.JsPromise start = host.call("Leanplum", "start");
        // start is answered before it is awaited, so setUp ends with Leanplum started.
        LeanplumServerPart.answer("start", new JSONObject("{\"success\": true}"));
        start.await();
    }

    @Test
    public void theTokenRegistersWithLeanplumAndItsMessagesShow() {
        // A new token is expected to be stored by Leanplum's FCM provider, which the test reads
        // back by reflection.
        service.onNewToken("a-token");
        Object provider = ReflectionHelpers.callStaticMethod(LeanplumPushService.class, "getCloudMessagingProvider");
        assertEquals("com.leanplum.LeanplumFcmProvider", provider.getClass().getName());
        assertEquals("a-token", ReflectionHelpers.callInstanceMethod(provider, "getStoredRegistrationPreferences",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication())));

        // A Leanplum payload yields one notification with lp_message as its text, ic_notification
        // as its small icon and the channel id news taken from lp_channel.
        service.onMessageReceived(message(LEANPLUM));

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Your ad sold", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, shown.get(0).getSmallIcon().getResId());
        assertEquals("news", shown.get(0).getChannelId());
    }

    @Test
    public void intercomPayloadsGoToIntercomOnlyAndOthersToNeither() {
        // The Push Delivered count before any push, kept for comparison at the end.
        long delivered = leanplumDelivered();
        service.onMessageReceived(message(INTERCOM));
        assertEquals(1, intercomHandled());
        Map<String, String> both = new HashMap<>(INTERCOM);
        both.putAll(LEANPLUM);
        // A payload with both Intercom and Leanplum keys is taken by Intercom alone and shows no
        // notification.
        service.onMessageReceived(message(both));
        assertEquals(2, intercomHandled());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        service.onMessageReceived(message(Map.of("title", "Other")));
        // Neither an unrelated payload nor a null message reaches Intercom or Leanplum, and
        // nothing is shown.
        service.onMessageReceived(null);
        assertEquals(2, intercomHandled());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(delivered, leanplumDelivered());

        // isLeanplumNotification is false for null and for the Intercom data, and true for the
        // Leanplum map.
        assertFalse(LeanplumWrapper.isLeanplumNotification(null));
        assertFalse(LeanplumWrapper.isLeanplumNotification(INTERCOM));
        assertTrue(LeanplumWrapper.isLeanplumNotification(LEANPLUM));
    }

    /** How many pushes Leanplum took, by the events it tracked. */
    private static long leanplumDelivered() {
        // Calling equals on the constant keeps requests that have no event from failing the count.
        return LeanplumServerPart.queuedRequests().stream().filter(request -> "Push Delivered".equals(request.get("event"))).count();
    }

    /** How many pushes Intercom's client took (unhandled further, as Intercom has no user here). */
    private static long intercomHandled() {
        return ShadowLog.getLogsForTag("Intercom").stream()
                .filter(log -> log.msg.contains("Push not handled because Intercom is not initialised")).count();
    }

    private static RemoteMessage message(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // Each data entry is stored as a string in the Bundle that backs the RemoteMessage.
        data.forEach(bundle::putString);
        return new RemoteMessage(bundle);
    }
}
