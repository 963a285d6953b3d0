package com.talsazo.webview;

import org.json.JSONException;
import org.json.JSONObject;

/* This handles the callback for replying to a post message */
public abstract class PostMessageHandler {
    /* Send an empty response without error */
    public boolean send() {
        return send(new JSONObject());
    }

    /* Send a response JSONObject */
    public boolean send(JSONObject response) {
        // Always reports success; delivery failures are not detected here.
        sendMessage(response);
        return true;
    }

    /* Send an error response */
    public boolean error(String details) {
        try {
            return send(new JSONObject().put("error", details));
        } catch (JSONException x) {
            // Putting a String under a fixed key should not fail, so the checked exception is
            // rethrown unchecked.
            throw new RuntimeException(x);
        }
    }

    /* Send the raw JSONObject to the webpage */
    public abstract void sendMessage(JSONObject response);
}
