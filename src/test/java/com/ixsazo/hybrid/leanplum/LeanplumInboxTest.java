/*
 * Drives the LeanplumInbox module through the test JavaScript host against a stubbed Leanplum
 * server, and checks how JSON becomes React Native maps. The first test seeds the stub with three
 * inbox messages. It reads counts and message maps back through host calls, then marks one message
 * read, removes another and checks that the counts change. The second test calls jsonToReact
 * directly. Both run under Robolectric, and setUp points the Leanplum client at the stub before
 * the host is built.
 */
package com.ixsazo.hybrid.leanplum;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.LeanplumServerPart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeanplumInboxTest {

    private JsHost host;

    @Before
    public void setUp() throws Exception {
        LeanplumServerPart.pointAtThisMachine();
        host = new JsHost(RuntimeEnvironment.getApplication());
    }

    @Test
    public void inboxMessagesReachJsAsMaps() throws Exception {
        // LinkedHashMap keeps the three messages in the order they are put here when they are
        // handed to the stub.
        Map<String, Map<String, Object>> inbox = new LinkedHashMap<>();
        inbox.put("1##1", message(false, 1_000L, Map.of("__name__", "", "Title", "Offer", "Subtitle", "Today",
                "Image", "https://example.invalid/offer.png", "Data", Map.of("count", 2, "nested", Map.of("ok", true)))));
        inbox.put("2##2", message(true, 2_000L, Map.of("__name__", "", "Title", "Seen")));
        inbox.put("3##3", message(false, 3_000L, Map.of("__name__", "", "Title", "Plain")));
        // Only message 2 is read, so the expected counts are 3 in all and 2 unread.
        LeanplumServerPart.sendInbox(inbox);

        assertEquals(3, host.call("LeanplumInbox", "count").await().value);
        assertEquals(2, host.call("LeanplumInbox", "unreadCount").await().value);
        assertEquals(2, ((ReadableArray) host.call("LeanplumInbox", "unreadMessages").await().value).size());
        JsHost.JsPromise all = host.call("LeanplumInbox", "allMessages");
        // The stub answers getVars between the allMessages call and its await, so that promise is
        // expected to wait on this server reply rather than resolve at once.
        LeanplumServerPart.answer("getVars", new JSONObject("{\"success\": true}"));
        assertEquals(3, ((ReadableArray) all.await().value).size());

        // The map carries messageId, title, subtitle, imageURL, the nested data map and the
        // timestamps as doubles, so the 1_000L delivery time reads back as 1000.0.
        ReadableMap offer = (ReadableMap) host.call("LeanplumInbox", "messageForId", "1##1").await().value;
        assertEquals("1##1", offer.getString("messageId"));
        assertEquals("Offer", offer.getString("title"));
        assertEquals("Today", offer.getString("subtitle"));
        assertEquals("https://example.invalid/offer.png", offer.getString("imageURL"));
        assertEquals(2, offer.getMap("data").getInt("count"));
        assertTrue(offer.getMap("data").getMap("nested").getBoolean("ok"));
        assertEquals(1_000.0, offer.getDouble("deliveryTimestamp"), 0);
        // No expiration was given, so expirationTimestamp is expected to read 0.
        assertEquals(0.0, offer.getDouble("expirationTimestamp"), 0);
        assertFalse(offer.getBoolean("isRead"));
        ReadableMap seen = (ReadableMap) host.call("LeanplumInbox", "messageForId", "2##2").await().value;
        // Message 2 had no Image argument, yet its imageURL is still present as a string.
        assertEquals("", seen.getString("imageURL"));
        assertTrue(seen.getBoolean("isRead"));

        // Marking 1##1 read drops unread from 2 to 1, and removing 3##3 then drops the count from
        // 3 to 2.
        assertTrue(host.call("LeanplumInbox", "markMessageAsRead", "1##1").await().resolved);
        assertEquals(1, host.call("LeanplumInbox", "unreadCount").await().value);
        assertTrue(host.call("LeanplumInbox", "removeMessage", "3##3").await().resolved);
        assertEquals(2, host.call("LeanplumInbox", "count").await().value);

        // Each of the three id-based calls rejects an unknown id with the same error code.
        for (String method : new String[]{"messageForId", "markMessageAsRead", "removeMessage"}) {
            assertEquals("LeanPlumInboxMessageNotFound", host.call("LeanplumInbox", method, "9##9").await().error().getString("code"));
        }
    }

    @Test
    public void jsonToReactKeepsEachValueType() throws Exception {
        // Covers each JSON value kind: a null, a nested object, a mixed array and 1700000000000,
        // which does not fit in an int.
        JSONObject json = new JSONObject("{\"int\": 3, \"double\": 2.5, \"text\": \"t\", \"none\": null,"
                + " \"object\": {\"inner\": 1}, \"array\": [1, 1.5, \"s\", null, {\"k\": \"v\"}, [true, 1700000000000]], \"flag\": true,"
                + " \"long\": 1700000000000}");

        ReadableMap map = LeanplumInboxModule.jsonToReact(json);

        assertEquals(3, map.getInt("int"));
        assertEquals(2.5, map.getDouble("double"), 0);
        assertEquals("t", map.getString("text"));
        assertEquals(ReadableType.Null, map.getType("none"));
        assertEquals(1, map.getMap("object").getInt("inner"));
        ReadableArray array = map.getArray("array");
        assertEquals(1, array.getInt(0));
        assertEquals(1.5, array.getDouble(1), 0);
        assertEquals("s", array.getString(2));
        assertEquals(ReadableType.Null, array.getType(3));
        assertEquals("v", array.getMap(4).getString("k"));
        assertTrue(array.getArray(5).getBoolean(0));
        // 1700000000000 is beyond the int range, so it comes back as the double 1.7e12, both
        // inside the array and as a top-level value.
        assertEquals(1.7e12, array.getArray(5).getDouble(1), 0);
        assertEquals(1.7e12, map.getDouble("long"), 0);
        assertTrue(map.getBoolean("flag"));
        // A null JSONObject yields an empty map rather than failing.
        assertEquals(0, LeanplumInboxModule.jsonToReact(null).toHashMap().size());
    }

    /**
     * Builds one inbox entry in the shape passed to sendInbox: the message data copied into a
     * mutable HashMap from the immutable Map.of, plus the read flag and the delivery time.
     */
    private static Map<String, Object> message(boolean read, long delivered, Map<String, Object> messageData) {
        Map<String, Object> message = new HashMap<>();
        message.put("messageData", new HashMap<>(messageData));
        message.put("isRead", read);
        message.put("deliveryTimestamp", delivered);
        return message;
    }
}
