/*
 * Stand-in for the native push methods of React Native's WritableNativeArray
 * (libreactnativejni): values go to the Java storage of ShadowNativeArray.
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
public class ShadowWritableNativeArray extends ShadowReadableNativeArray {

    @Implementation
    protected static HybridData initHybrid() {
        // Returns null in this stub, unlike React Native, whose native initHybrid creates the C++
        // array that the Java object wraps.
        return null;
    }

    @Implementation
    public void pushNull() {
        push(null);
    }

    @Implementation
    public void pushBoolean(boolean value) {
        push(value);
    }

    @Implementation
    public void pushDouble(double value) {
        push(value);
    }

    @Implementation
    public void pushInt(int value) {
        push((double) value);
    }

    @Implementation
    public void pushString(String value) {
        push(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
        push(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
        push(value);
    }
}
