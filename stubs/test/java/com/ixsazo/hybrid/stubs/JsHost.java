/*
 * Stand-in for the JavaScript side of React Native and its bridge, which need the JS engine and
 * libreactnativejni: a ReactApplicationContext on a proxy CatalystInstance whose device event
 * emitter records what is emitted, the native modules created from MainApplication's package list
 * as the bridge creates them, and calls of their @ReactMethods with a Promise that records how it
 * settled.
 */
package com.ixsazo.hybrid.stubs;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class JsHost {

    /** An event that native code emitted to JS. */
    public static final class Event {
        public final String name;
        public final Object data;

        Event(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /** A promise handed to a @ReactMethod; records how it settled. */
    public static final class JsPromise {
        public volatile Boolean resolved;
        public volatile Object value;
        final Promise promise = new PromiseImpl(args -> settle(true, args), args -> settle(false, args));

        private synchronized void settle(boolean ok, Object[] args) {
            if (resolved == null) {
                value = args.length > 0 ? args[0] : null;
                resolved = ok;
            }
        }

        /** Waits until settled; returns the resolved value, or the error map of a rejection. */
        public JsPromise await() {
            awaitUntil(() -> resolved != null);
            return this;
        }

        public ReadableMap error() {
            return resolved != null && !resolved ? (ReadableMap) value : null;
        }
    }

    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();

    public JsHost(Application application) {
        context = new ReactApplicationContext(application);
        // Calls on this CatalystInstance other than getReactQueueConfiguration and getJSModule
        // return null (or zero for primitives), whereas React Native's instance carries them out
        // against its JavaScript runtime.
        context.initializeWithInstance(proxy(CatalystInstance.class, (method, args) -> {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return proxy(ReactQueueConfiguration.class, (m, a) -> inlineQueue());
                case "getJSModule":
                    return jsModule((Class<?>) args[0]);
                default:
                    return null;
            }
        }));
        for (ReactPackage reactPackage : packagesOf(((ReactApplication) application).getReactNativeHost())) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
    }

    /**
     * Calls a module's @ReactMethod as JS does; a method whose last parameter is a Promise gets a
     * recording one, which is returned.
     */
    public JsPromise call(String moduleName, String methodName, Object... args) throws Exception {
        NativeModule module = modules.get(moduleName);
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            JsPromise promise = withPromise ? new JsPromise() : null;
            List<Object> values = new ArrayList<>(Arrays.asList(args));
            if (withPromise) {
                values.add(promise.promise);
            }
            try {
                method.invoke(module, values.toArray());
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
            return promise;
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    /** The data of each event emitted under this name, in order. */
    public List<Object> emitted(String name) {
        List<Object> result = new ArrayList<>();
        for (Event event : events) {
            if (event.name.equals(name)) {
                result.add(event.data);
            }
        }
        return result;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void awaitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ReactPackage> packagesOf(ReactNativeHost host) {
        try {
            Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
            getPackages.setAccessible(true);
            return (List<ReactPackage>) getPackages.invoke(host);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object jsModule(Class<?> type) {
        return proxy(type, (method, args) -> {
            // emit only records the event in events; nothing reaches JavaScript listeners, unlike
            // React Native's RCTDeviceEventEmitter.
            if (type == DeviceEventManagerModule.RCTDeviceEventEmitter.class && method.getName().equals("emit")) {
                events.add(new Event((String) args[0], args[1]));
            }
            return null;
        });
    }

    private static MessageQueueThread inlineQueue() {
        return proxy(MessageQueueThread.class, (method, args) -> {
            switch (method.getName()) {
                // runOnQueue runs the task at once on the caller's thread, and isOnThread always
                // answers true, whereas React Native's MessageQueueThread posts the task to its
                // own thread.
                case "runOnQueue":
                    ((Runnable) args[0]).run();
                    return true;
                case "callOnQueue":
                    return CompletableFuture.completedFuture(((Callable<?>) args[0]).call());
                case "isOnThread":
                    return true;
                default:
                    return null;
            }
        });
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** A proxy of the interface whose calls the answer handles; primitives default to zero. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return self == args[0];
                    case "hashCode":
                        return System.identityHashCode(self);
                    default:
                        return type.getSimpleName() + " proxy";
                }
            }
            Object result = answer.answer(method, args);
            Class<?> returnType = method.getReturnType();
            if (result == null && returnType.isPrimitive() && returnType != void.class) {
                return Array.get(Array.newInstance(returnType, 1), 0);
            }
            return result;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
