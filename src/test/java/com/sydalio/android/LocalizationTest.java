/*
 * Tests the JsBridge that localizes WebViews. setUp writes English and German translation JSON
 * into a temporary folder, hands the folder to a TranslationServer and puts its address in
 * Sydalio.SERVER_PROPERTY. Each test attaches the bridge to a Robolectric WebView and has it
 * update the groups before reading strings. Strings are checked both through the bridge's methods
 * and through the page script it injects, which is run in Rhino. tearDown closes the server,
 * clears the property and restores the default locale, so no test leaks state into another.
 */
package com.sydalio.android;

import android.app.Activity;
import android.webkit.WebView;

import com.ixsazo.hybrid.stubs.JsHost;
import com.ixsazo.hybrid.stubs.TranslationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TranslationServer server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        // The default locale is saved for tearDown and pinned to US, so English strings and
        // English plural rules apply unless a test switches it.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        Path root = folder.getRoot().toPath();
        // Greeting uses positional placeholders {0} and {1}; "ads" is a plural map keyed by rule
        // name ("one", "other").
        write(root, "en/main.json", "{\"title\": \"Ads\", \"greeting\": \"Hello {0}, you have {1} ads\","
                + " \"ads\": {\"one\": \"{0} ad\", \"other\": \"{0} ads\"}}");
        write(root, "en/extra.json", "{\"welcome\": \"Welcome {name}\"}");
        // German defines only the title, and its extra group is empty.
        write(root, "de/main.json", "{\"title\": \"Anzeigen\"}");
        write(root, "de/extra.json", "{}");
        server = new TranslationServer(root);
        System.setProperty(Sydalio.SERVER_PROPERTY, server.address());
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty(Sydalio.SERVER_PROPERTY);
        Locale.setDefault(locale);
    }

    @Test
    public void attachedWebViewGetsLocalizedStrings() {
        JsBridge bridge = attachedAndUpdated(webView(true), true);

        assertEquals("Ads", bridge.getString("title", "Default"));
        // A key in neither language yields the default that was passed in.
        assertEquals("Default", bridge.getString("missing", "Default"));
        // Switching the default locale after the update gives German without another update, since
        // both languages were fetched.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Anzeigen", bridge.getString("title", "Default"));
    }

    @Test
    public void attachingHappensOnceAndOnlyToJavaScriptWebViews() {
        WebView webView = webView(true);
        JsBridge.attachToWebView(webView);
        // Attaching adds two JavaScript interfaces, SydalioNative and ALLog, and tags the view
        // with the init-done marker.
        Object bridge = shadowOf(webView).getJavascriptInterface("SydalioNative");
        assertTrue(shadowOf(webView).getJavascriptInterface("ALLog") != null);
        assertEquals(JsBridge.SYDALIO_LOCALIZE_INIT_DONE, webView.getTag(R.id.SYDALIO_LOCALIZE));
        // The second attach leaves the first bridge object in place, so the tag keeps attaching to
        // once per view.
        JsBridge.attachToWebView(webView);
        assertSame(bridge, shadowOf(webView).getJavascriptInterface("SydalioNative"));

        WebView ignored = webView(true);
        // A view tagged in advance with the ignore marker is skipped.
        ignored.setTag(R.id.SYDALIO_LOCALIZE, JsBridge.SYDALIO_LOCALIZE_IGNORE);
        JsBridge.attachToWebView(ignored);
        assertNull(shadowOf(ignored).getJavascriptInterface("SydalioNative"));

        // A view without JavaScript gets neither the interface nor the tag.
        WebView plain = webView(false);
        JsBridge.attachToWebView(plain);
        assertNull(shadowOf(plain).getJavascriptInterface("SydalioNative"));
        assertNull(plain.getTag(R.id.SYDALIO_LOCALIZE));
    }

    @Test
    public void argumentsAndPluralRulesFillTheStrings() {
        JsBridge bridge = attachedAndUpdated(webView(true), true);

        // "Ann, 3" split on "," gives "Ann" and " 3"; the expected text reads "have 3 ads" with
        // one space, so the leading space of the second argument must not survive.
        assertEquals("Hello Ann, you have 3 ads", bridge.getStringWithArguments("greeting", "Ann, 3", ",", "d"));
        // The separator "json" makes the arguments a JSON object filling named placeholders such
        // as {name}.
        assertEquals("Welcome Ann", bridge.getStringWithArguments("welcome", "{\"name\": \"Ann\"}", "json", "d"));
        // US English rules: a quantity of 1 maps to "one" and 5 to "other".
        assertEquals("one", bridge.getPluralRuleForQuantity(1));
        assertEquals("other", bridge.getPluralRuleForQuantity(5));
        assertEquals("1 ad", bridge.getStringWithArgumentsAndPluralRule("ads", "1", ",", "one", "d"));
        assertEquals("5 ads", bridge.getStringWithArgumentsAndPluralRule("ads", "5", ",", "other", "d"));
        // A rule missing from the plural map falls back to the given default, still filled with
        // the argument: "{0} things" becomes "5 things".
        assertEquals("5 things", bridge.getStringWithArgumentsAndPluralRule("ads", "5", ",", "lots", "{0} things"));
    }

    @Test
    public void updateFailsWithoutTheServerAndLoadScriptInjectsThePageScript() {
        WebView webView = webView(true);
        // Closing the server before the update makes the page callback report false.
        server.close();
        JsBridge bridge = attachedAndUpdated(webView, false);

        // The script is loaded only after the main looper runs, so loadScript posts the injection
        // to the main thread.
        bridge.loadScript();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:'use strict';function DOMManipulator()"));
    }

    @Test
    public void thePageScriptsPluralAndQuantityHelpersReachTheBridge() {
        WebView webView = webView(true);
        JsBridge bridge = attachedAndUpdated(webView, true);
        bridge.loadScript();
        ShadowLooper.idleMainLooper();

        // Like the WebView, Rhino calls a Java method only with as many arguments as it takes.
        Context js = new ContextFactory() {
            @Override
            protected boolean hasFeature(Context context, int feature) {
                return feature == Context.FEATURE_ENHANCED_JAVA_ACCESS || super.hasFeature(context, feature);
            }
        }.enterContext();
        try {
            Scriptable page = js.initStandardObjects();
            ScriptableObject.putProperty(page, "SydalioNative", Context.javaToJS(bridge, page));
            // Defines the browser globals the page script touches (window, console, a
            // still-loading document, addEventListener), then runs the injected script without its
            // "javascript:" prefix.
            js.evaluateString(page, "var window = this, console = {log: function () {}}, document = {readyState: 'loading',"
                    + " addEventListener: function () {}}; function addEventListener() {}" + shadowOf(webView).getLastLoadedUrl().substring("javascript:".length()), "page", 1, null);
            // getQuantityString takes key, count and arguments; getPluralString takes key, rule
            // and arguments; a null rule or no arguments gives the plain string.
            assertEquals("1 ad", Context.toString(js.evaluateString(page, "Sydalio.getQuantityString('ads', 1, '1')", "page", 1, null)));
            assertEquals("5 ads", Context.toString(js.evaluateString(page, "Sydalio.getPluralString('ads', 'other', '5')", "page", 1, null)));
            assertEquals("Hello Ann, you have 3 ads", Context.toString(js.evaluateString(page, "Sydalio.getPluralString('greeting', null, 'Ann, 3')", "page", 1, null)));
            assertEquals("Ads", Context.toString(js.evaluateString(page, "Sydalio.getQuantityString('title')", "page", 1, null)));
        } finally {
            // Exit pairs with enterContext and runs in finally, so a failed assertion does not
            // leave the context entered on this thread.
            Context.exit();
        }
    }

    /** A WebView shown by an activity, as a page is. */
    private static WebView webView(boolean javaScript) {
        // setup() takes the activity through create, start and resume, so the WebView sits in a
        // visible window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(javaScript);
        activity.setContentView(webView);
        return webView;
    }

    /**
     * Attaches the bridge, asks it for the groups main and extra in English and German as the page
     * does, and waits for the page's callback with the expected outcome.
     */
    private static JsBridge attachedAndUpdated(WebView webView, boolean success) {
        JsBridge.attachToWebView(webView);
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("SydalioNative");
        // Two groups and two languages, split on ","; "cb-1" is the callback id echoed in the
        // completion URL the bridge loads into the page.
        bridge.updateGroups("main,extra", "en,de", ",", "cb-1");
        String callback = "javascript:SydalioUpdateGroupsFinished('cb-1', " + success + ")";
        // The update finishes asynchronously; awaitUntil idles the main looper until that callback
        // URL is the last one loaded, and fails after ten seconds.
        JsHost.awaitUntil(() -> callback.equals(shadowOf(webView).getLastLoadedUrl()));
        return bridge;
    }

    private static void write(Path root, String name, String json) throws Exception {
        // Parent folders such as en/ must exist before the file is written.
        Files.createDirectories(root.resolve(name).getParent());
        Files.write(root.resolve(name), json.getBytes("UTF-8"));
    }
}
