/*
 * Defines the only object type the manager accepts, "misc". Its create builds a new instance with
 * no state. Its only static command, vibrationSupported, replies {"result": true}.
 */
package com.talsazo.webview;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/* This represents a native object that the webpage is holding a reference to */
public class WebViewObject_Misc extends WebViewObject {
    // Our static type
    public static final Type ObjectType = new Type() {
        @NonNull
        @Override
        public WebViewObject create(@NonNull JSONObject callback_parameters, @NonNull PostMessageHandler handler) {
            return new WebViewObject_Misc();
        }

        @Override
        public boolean handleStaticCommand(
                @NonNull JSONObject callback_parameters,
                @NonNull PostMessageHandler handler
        ) throws Exception
        {
            // getString throws if "command" is missing; the manager catches that and replies with
            // the exception text as an error.
            String command = callback_parameters.getString("command");
            if (command.equals("vibrationSupported")) {
                return handler.send(new JSONObject().put("result", true));
            }
            else {
                return false;
            }
        }
    };

    @Override
    public boolean handleCommand(
            @NonNull JSONObject callback_parameters,
            @NonNull PostMessageHandler handler
    ) throws Exception
    {
        // The base class returns false, so every per-object command on this type goes unhandled.
        return super.handleCommand(callback_parameters, handler);
    }
}
