/*
 * Drives the Leanplum JS module through JsHost, with LeanplumServerPart used to answer the start
 * request and to read the requests the SDK queued. It checks that start resolves once the server
 * answers, that starting installs the notification customizer and the message templates, that each
 * tracking call is queued with its arguments as expected, and that the read-back calls return the
 * SDK's own device ID, user ID and variants.
 */
package com.ixsazo.hybrid.leanplum;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.JavaOnlyMap;
import com.ixsazo.hybrid.R;
import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.LeanplumServerPart;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.internal.VarCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeanplumCoreTest {

    private JsHost host;

    @Before
    public void setUp() throws Exception {
        LeanplumServerPart.pointAtThisMachine();
        host = new JsHost(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startAndTheCallsReachTheSdk() throws Exception {
        host.call("Leanplum", "setAppIdForDevelopmentMode", "app_123", "dev_key");
        JsHost.JsPromise start = host.call("Leanplum", "start");
        // The start promise is expected to wait for this answer; its variants come back later
        // through the variants call.
        LeanplumServerPart.answer("start", new JSONObject("{\"success\": true, \"variants\": [{\"id\": 7}]}"));
        assertEquals(true, start.await().value);

        // The customizer is a private static field of the SDK, read by reflection; it must be set
        // after start.
        LeanplumPushNotificationCustomizer customizer = ReflectionHelpers.getStaticField(LeanplumPushService.class, "customizer");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "channel");
        customizer.customize(builder, new Bundle());
        // Customizing a blank builder must set the app's ic_notification as the small icon.
        assertEquals(R.drawable.ic_notification, builder.build().getSmallIcon().getResId());
        // containsAll, so the SDK may hold other action definitions too.
        assertTrue(VarCache.actionDefinitions().keySet().containsAll(Arrays.asList(
                "Alert", "RedeemCode", "FacebookShare", "ImageModal", "OpenCreateAd", "ShareDialog")));

        host.call("Leanplum", "setUserId", "user-1");
        host.call("Leanplum", "setUserAttributes", "user-1", JavaOnlyMap.of("plan", "pro"));
        host.call("Leanplum", "advanceTo", "Checkout", JavaOnlyMap.of("step", 2.0));
        host.call("Leanplum", "track", "Tapped", null);
        host.call("Leanplum", "trackPurchase", 9.5, "EUR", JavaOnlyMap.of("item", "ad"));
        host.call("Leanplum", "setDeviceLocation", JavaOnlyMap.of("lat", 52.5, "lng", 13.4));
        assertEquals("{\"plan\":\"pro\"}", queuedWith("setUserAttributes", "newUserId", "user-1").get("userAttributes"));
        // The number 2.0 from JS is expected as 2 in the JSON string.
        assertEquals("{\"step\":2}", queuedWith("advance", "state", "Checkout").get("params"));
        // A null params map must leave the key out rather than send null or an empty object.
        assertFalse(queuedWith("track", "event", "Tapped").containsKey("params"));
        // trackPurchase is expected as a track request with event Purchase and its amount as
        // value.
        Map<String, Object> purchase = queuedWith("track", "event", "Purchase");
        assertEquals("9.5", String.valueOf(purchase.get("value")));
        assertEquals("EUR", purchase.get("currencyCode"));
        assertEquals("{\"item\":\"ad\"}", purchase.get("params"));
        // The location request is awaited rather than read at once; latitude and longitude are
        // expected with six decimals.
        JsHost.awaitUntil(() -> queuedWith("setUserAttributes", "location", "52.500000,13.400000") != null);

        assertEquals(Leanplum.getDeviceId(), host.call("Leanplum", "deviceId").await().value);
        assertEquals("user-1", host.call("Leanplum", "userId").await().value);
        List<?> variants = (List<?>) host.call("Leanplum", "variants").await().value;
        // Read as a Number, so the check holds whether the id arrives as an integer or a double.
        assertEquals(7, ((Number) ((Map<?, ?>) variants.get(0)).get("id")).intValue());
    }

    /** The newest request of this action queued for the server whose key holds the value. */
    private static Map<String, Object> queuedWith(String action, String key, Object value) {
        // Later matches replace earlier ones, so the newest wins; null when none matches, and
        // value must not be null.
        Map<String, Object> found = null;
        for (Map<String, Object> request : LeanplumServerPart.queuedRequests()) {
            if (action.equals(request.get("action")) && value.equals(request.get(key))) {
                found = request;
            }
        }
        return found;
    }
}
