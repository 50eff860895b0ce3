/*
 * Stand-in for the C++ storage behind React Native's NativeMap (libreactnativejni): a Java map
 * holding the values as the C++ side hands them back (numbers as Double, maps and arrays as the
 * native objects put in).
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.react.bridge.NativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(value = NativeMap.class, isInAndroidSdk = false)
public class ShadowNativeMap {

    final Map<String, Object> values = new LinkedHashMap<>();

    @Implementation
    @Override
    public String toString() {
        return values.toString();
    }
}
