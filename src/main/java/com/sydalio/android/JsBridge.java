/*
 * Connects Android `WebView` pages to native string localization through JavaScript interfaces.
 * `attachToWebView` exposes a per-view `JsBridge` as `SydalioNative` and one shared logger as
 * `ALLog`, and records the attachment in a view tag so each view is attached once. A page that
 * calls `loadScript` receives an injected script that scans the DOM for `sydalio-*` attributes and
 * calls back into the `getString*` methods to fill in translated text. `updateGroups` runs the
 * other way: it starts a native update and, when that finishes, calls the page's
 * `SydalioUpdateGroupsFinished` with the caller's callback id. Attaching must happen before the
 * page can call any of these.
 */
package com.sydalio.android;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are created only by `attachToWebView`, one per attached view. Each keeps its view so
 * that injected script and update results go back to the page that asked.
 */
final class JsBridge {

    // Private constructor instantiated by static methods
    private JsBridge(WebView aWebView) {
        this.webView = aWebView;
    }

    /**
     * Target of `loadUrl` in `loadScript` and of the update-finished callback.
     */
    WebView webView;

    /**
     * Holds no state, so a single instance is shared by every attached view.
     */
    private static final LogBridge logBridge = new LogBridge();

    /**
     * Attaches only to views with JavaScript enabled, and skips views whose tag already marks them
     * as ignored or attached, so repeated calls are harmless.
     */
    static void attachToWebView(WebView webView) {
        Logger.verbose("attachToJS called");
        boolean jsActive = webView.getSettings().getJavaScriptEnabled();
        if (jsActive) {
            // A missing tag means the view was never handled. Only the two `SYDALIO_LOCALIZE_*`
            // values cause an early return; any other integer still attaches.
            Object localizeState = webView.getTag(R.id.SYDALIO_LOCALIZE);
            if (localizeState != null) {
                Integer state = (Integer) localizeState;
                if (state.intValue() == SYDALIO_LOCALIZE_IGNORE || state.intValue() == SYDALIO_LOCALIZE_INIT_DONE) {
                    // ignored or already attached
                    return;
                }
            }
            Logger.debug("attachToWebView attaching now");
            Logger.debug("Found webView with JS enabled, attaching bridge webView class : %s with appTag %s", webView.getClass().getSimpleName(), localizeState);
            // These names become `window.SydalioNative` and `window.ALLog` in the page, which the
            // injected script tests with `isRdySydalioNative` and `isRdyALLog` before use.
            webView.addJavascriptInterface(new JsBridge(webView), "SydalioNative");
            webView.addJavascriptInterface(logBridge, "ALLog");
            Logger.debug("Webview url : %s ; originalUrl : %s", webView.getUrl(), webView.getOriginalUrl());
            // Android makes added interfaces visible to JavaScript only after the next page load,
            // so an already loaded page is reloaded. A view with no URL yet will see them on its
            // first load.
            if (webView.getUrl() != null) {
                webView.reload();
            }
            // Set only after both interfaces are added, so a later call returns early instead of
            // adding them again.
            webView.setTag(R.id.SYDALIO_LOCALIZE, SYDALIO_LOCALIZE_INIT_DONE);
        } else {
            Logger.debug("attachToWebView not attaching");
        }
    }

    /**
     * Values stored under the `R.id.SYDALIO_LOCALIZE` tag. IGNORE lets a view opt out; INIT_DONE
     * marks a finished attachment.
     */
    public final static int SYDALIO_LOCALIZE_IGNORE = 0;
    public final static int SYDALIO_LOCALIZE_INIT_DONE = 1;

    /**
     * Turns the page's argument string into a map for formatting. A null separator yields an empty
     * map.
     */
    private static Map<String, String> parseArgs(String arguments, String separator) {
        Map<String, String> map = new HashMap<String, String>();
        if (separator != null) {
            // The separator "json" (any case) means `arguments` is a JSON object whose keys and
            // string values are copied as-is.
            if (separator.equalsIgnoreCase("json")) {
                try {
                    JSONObject json = new JSONObject(arguments);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    // On a parse error the map keeps whatever entries were added before the
                    // failure, possibly none.
                    Logger.error("Error 174 - Could not parse JSON args %s. %s", arguments, e.getLocalizedMessage(), e);
                }
            } else {
                // Otherwise tokens are keyed by position. `StringTokenizer` treats every character
                // of `separator` as a delimiter and skips empty tokens, so "a, b,,c" with ","
                // gives {"0":"a","1":"b","2":"c"}.
                int cnt = 0;
                StringTokenizer argumentElements = new StringTokenizer(arguments, separator);
                while (argumentElements.hasMoreTokens()) {
                    map.put(Integer.toString(cnt++), argumentElements.nextToken().trim());
                }
            }
        }
        return map;
    }

    /**
     * Exposed as `ALLog`. Each method forwards a page message to `Logger` at the matching level
     * with a "JS: " prefix.
     */
    private static final class LogBridge {
        @JavascriptInterface
        public void verbose(String msg) {
            Logger.verbose("JS: %s", msg);
        }

        @JavascriptInterface
        public void debug(String msg) {
            Logger.debug("JS: %s", msg);
        }

        @JavascriptInterface
        public void info(String msg) {
            Logger.info("JS: %s", msg);
        }

        @JavascriptInterface
        public void warn(String msg) {
            Logger.warn("JS: %s", msg);
        }

        @JavascriptInterface
        public void error(String msg) {
            // Error messages also carry a numeric code, like the other error logs in this class.
            Logger.error("Error 176 - JS: %s", msg);
        }

        @JavascriptInterface
        public void Assert(String msg) {
            Logger.assertion("JS: %s", msg);
        }
    }

    // Methods exposed to JavaScript as SydalioNative
    @JavascriptInterface
    public void loadScript() {
        // JavaScript-interface calls arrive on a WebView background thread, so the `loadUrl` on
        // the view is posted through the shared handler instead of run here. Each call injects the
        // whole script again as a `javascript:` URL.
        ALInternal.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("JS interface loadScript executing...");
                // When the document is ready (`onDocumentReady` runs its function at most once),
                // `updatePage` collects elements carrying `sydalio-text` or `sydalio-placeholder`.
                // For each one, `Sydalio.getString` picks a native call:
                // `getStringWithArgumentsAndPluralRule` when there is a plural rule,
                // `getStringWithArguments` when there are args (separator defaults to ','), and
                // `getString` otherwise. The element's current HTML is passed as the default. Text
                // replaces `innerHTML`, while the placeholder attribute name is cut after its
                // first '-', so 'sydalio-placeholder' sets 'placeholder'. A `DOMNodeInserted`
                // listener repeats this for inserted subtrees.
                webView.loadUrl("javascript:'use strict';" +
                        "function DOMManipulator() {" +
                        "}" +
                        "function isRdyALLog() {" +
                        "    return typeof window.ALLog !== 'undefined';" +
                        "}" +
                        "function isRdySydalioNative() {" +
                        "    return typeof window.SydalioNative !== 'undefined';" +
                        "}" +
                        "function Sydalio() {" +
                        "}" +
                        "function SydalioUpdateGroupsFinished(callbackId, success) {" +
                        "    if (isRdySydalioNative()) {" +
                        "        SydalioNative.callbacks[callbackId](success);" +
                        "        delete SydalioNative.callbacks[callbackId];" +
                        "    } else {" +
                        "        console.error('SydalioUpdateGroupsFinished : interface not ready');" +
                        "    }" +
                        "}" +
                        "DOMManipulator.findAllByAttributes = function (attributes, rootNode) {" +
                        "    var list = [];" +
                        "    var map = {};" +
                        "    attributes.forEach(function (attribute) {" +
                        "        map[attribute] = [];" +
                        "    });" +
                        "    var checkAttributes = function (element) {" +
                        "        attributes.forEach(function (attribute) {" +
                        "            if (element.getAttribute(attribute) !== null) {" +
                        "                map[attribute].push(element);" +
                        "            }" +
                        "        });" +
                        "    };" +
                        "    if (typeof document.querySelectorAll === 'function') {" +
                        "        var selectors = [];" +
                        "        attributes.forEach(function (attribute) {" +
                        "            selectors.push('[' + attribute + ']');" +
                        "            if (rootNode && rootNode.getAttribute && rootNode.getAttribute(attribute) !== null) {" +
                        "                map[attribute].push(rootNode);" +
                        "            }" +
                        "        });" +
                        "        if (rootNode) {" +
                        "            if (rootNode.querySelectorAll) {" +
                        "                list = rootNode.querySelectorAll(selectors.toString());" +
                        "            }" +
                        "        } else {" +
                        "            list = document.querySelectorAll(selectors.toString());" +
                        "        }" +
                        "        for (var i = 0; i < list.length; i++) {" +
                        "            checkAttributes(list[i]);" +
                        "        }" +
                        "    } else {" +
                        "        if (rootNode) {" +
                        "            list = rootNode.getElementsByTagName('*');" +
                        "            checkAttributes(rootNode);" +
                        "        } else {" +
                        "            list = document.getElementsByTagName('*');" +
                        "        }" +
                        "        for (var i = 0; i < list.length; i++) {" +
                        "            checkAttributes(list[i]);" +
                        "        }" +
                        "    }" +
                        "    return map;" +
                        "};" +
                        "DOMManipulator.setTextOfElement = function (element, localizedString) {" +
                        "    if (element) {" +
                        "        var htmlElement = element;" +
                        "        htmlElement.innerHTML = localizedString;" +
                        "    }" +
                        "};" +
                        "DOMManipulator.setAttributeOfElement = function (element, attribute, localizedString) {" +
                        "    var htmlAttribute = attribute.slice(attribute.indexOf('-') + 1, attribute.length);" +
                        "    element.setAttribute(htmlAttribute, localizedString);" +
                        "};" +
                        "DOMManipulator.onDocumentReady = (function () {" +
                        "    var preventDoubleCall = false;" +
                        "    var onDocumentReady;" +
                        "    return onDocumentReady = function (fn) {" +
                        "        var callFn = function () {" +
                        "            if (preventDoubleCall) {" +
                        "                return;" +
                        "            }" +
                        "            preventDoubleCall = true;" +
                        "            return fn();" +
                        "        };" +
                        "        var doScroll = function () {" +
                        "            if (!preventDoubleCall) {" +
                        "                try {" +
                        "                    document.documentElement.doScroll('left');" +
                        "                }" +
                        "                catch (err) {" +
                        "                    setTimeout(doScroll, 1);" +
                        "                    return;" +
                        "                }" +
                        "                return callFn();" +
                        "            }" +
                        "        };" +
                        "        if (document.readyState === 'complete') {" +
                        "            return callFn();" +
                        "        }" +
                        "        else if (document.addEventListener) {" +
                        "            document.addEventListener('DOMContentLoaded', callFn, false);" +
                        "            window.addEventListener('load', callFn, false);" +
                        "        }" +
                        "        else if (document.attachEvent) {" +
                        "            document.attachEvent('onreadystatechange', callFn);" +
                        "            window.attachEvent('onload', callFn);" +
                        "            var top = false;" +
                        "            try {" +
                        "                top = window.frameElement === null;" +
                        "            }" +
                        "            catch (e) {" +
                        "            }" +
                        "            if (document.documentElement.doScroll && top) {" +
                        "                return doScroll();" +
                        "            }" +
                        "        }" +
                        "    };" +
                        "})();" +
                        "console.log('loading sydalio native JS');" +
                        "Sydalio.attributes = ['sydalio-text', 'sydalio-placeholder'];" +
                        "Sydalio.updateTextOnPageChange = true;" +
                        "Sydalio.updatePage = function (rootNode) {" +
                        "    if (isRdyALLog()) {" +
                        "        ALLog.debug('translating html content.');" +
                        "    }" +
                        "    if (!isRdySydalioNative()) {" +
                        "        console.error('Sydalio.updatePage : interface not ready');" +
                        "        return;" +
                        "    }" +
                        "    var elementsMap = DOMManipulator.findAllByAttributes(Sydalio.attributes, rootNode);" +
                        "    Sydalio.attributes.forEach(function (attr) {" +
                        "        var elements = elementsMap[attr];" +
                        "        elements.forEach(function (element) {" +
                        "            var key = element.getAttribute(attr);" +
                        "            var defaultValue = element.innerHTML;" +
                        "            var args = element.getAttribute('sydalio-args');" +
                        "            var separator = element.getAttribute('sydalio-args-separator');" +
                        "            var pluralRule = element.getAttribute('sydalio-plural-rule');" +
                        "            if (!pluralRule) {" +
                        "                var quantity = element.getAttribute('sydalio-plural-quantity');" +
                        "                if (quantity && quantity !== 0) {" +
                        "                    pluralRule = SydalioNative.getPluralRuleForQuantity(quantity);" +
                        "                }" +
                        "            }" +
                        "            if (key !== null) {" +
                        "                var localizedString = Sydalio.getString(key, args, separator, pluralRule, defaultValue);" +
                        "                if (localizedString) {" +
                        "                    switch (attr) {" +
                        "                        case 'sydalio-text': {" +
                        "                            DOMManipulator.setTextOfElement(element, localizedString);" +
                        "                            break;" +
                        "                        }" +
                        "                        case 'sydalio-placeholder': {" +
                        "                            DOMManipulator.setAttributeOfElement(element, attr, localizedString);" +
                        "                            break;" +
                        "                        }" +
                        "                    }" +
                        "                }" +
                        "            }" +
                        "        });" +
                        "    });" +
                        "};" +
                        "Sydalio.guid = function () {" +
                        "    function s4(withDash) {" +
                        "        var s = (Math.random().toString(16) + '000000000').substr(2, 8);" +
                        "        return withDash ? '-' + s.substr(0, 4) + '-' + s.substr(4, 4) : s;" +
                        "    }" +
                        "    return s4() + s4(true) + s4(true) + s4();" +
                        "};" +
                        "Sydalio.updateGroups = function (groups, isoCodes, callback) {" +
                        "    if (!isRdySydalioNative()) {" +
                        "        console.error('Sydalio.updateGroups : interface not ready');" +
                        "        return;" +
                        "    }" +
                        "    if (isRdyALLog()) {" +
                        "        ALLog.debug('updateGroups');" +
                        "    }" +
                        "    var callbackId = 'updateGroupsCallback-' + Sydalio.guid();" +
                        "    if (SydalioNative.callbacks === undefined || SydalioNative.callbacks === null) {" +
                        "        SydalioNative.callbacks = {};" +
                        "    }" +
                        "    SydalioNative.callbacks[callbackId] = callback;" +
                        "    return SydalioNative.updateGroups(groups, isoCodes, ',', callbackId);" +
                        "};" +
                        "Sydalio.getString = function (key, args, separator, pluralRule, defaultValue) {" +
                        "    ALLog.debug('get String defaultValue : ' + defaultValue);" +
                        "    if (!isRdySydalioNative()) {" +
                        "        console.error('Sydalio.getString : interface not ready');" +
                        "        return '';" +
                        "    }" +
                        "    if (pluralRule) {" +
                        "        if (args && (typeof separator === 'undefined' || separator === null)) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArgumentsAndPluralRule(key, args, separator, pluralRule, defaultValue);" +
                        "    }" +
                        "    else if (args) {" +
                        "        if (typeof separator === 'undefined' || separator === null) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArguments(key, args, separator, defaultValue);" +
                        "    }" +
                        "    else {" +
                        "        return SydalioNative.getString(key, defaultValue);" +
                        "    }" +
                        "};" +
                        "Sydalio.getPluralString = function (key, pluralRule, args, separator) {" +
                        "    if (!isRdySydalioNative()) {" +
                        "        console.error('Sydalio.getPluralString : interface not ready');" +
                        "        return '';" +
                        "    }" +
                        "    if (pluralRule) {" +
                        "        if (args && (typeof separator === 'undefined' || separator === null)) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArgumentsAndPluralRule(key, args, separator, pluralRule, null);" +
                        "    }" +
                        "    else if (args) {" +
                        "        if (typeof separator === 'undefined' || separator === null) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArguments(key, args, separator, null);" +
                        "    }" +
                        "    else {" +
                        "        return SydalioNative.getString(key, null);" +
                        "    }" +
                        "};" +
                        "Sydalio.getQuantityString = function (key, quantity, args, separator) {" +
                        "    if (!isRdySydalioNative()) {" +
                        "        console.error('Sydalio.getQuantityString : interface not ready');" +
                        "        return '';" +
                        "    }" +
                        "    if (typeof quantity !== 'undefined' && quantity !== null) {" +
                        "        if (args && (typeof separator === 'undefined' || separator === null)) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArgumentsAndPluralRule(key, args, separator, SydalioNative.getPluralRuleForQuantity(quantity), null);" +
                        "    }" +
                        "    else if (args) {" +
                        "        if (typeof separator === 'undefined' || separator === null) {" +
                        "            separator = ',';" +
                        "        }" +
                        "        return SydalioNative.getStringWithArguments(key, args, separator, null);" +
                        "    }" +
                        "    else {" +
                        "        return SydalioNative.getString(key, null);" +
                        "    }" +
                        "};" +
                        "if (!Sydalio.initialized) {" +
                        "    DOMManipulator.onDocumentReady(function () {" +
                        "        if (isRdyALLog()) {" +
                        "            ALLog.debug('onDocumentReady executing..');" +
                        "        }" +
                        "        Sydalio.updatePage();" +
                        "        if (Sydalio.updateTextOnPageChange) {" +
                        "            document.addEventListener('DOMNodeInserted', function (event) {" +
                        "                Sydalio.updatePage(event.target);" +
                        "            });" +
                        "        }" +
                        "        Sydalio.initialized = true;" +
                        "    });" +
                        "}");
            }
        });
    }

    @JavascriptInterface
    public String getString(final String key, final String defaultValue) {
        // Reached from page script when an element has neither args nor a plural rule.
        // `Sydalio.getPluralString` and `getQuantityString` pass null as the default.
        return ALInternal.getInstance().getString(key, defaultValue);
    }

    @JavascriptInterface
    public String getStringWithArguments(final String key, final String arguments, final String separator, final String defaultValue) {
        // The parsed map travels as the single element of the argument array.
        return ALInternal.getInstance().getFormattedString(key, defaultValue, new Object[]{parseArgs(arguments, separator)});
    }

    @JavascriptInterface
    public String getStringWithArgumentsAndPluralRule(final String key, final String arguments, final String separator, final String pluralRuleName, final String defaultValue) {
        Sydalio.PluralRule enumPluralRule = Sydalio.PluralRule.Other;
        boolean found = false;
        // Scans the rule-to-name map for the first rule whose name equals `pluralRuleName`;
        // `found` records whether any matched.
        for (Map.Entry<Sydalio.PluralRule, String> entry : ALInternal.getInstance().pluralRuleNames.entrySet()) {
            if (pluralRuleName.equals(entry.getValue())) {
                enumPluralRule = entry.getKey();
                found = true;
                break;
            }
        }
        if (found) {
            return ALInternal.getInstance().getPluralString(key, defaultValue, enumPluralRule, new Object[]{parseArgs(arguments, separator)});
        } else {
            // For an unknown rule name the page still gets text: the key is formatted with its
            // arguments as though no plural rule were given.
            Logger.error("Error 175 - Invalid PluralRule: %s.", pluralRuleName);
            return ALInternal.getInstance().getFormattedString(key, defaultValue, new Object[]{parseArgs(arguments, separator)});
        }
    }

    @JavascriptInterface
    public String getPluralRuleForQuantity(final int quantity) {
        // Two lookups: the quantity is mapped to a rule, then the rule to the name the page later
        // passes back. A rule with no entry in the map yields null.
        Sydalio.PluralRule enumPluralRule = Sydalio.getPluralRuleForQuantity(quantity);
        return ALInternal.getInstance().pluralRuleNames.get(enumPluralRule);
    }

    @JavascriptInterface
    public void updateGroups(final String groups, final String isoCodes, final String separator, final String callbackId) {
        List<String> listGroups = new ArrayList<String>();
        // Groups are split on the given separator's characters and trimmed, so "a, b" with ","
        // gives ["a","b"].
        StringTokenizer tokenizer = new StringTokenizer(groups, separator);
        while (tokenizer.hasMoreTokens()) {
            listGroups.add(tokenizer.nextToken().trim());
        }

        List<String> listIsoCodes = new ArrayList<String>();
        // ISO codes are always split on ',' whatever `separator` is. The injected script passes
        // ',' for both, so the two agree for page calls.
        tokenizer = new StringTokenizer(isoCodes, ",");
        while (tokenizer.hasMoreTokens()) {
            listIsoCodes.add(tokenizer.nextToken().trim());
        }

        // Carries the view and callback id into the asynchronous completion, so the result reaches
        // the page that made the request.
        class UpdateGroupsCallback implements SydalioCallback {

            WebView webView;
            String callbackId;

            UpdateGroupsCallback(WebView webView, String callbackId) {
                this.webView = webView;
                this.callbackId = callbackId;
            }

            @Override
            public void onLocalizeFinished(final boolean success) {
                // `View.post` runs the runnable on the view's UI thread, where `loadUrl` must be
                // called, whatever thread reports completion.
                webView.post(new UpdateFinishedRunnable(webView, callbackId, success));
            }
        }
        // Returns immediately; the outcome reaches the page only through `onLocalizeFinished`.
        Sydalio.update(listGroups, listIsoCodes, new UpdateGroupsCallback(webView, callbackId));
    }

    /**
     * Delivers one update result to the page by calling its global `SydalioUpdateGroupsFinished`
     * function.
     */
    final class UpdateFinishedRunnable implements Runnable {

        WebView webView;
        String callbackId;
        boolean success;

        UpdateFinishedRunnable(WebView aWebView, String callbackId, boolean success) {
            this.webView = aWebView;
            this.callbackId = callbackId;
            this.success = success;
        }

        @Override
        public void run() {
            String strSuccess = success ? "true" : "false";
            // The id is wrapped in single quotes and the flag is written as a bare true or false.
            // The page function calls the stored callback with the flag and then deletes its
            // entry, so each id fires once. For example, id "updateGroupsCallback-x" with success
            // produces `SydalioUpdateGroupsFinished('updateGroupsCallback-x', true)`.
            webView.loadUrl("javascript:SydalioUpdateGroupsFinished('" + callbackId + "', " + strSuccess + ")");
        }

    }
}
