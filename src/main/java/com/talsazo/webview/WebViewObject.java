package com.talsazo.webview;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/* This represents a native object that the webpage is holding a reference to */
public class WebViewObject {
    /**
     * Each object type supplies one Type instance that the manager dispatches to.
     */
    public interface Type {
        /*
            This type is responsible for 2 basic things related to the javascript<->Java boundary.
            1. Creating native WebViewObjects
            2. Handling static commands that don't pertain to a particular object.
         */

        /* Create and return a new webpage object */
        @NonNull WebViewObject create(@NonNull JSONObject callback_parameters, @NonNull PostMessageHandler handler);

        /*
        Handle a static command. This is a command which doesn't pertain to any webview object.
        e.g. commands that query information about the class in general
        */
        boolean handleStaticCommand(@NonNull JSONObject callback_parameters, @NonNull PostMessageHandler handler) throws Exception;
    }

    /* Handle a command that pertains to a webpage. */
    public boolean handleCommand(
            @NonNull JSONObject callback_parameters,
            @NonNull PostMessageHandler handler
    ) throws Exception
    {
        // By default no per-object command is handled; subclasses override to accept commands.
        return false;
    }

    /*
    This is called when the object is unregistered, either because the page shut it down or
    because its owner is being destroyed. Do any cleanup necessary to destroy the object.

    orphaned is true if the object is released because its owner is destroyed, false if the
    page explicitly shut it down.
*/
    public void releasedByPage(boolean orphaned) {
    }
}
