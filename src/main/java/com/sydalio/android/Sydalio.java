package com.sydalio.android;

import android.icu.text.PluralRules;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Entry points of the localization library: plural rules of the current locale and the update of
 * string groups from the translation server.
 */
public final class Sydalio {

    /**
     * The translation server's base address, a setting read by each update, for example
     * -Dsydalio.server=http://localhost:8080. Groups are fetched as BASE/LANGUAGE/GROUP.json.
     */
    public static final String SERVER_PROPERTY = "sydalio.server";

    public enum PluralRule {
        Zero, One, Two, Few, Many, Other
    }

    private Sydalio() {
    }

    /**
     * The plural category of the quantity by the current locale's rules.
     */
    public static PluralRule getPluralRuleForQuantity(int quantity) {
        String keyword = PluralRules.forLocale(Locale.getDefault()).select(quantity);
        for (Map.Entry<PluralRule, String> entry : ALInternal.getInstance().pluralRuleNames.entrySet()) {
            if (entry.getValue().equals(keyword)) {
                return entry.getKey();
            }
        }
        return PluralRule.Other;
    }

    /**
     * Fetches each group's strings for each language off the calling thread, keeps them and tells
     * the callback whether all of them arrived.
     */
    public static void update(final List<String> groups, final List<String> languages, final SydalioCallback callback) {
        final String server = System.getProperty(SERVER_PROPERTY);
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onLocalizeFinished(ALInternal.getInstance().update(server, groups, languages));
            }
        }, "sydalio-update").start();
    }
}
