/*
 * Stand-in for the native put methods of React Native's WritableNativeMap (libreactnativejni):
 * values go to the Java storage of ShadowNativeMap.
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {

    @Implementation
    protected static HybridData initHybrid() {
        // Returns null in this stub, unlike React Native, whose native initHybrid creates the C++
        // map; values here live only in the Java storage of ShadowNativeMap.
        return null;
    }

    @Implementation
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Implementation
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Implementation
    public void putInt(String key, int value) {
        put(key, (double) value);
    }

    @Implementation
    public void putNull(String key) {
        put(key, null);
    }

    @Implementation
    public void putString(String key, String value) {
        put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        for (Map.Entry<String, Object> entry : ((ShadowNativeMap) Shadow.extract(source)).values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
}
