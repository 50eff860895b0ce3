/*
 * Connects Firebase messaging to Leanplum push handling by reflection. It builds a
 * LeanplumFcmProvider, registers it with LeanplumPushService and passes it each new token. It also
 * forwards Leanplum-tagged payloads to LeanplumPushService.handleNotification. Every reflective
 * call catches any Throwable and passes it to Util.handleException, so callers never see an
 * exception.
 */
package com.ixsazo.hybrid.messaging;

import android.content.Context;
import android.os.Bundle;

import com.leanplum.LeanplumPushService;
import com.leanplum.internal.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class LeanplumWrapper {

    /**
     * Payload key whose presence marks a message as a Leanplum one.
     */
    static final String MESSAGE_KEY = "lp_message";
    /**
     * Provider built in the constructor, or null if building it failed. When null, the later
     * reflective calls throw on provider.getClass() and end in their catch blocks.
     */
    final Object provider;

    public LeanplumWrapper() {
        provider = createProvider();
    }

    /**
     * Calls the no-argument constructor, made accessible so a non-public one also works; any
     * failure is reported and yields null.
     */
    private static Object createProvider() {
        try {
            Class<?> clazz = Class.forName("com.leanplum.LeanplumFcmProvider");
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Throwable t) {
            Util.handleException(t);
        }
        return null;
    }

    public void registerAsProviderInPushService(Context context, String token) {
        // The steps run in this order, and each catches its own failure, so one failing step does
        // not stop the next.
        setCloudMessagingProvider();
        invokeMethodContextToken("storePreferences", context, token);
        invokeMethodContextToken("onRegistrationIdReceived", context, token);
    }

    /**
     * Null data gives false; otherwise only the presence of the lp_message key decides, whatever
     * its value.
     */
    public static boolean isLeanplumNotification(Map data) {
        if (data == null) {
            return false;
        }
        return data.containsKey(MESSAGE_KEY);
    }

    public static void handleNotification(final Context context, final Bundle extras) {
        try {
            Method m = LeanplumPushService.class.getDeclaredMethod("handleNotification", new Class[] {
                    Context.class,
                    Bundle.class
            });
            m.setAccessible(true);
            // The null receiver invokes it as a static method.
            m.invoke(null, context, extras);
        } catch (Throwable t) {
            Util.handleException(t);
        }
    }

    private void invokeMethodContextToken(final String methodName,
                                          final Context context,
                                          final String token) {
        try {
            // The (Context, String) methods are declared on the provider's superclass,
            // LeanplumCloudMessagingProvider, and getDeclaredMethod finds only a class's own ones.
            Method m = provider.getClass().getSuperclass().getDeclaredMethod(methodName, new Class[]{
                    Context.class,
                    String.class
            });
            m.setAccessible(true);
            m.invoke(provider, context, token);
        } catch (Throwable t) {
            Util.handleException(t);
        }
    }

    private void setCloudMessagingProvider() {
        try {
            // The parameter is declared as the provider's superclass, LeanplumCloudMessagingProvider.
            Method m = LeanplumPushService.class.getDeclaredMethod("setCloudMessagingProvider", new Class[]{
                    provider.getClass().getSuperclass()
            });
            m.setAccessible(true);
            m.invoke(null, provider);
        } catch (Throwable t) {
            Util.handleException(t);
        }
    }
}
