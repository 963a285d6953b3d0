/*
 * Wraps a React Native view event whose name and payload are given by the caller; it never
 * coalesces, so every dispatched instance reaches JavaScript.
 */
package com.talsazo.util;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public class GenericEvent extends Event<Event> {

    String name;
    WritableMap event;

    public GenericEvent(int viewId, String name, WritableMap event) {
        this.name = name;
        this.event = event;
        // init records the target view tag, which the event dispatcher uses to route the event.
        init(viewId);
    }

    @Override
    public String getEventName() {
        return name;
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Nullable
    @Override
    protected WritableMap getEventData() {
        return event;
    }
}
