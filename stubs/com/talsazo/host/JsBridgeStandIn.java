/*
 * Stand-in for the JavaScript side of React Native's bridge. The real CatalystInstance runs the
 * app's JavaScript through JNI, which a desktop JVM can't load. This one only does the bridge's
 * plumbing: it hands out the queue configuration (every queue is the main looper), the native
 * modules it was given, and, as JS module RCTEventEmitter, a recorder of the events that reach JS.
 * It makes no event of its own.
 */
package com.talsazo.host;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Events sent to RCTEventEmitter are appended to events before the callback runs, and the
 * CatalystInstance proxy looks modules up in modules by class or by name, the first match winning.
 */
public final class JsBridgeStandIn {
    /** One event as JS receives it. */
    public record JsEvent(int target, String name, WritableMap data) {
        @Override
        public String toString() {
            return name + " (view " + target + ") " + data;
        }
    }

    public final List<NativeModule> modules = new ArrayList<>();
    public final List<JsEvent> events = new ArrayList<>();
    public final CatalystInstance catalystInstance;
    private final Consumer<JsEvent> onEvent;

    private final RCTEventEmitter eventRecorder = new RCTEventEmitter() {
        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            JsEvent received = new JsEvent(targetTag, eventName, event);
            events.add(received);
            onEvent.accept(received);
        }

        // Touches are dropped here, whereas React Native's emitter passes them on to JavaScript.
        @Override
        public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
        }
    };

    public JsBridgeStandIn(Consumer<JsEvent> onEvent) {
        this.onEvent = onEvent;
        MessageQueueThread main = MessageQueueThreadImpl.create(MessageQueueThreadSpec.mainThreadSpec(), e -> {
            throw new RuntimeException(e);
        });
        ReactQueueConfiguration queues = (ReactQueueConfiguration) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ReactQueueConfiguration.class},
                (proxy, method, args) -> method.getName().equals("destroy") ? null : main);
        catalystInstance = (CatalystInstance) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration": return queues;
                        case "getNativeModules": return modules;
                        case "getNativeModule": return findModule(args[0]);
                        case "hasNativeModule": return findModule(args[0]) != null;
                        case "getJSModule":
                            if (args[0] == RCTEventEmitter.class) return eventRecorder;
                            throw new UnsupportedOperationException("no JS module " + args[0]);
                        // Always false here, even after destroy, unlike React Native, where it
                        // turns true once the instance is destroyed.
                        case "isDestroyed": return false;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "JsBridgeStandIn";
                        default:
                            if (method.getReturnType() == void.class) return null;
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private NativeModule findModule(Object classOrName) {
        for (NativeModule module : modules) {
            if (classOrName instanceof Class ? ((Class<?>) classOrName).isInstance(module) : module.getName().equals(classOrName)) {
                return module;
            }
        }
        return null;
    }
}
