/*
 * Stand-in for the native import methods of React Native's ReadableNativeArray
 * (libreactnativejni): values and types come from the Java storage of ShadowNativeArray.
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.react.bridge.ReadableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray extends ShadowNativeArray {

    @RealObject
    ReadableNativeArray realArray;

    @Implementation
    protected Object[] importArray() {
        return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
        return values.stream().map(ShadowReadableNativeMap::typeOf).toArray();
    }

    /**
     * Appends a value and drops what the array cached from earlier imports.
     */
    void push(Object value) {
        values.add(value);
        ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalArray", null);
        ReflectionHelpers.setField(ReadableNativeArray.class, realArray, "mLocalTypeArray", null);
    }
}
