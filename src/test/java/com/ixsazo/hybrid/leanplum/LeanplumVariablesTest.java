/*
 * Registers five variables defined from JavaScript while Leanplum starts in development mode
 * against the stub server, and checks that they reach JavaScript in a single event once start
 * completes. setup resolves before the server answers start. The event carries the registered
 * defaults because the start reply has empty vars. A later content update does not emit again.
 */
package com.ixsazo.hybrid.leanplum;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.LeanplumServerPart;
import com.leanplum.Leanplum;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeanplumVariablesTest {

    @Test
    public void setupEmitsTheVariablesOnceWhenTheirValuesArrive() throws Exception {
        LeanplumServerPart.pointAtThisMachine();
        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        host.call("Leanplum", "setAppIdForDevelopmentMode", "app_123", "dev_key");
        JsHost.JsPromise start = host.call("Leanplum", "start");
        // The values cover a boolean, a number, an array, a string and the name logo< file>, whose
        // value comes back as the plain string given.
        JsHost.JsPromise setup = host.call("LeanplumVariables", "setup", JavaOnlyArray.of(
                JavaOnlyMap.of("name", "enabled", "value", true),
                JavaOnlyMap.of("name", "limit", "value", 3.0),
                JavaOnlyMap.of("name", "tags", "value", JavaOnlyArray.of("a", "b")),
                JavaOnlyMap.of("name", "greeting", "value", "hi"),
                JavaOnlyMap.of("name", "logo< file>", "value", "image_modal.png")));
        // setup resolves before the server has answered start.
        assertTrue(setup.await().resolved);

        LeanplumServerPart.answer("start", new JSONObject("{\"success\": true, \"vars\": {}}"));
        start.await();
        // The event arrives asynchronously, so the test polls until it appears.
        JsHost.awaitUntil(() -> !host.emitted("leanplum_variables_recieved").isEmpty());

        ReadableMap values = (ReadableMap) host.emitted("leanplum_variables_recieved").get(0);
        assertTrue(values.getBoolean("enabled"));
        assertEquals(3.0, values.getDouble("limit"), 0);
        assertEquals("b", values.getArray("tags").getString(1));
        assertEquals("hi", values.getString("greeting"));
        assertEquals("image_modal.png", values.getString("logo< file>"));

        // A forced update that changes greeting still leaves a single event, so the variables are
        // emitted only the first time their values arrive.
        Leanplum.forceContentUpdate();
        LeanplumServerPart.answer("getVars", new JSONObject("{\"success\": true, \"vars\": {\"greeting\": \"hello\"}}"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, host.emitted("leanplum_variables_recieved").size());
    }
}
