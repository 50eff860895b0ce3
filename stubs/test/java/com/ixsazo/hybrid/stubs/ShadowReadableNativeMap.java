/*
 * Stand-in for the native import methods of React Native's ReadableNativeMap
 * (libreactnativejni): keys, values and types come from the Java storage of ShadowNativeMap.
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap extends ShadowNativeMap {

    @RealObject
    ReadableNativeMap realMap;

    @Implementation
    protected String[] importKeys() {
        return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
        return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
        return values.values().stream().map(ShadowReadableNativeMap::typeOf).toArray();
    }

    static ReadableType typeOf(Object value) {
        if (value == null) return ReadableType.Null;
        if (value instanceof Boolean) return ReadableType.Boolean;
        if (value instanceof Double) return ReadableType.Number;
        if (value instanceof String) return ReadableType.String;
        if (value instanceof ReadableNativeMap) return ReadableType.Map;
        if (value instanceof ReadableNativeArray) return ReadableType.Array;
        // Unlike React Native's native import, which reads types from the stored C++ values, this
        // stub infers them from Java classes and throws on any other class; only Double counts as
        // Number, so int values are stored as doubles.
        throw new IllegalArgumentException("Not a bridge value: " + value.getClass());
    }

    /**
     * Stores a value and drops what the map cached from earlier imports.
     */
    void put(String key, Object value) {
        values.put(key, value);
        ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mKeys", null);
        ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mLocalMap", null);
        ReflectionHelpers.setField(ReadableNativeMap.class, realMap, "mLocalTypeMap", null);
    }
}
