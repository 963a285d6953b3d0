/*
 * Stand-in for React Native's JNI maps: Arguments.createMap()/createArray() make native
 * (C++-backed) maps, which a desktop JVM can't load. This Robolectric shadow, listed in
 * robolectric.properties, returns React Native's own Java-only map and array instead.
 */
package com.talsazo.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
