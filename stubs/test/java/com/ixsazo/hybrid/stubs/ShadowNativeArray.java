/*
 * Stand-in for the C++ storage behind React Native's NativeArray (libreactnativejni): a Java list
 * holding the values as the C++ side hands them back (numbers as Double).
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.react.bridge.NativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = NativeArray.class, isInAndroidSdk = false)
public class ShadowNativeArray {

    final List<Object> values = new ArrayList<>();

    @Implementation
    @Override
    public String toString() {
        return values.toString();
    }
}
