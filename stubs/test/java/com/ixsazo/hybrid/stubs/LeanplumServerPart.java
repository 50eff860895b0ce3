/*
 * Stand-in for the Leanplum server's part, which cannot be had and is not rebuilt: the SDK runs
 * offline as it is; what the server would send (a start response, inbox messages) is handed to the
 * SDK's own entry points, and the requests the SDK queued for the server are read back from its
 * local store.
 */
package com.ixsazo.hybrid.stubs;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInbox;
import com.leanplum.LeanplumInboxMessage;

import com.leanplum.internal.RequestOld;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LeanplumServerPart {

    private LeanplumServerPart() {
    }

    /**
     * Points the SDK's API and development socket at a closed port on this machine, so that
     * nothing it sends leaves the machine: each request fails at once, as with the server away.
     */
    public static void pointAtThisMachine() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Leanplum.setApiConnectionSettings("localhost:" + closedPort, "api", false);
        Leanplum.setSocketConnectionSettings("localhost", closedPort);
    }

    /**
     * Once the SDK has queued a request of this action, the server answers every queued request,
     * each with the given body (which says "success"), through the SDK's own response handling.
     */
    public static void answer(String action, JSONObject body) throws Exception {
        JsHost.awaitUntil(() -> queued(action) != null);
        JSONArray responses = new JSONArray();
        for (Map<String, Object> request : queuedRequests()) {
            responses.put(new JSONObject(body.toString()).put("reqId", request.get("reqId")));
        }
        Object callbacks = ReflectionHelpers.getStaticField(RequestOld.class, "eventCallbackManager");
        ReflectionHelpers.callInstanceMethod(callbacks, "invokeCallbacks",
                ClassParameter.from(JSONObject.class, new JSONObject().put("response", responses)));
    }

    /** The server sends the inbox: message id to its JSON map (messageData, isRead, timestamps). */
    public static void sendInbox(Map<String, Map<String, Object>> messages) {
        Map<String, LeanplumInboxMessage> inbox = new HashMap<>();
        int unread = 0;
        for (Map.Entry<String, Map<String, Object>> entry : messages.entrySet()) {
            inbox.put(entry.getKey(), ReflectionHelpers.callStaticMethod(LeanplumInboxMessage.class, "createFromJsonMap",
                    ClassParameter.from(String.class, entry.getKey()), ClassParameter.from(Map.class, entry.getValue())));
            unread += Boolean.TRUE.equals(entry.getValue().get("isRead")) ? 0 : 1;
        }
        ReflectionHelpers.callInstanceMethod(Leanplum.getInbox(), "update", ClassParameter.from(Map.class, inbox),
                ClassParameter.from(int.class, unread), ClassParameter.from(boolean.class, false));
    }

    /** The requests the SDK queued for the server, oldest first. */
    public static List<Map<String, Object>> queuedRequests() {
        Object store = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                Leanplum.class.getClassLoader(), "com.leanplum.internal.LeanplumEventDataManager"), "sharedInstance");
        return ReflectionHelpers.callInstanceMethod(store, "getEvents", ClassParameter.from(int.class, 10_000));
    }

    /** The newest queued request of this action, or null. */
    public static Map<String, Object> queued(String action) {
        Map<String, Object> newest = null;
        for (Map<String, Object> request : queuedRequests()) {
            newest = action.equals(request.get("action")) ? request : newest;
        }
        return newest;
    }
}
