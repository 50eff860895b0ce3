/*
 * Stand-in for React Native's native half (libreactnativejni), which cannot load under
 * Robolectric: the bridge's static init loads no library.
 */
package com.ixsazo.hybrid.stubs;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {

    @Implementation
    protected static void staticInit() {
    }
}
