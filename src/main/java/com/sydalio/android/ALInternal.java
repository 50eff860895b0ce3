/*
 * Holds string tables fetched from a translation server, per language, and answers lookups from
 * the table for the device's current language. update builds every group for every language in a
 * local map and merges it into the shared map only when all of them fetched and parsed, so a
 * failed update leaves earlier strings as they were. Lookups fall back to the caller's default
 * when a key is absent or has the other shape.
 */
package com.sydalio.android;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the strings that updates fetched, per language, and formats them. A string's value is
 * text, or an object of plural forms keyed by the names in pluralRuleNames. Placeholders are
 * written {name}: with "," separated arguments the names are 0, 1, 2...; with JSON arguments they
 * are the JSON keys.
 */
final class ALInternal {

    /**
     * One shared instance, so strings that update stores on the background thread started by
     * Sydalio are seen by later lookups.
     */
    private static final ALInternal INSTANCE = new ALInternal();

    static ALInternal getInstance() {
        return INSTANCE;
    }

    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each rule mapped to its lower-case name, such as One to "one": these match ICU plural
     * keywords in getPluralRuleForQuantity and are the keys of plural-form objects.
     */
    final Map<Sydalio.PluralRule, String> pluralRuleNames = new EnumMap<>(Sydalio.PluralRule.class);

    // language -> key -> text (String) or plural forms (Map of rule name to text)
    private final Map<String, Map<String, Object>> strings = new ConcurrentHashMap<>();

    private ALInternal() {
        for (Sydalio.PluralRule rule : Sydalio.PluralRule.values()) {
            pluralRuleNames.put(rule, rule.name().toLowerCase(Locale.US));
        }
    }

    String getString(String key, String defaultValue) {
        Object value = currentStrings().get(key);
        // A plural-form map is not a String, so asking for a plural key here yields the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    String getFormattedString(String key, String defaultValue, Object[] args) {
        return fill(getString(key, defaultValue), args);
    }

    String getPluralString(String key, String defaultValue, Sydalio.PluralRule rule, Object[] args) {
        Object value = currentStrings().get(key);
        String form = pluralRuleNames.get(rule);
        // Example: value {"one": "{n} file", "other": "{n} files"}, rule Other, args [{n: 3}]
        // gives "3 files"; a missing form falls through to the plain lookup, which returns the
        // filled default.
        if (value instanceof Map && ((Map<?, ?>) value).containsKey(form)) {
            return fill((String) ((Map<?, ?>) value).get(form), args);
        }
        return getFormattedString(key, defaultValue, args);
    }

    /**
     * Fetches every group for every language from the server; keeps them only when all arrived.
     */
    boolean update(String server, List<String> groups, List<String> languages) {
        Map<String, Map<String, Object>> fetched = new HashMap<>();
        try {
            for (String language : languages) {
                Map<String, Object> languageStrings = new HashMap<>();
                for (String group : groups) {
                    // With a null server the URL text starts with "null" and has no protocol, so
                    // new URL throws and update returns false.
                    JSONObject json = new JSONObject(fetch(new URL(server + "/" + language + "/" + group + ".json")));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        JSONObject forms = json.optJSONObject(key);
                        // A nested object becomes a map of plural forms; any other value is read
                        // as text. A key in a later group replaces the same key from an earlier
                        // one.
                        languageStrings.put(key, forms == null ? json.getString(key) : toMap(forms));
                    }
                }
                fetched.put(language, languageStrings);
            }
        } catch (Exception e) {
            Logger.error("Error 177 - Could not update groups %s for %s from %s. %s", groups, languages, server, e);
            return false;
        }
        for (Map.Entry<String, Map<String, Object>> entry : fetched.entrySet()) {
            // Merges rather than replaces: keys missing from this fetch keep their earlier text.
            strings.computeIfAbsent(entry.getKey(), language -> new ConcurrentHashMap<>()).putAll(entry.getValue());
        }
        return true;
    }

    private Map<String, Object> currentStrings() {
        Map<String, Object> current = strings.get(Locale.getDefault().getLanguage());
        // Language code only, so de_DE and de_AT share "de"; with no table a fresh empty map makes
        // every lookup return its default.
        return current == null ? new HashMap<String, Object>() : current;
    }

    private static String fill(String text, Object[] args) {
        // Only a Map in args[0] is used; other arguments are ignored. Example: "Hi {name}" with
        // {name: "Ann"} gives "Hi Ann"; a null text stays null.
        if (text == null || args == null || args.length == 0 || !(args[0] instanceof Map)) {
            return text;
        }
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) args[0]).entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return text;
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }

    private static String fetch(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Any status but 200 becomes an exception, which update logs and turns into false.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
