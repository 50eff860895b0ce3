/*
 * Registers the custom Leanplum templates through the test JavaScript host, triggers each template
 * the way the Leanplum SDK does, then checks the event each one emits to JavaScript. The first
 * test needs a running MainActivity. Templates fire through LeanplumInternal.triggerAction, the
 * main looper is drained, and the emitted maps are read back by event name. A button's action
 * reaches JavaScript as an onPress id in the emitted map and runs later when that id is passed to
 * runAction. The second test destroys the activity first and expects no events at all.
 */
package com.ixsazo.hybrid.leanplum;

import android.app.Activity;
import android.net.Uri;

import com.facebook.react.bridge.ReadableMap;
import com.ixsazo.hybrid.MainActivity;
import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.LeanplumServerPart;
import com.leanplum.ActionContext;
import com.leanplum.internal.LeanplumInternal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeanplumTemplatesTest {

    private JsHost host;

    @Before
    public void setUp() throws Exception {
        LeanplumServerPart.pointAtThisMachine();
        host = new JsHost(RuntimeEnvironment.getApplication());
        // Each test needs the templates registered before its first trigger, so setup runs here.
        host.call("LeanplumCustomTemplates", "setup");
    }

    @Test
    public void eachTemplateEmitsItsEventAndButtonsRunTheirActionOnce() throws Exception {
        // A started MainActivity gives the templates a current activity; the second test shows
        // that nothing is emitted without one.
        Robolectric.buildActivity(MainActivity.class).setup();
        Map<String, Object> redeem = Map.of("__name__", "RedeemCode", "code", "AFTER", "data", Map.of());
        // The Alert's cancel action is itself a RedeemCode action with code AFTER, which runs only
        // when its button id is passed to runAction.
        trigger("Alert", Map.of("Title", "Hi", "Message", "Body", "Cancel text", "OK", "Cancel action", redeem));
        trigger("RedeemCode", Map.of("code", "X1", "data", Map.of("tier", "gold")));
        // One FacebookShare message shown twice over its stored arguments, as the SDK does.
        Map<String, Object> shareArgs = new HashMap<>(Map.of("URL", "https://example.invalid/ad",
                "data", new HashMap<>(Map.of("quote", "Hi ##Parameter name##", "nested", new HashMap<>(Map.of("q", "##Parameter name##"))))));
        String[] names = {"Ann", "Bob"};
        // Each pass builds a new ActionContext over the same argument map with a different
        // contextual name. So "Hi ##Parameter name##" must become "Hi Ann" and then "Hi Bob", the
        // nested q as well, and the first pass must not fix the text for the second.
        for (String name : names) {
            ActionContext share = new ActionContext("FacebookShare", shareArgs, "3##1");
            ActionContext.ContextualValues event = new ActionContext.ContextualValues();
            event.parameters = Map.of("name", name);
            share.setContextualValues(event);
            LeanplumInternal.triggerAction(share);
        }
        trigger("ImageModal", Map.of("Title", "T", "Message", "M", "Image", "image_modal.png", "Cancel text", "No", "Continue text", "Yes"));
        trigger("OpenCreateAd", Map.of("adType", "car", "data", Map.of("seats", 4)));
        trigger("ShareDialog", Map.of("message", "Look", "data", Map.of()));
        // Drains the main looper so that work the triggers posted there has run before any event
        // is read.
        ShadowLooper.idleMainLooper();

        ReadableMap alert = single("leanplum_customtemplate_alert");
        assertEquals("Hi", alert.getString("title"));
        assertEquals("Body", alert.getString("message"));
        assertEquals("OK", alert.getMap("dismiss").getString("text"));
        assertEquals("gold", single("leanplum_customtemplate_campaign_code").getMap("data").getString("tier"));
        assertEquals(2, host.emitted("leanplum_customtemplate_facebook_share").size());
        for (int i = 0; i < names.length; i++) {
            ReadableMap facebook = (ReadableMap) host.emitted("leanplum_customtemplate_facebook_share").get(i);
            assertEquals("https://example.invalid/ad", facebook.getString("url"));
            assertEquals("Hi " + names[i], facebook.getMap("data").getString("quote"));
            assertEquals(names[i], facebook.getMap("data").getMap("nested").getString("q"));
        }
        ReadableMap modal = single("leanplum_customtemplate_image_modal");
        assertEquals("Yes", modal.getMap("accept").getString("text"));
        // The image name given to ImageModal is expected to come back as a file URI pointing at a
        // non-empty .png file on disk.
        File image = new File(Uri.parse(modal.getString("image")).getPath());
        assertTrue(image.getName().endsWith(".png"));
        assertTrue(image.length() > 0);
        ReadableMap createAd = single("leanplum_customtemplate_open_create_ad");
        assertEquals("car", createAd.getString("adType"));
        assertEquals(4, createAd.getMap("data").getInt("seats"));
        assertEquals("Look", single("leanplum_customtemplate_system_share").getString("message"));

        String dismiss = alert.getMap("dismiss").getString("onPress");
        // The unknown id is ignored, and the same dismiss id run twice yields only one more
        // campaign code event, so the count goes from 1 to 2 and the second event carries AFTER.
        host.call("LeanplumCustomTemplates", "runAction", "no-such-action");
        host.call("LeanplumCustomTemplates", "runAction", dismiss);
        host.call("LeanplumCustomTemplates", "runAction", dismiss);
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.emitted("leanplum_customtemplate_campaign_code").size());
        assertEquals("AFTER", ((ReadableMap) host.emitted("leanplum_customtemplate_campaign_code").get(1)).getString("code"));
    }

    @Test
    public void withoutACurrentActivityNothingIsEmitted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing, stopping and destroying the activity leaves no current activity when the
        // templates fire.
        controller.pause().stop().destroy();
        trigger("Alert", Map.of("Title", "Hi"));
        trigger("RedeemCode", Map.of("code", "X1"));
        ShadowLooper.idleMainLooper();
        // Checks that no event of any name was emitted.
        assertTrue(host.events.isEmpty());
    }

    private static void trigger(String template, Map<String, Object> args) {
        // Copies the arguments into a mutable HashMap and triggers the named template with message
        // id 1##1.
        LeanplumInternal.triggerAction(new ActionContext(template, new HashMap<>(args), "1##1"));
    }

    private ReadableMap single(String event) {
        // The event name is the failure message, so a miss shows which template did not emit
        // exactly once.
        assertEquals(event, 1, host.emitted(event).size());
        return (ReadableMap) host.emitted(event).get(0);
    }
}
