/*
 * Keeps a process-wide registry of native objects that JavaScript refers to by numeric ID, and
 * dispatches incoming JSON commands to them. A command's "type" selects the object type; its
 * "objectId" and "command" then choose between creating an object, shutting one down, forwarding
 * to an existing object, or running a type-level static command. Every outcome is reported through
 * the reply handler, while created objects keep the second handler for later messages. Each object
 * also records an owner, so all objects of one owner can be released together.
 */
package com.talsazo.webview;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/* Our Java interface to the webpage. */
public class WebViewObjectManager {
    private static WebViewObjectManager _singleton;

    public static WebViewObjectManager singleton() {
        if (_singleton == null)
            _singleton = new WebViewObjectManager();
        return _singleton;
    }

    /**
     * Holds strong references to registered objects, which keeps their webViewOwners entries alive
     * until they are unregistered.
     */
    private HashMap<Long, WebViewObject> webViewObjects = new HashMap<>();

    // All registered objects have an ID, which is just assigned serially.
    private long nextObjectId = 1;

    /*
        All of our WebViewObjects are owned by a particular owner. We keep track of this
        so we can destroy objects when their owner is destroyed.
    */
    private WeakHashMap<WebViewObject, Object> webViewOwners = new WeakHashMap<>();

    private @Nullable WebViewObject getObjectWithId(long id) {
        return webViewObjects.get(id);
    }

    /**
     * IDs come from a counter starting at 1 and are never reused, so the first three registrations
     * get 1, 2 and 3 even if 1 is shut down in between.
     */
    private long registerObject(@NonNull WebViewObject obj, @NonNull Object owner) {
        long id = nextObjectId++;
        Log.i("SMX", "Register object ID:" + id);
        webViewObjects.put(id, obj);
        webViewOwners.put(obj, owner);

        return id;
    }

    /**
     * The object's releasedByPage runs before it is removed from both maps.
     */
    private void unregisterObjectWithId(long id, boolean orphaned) {
        WebViewObject obj = this.getObjectWithId(id);
        if (obj == null) {
            Log.e("SMX", "Object ID didn't exist: " + id);
            return;
        }

        Log.i("SMX", "unregister " + id);

        obj.releasedByPage(orphaned);
        
        webViewObjects.remove(id);
        webViewOwners.remove(obj);
    }

    public void destroyAllObjectsWithOwner(Object webViewOwner) {
        // Iterates a copy because unregisterObjectWithId removes entries from webViewObjects,
        // which would otherwise break the loop with a ConcurrentModificationException.
        for (Map.Entry<Long, WebViewObject> entry : new HashMap<>(webViewObjects).entrySet()) {
            Long id = entry.getKey();
            WebViewObject object = entry.getValue();
            Object owner = webViewOwners.get(object);
            // Owners are compared by identity, not equals.
            if (owner == webViewOwner)
                unregisterObjectWithId(id, true);
        }
    }

    /**
     * JSONException from building replies is rethrown unchecked; exceptions from the object
     * handlers are caught in the inner method and returned as error replies.
     */
    public boolean handleObjectCommand(@NonNull JSONObject callback_parameters, @NonNull Object webViewOwner, @NonNull PostMessageHandler handler, @NonNull PostMessageHandler asyncHandler) {
        try {
            return handleObjectCommandInner(callback_parameters, webViewOwner, handler, asyncHandler);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean handleObjectCommandInner(@NonNull JSONObject callback_parameters, @NonNull Object webViewOwner, @NonNull PostMessageHandler handler, @NonNull PostMessageHandler asyncHandler) throws JSONException {
        String type = callback_parameters.optString("type", "(error)");
        if (type.equals("misc")) {
            WebViewObject.Type objectType = WebViewObject_Misc.ObjectType;
            // A present, non-null objectId routes to create or per-object commands; without one,
            // the command is treated as static.
            if (callback_parameters.has("objectId") && !callback_parameters.isNull("objectId")) {
                String command = callback_parameters.optString("command", "(error)");
                // On create, the new object gets the async handler for later messages, and the
                // reply handler returns {"objectId": id}.
                if (command.equals("create")) {
                    WebViewObject object = objectType.create(callback_parameters, asyncHandler);
                    long id = registerObject(object, webViewOwner);
                    return handler.send(new JSONObject().putOpt("objectId", id));
                } else {
                    // optLong yields 0 for a value that is not a number, and since IDs start at 1,
                    // that is reported as an invalid ID.
                    long objectId = callback_parameters.optLong("objectId");
                    WebViewObject obj = this.getObjectWithId(objectId);
                    if (obj == null) {
                        Log.e("SMX", "Invalid object ID " + objectId);
                        return handler.error("Invalid object ID: " + objectId);
                    } else {
                        if (command.equals("shutdown")) {
                            this.unregisterObjectWithId(objectId, false);
                            return handler.send();
                        } else {
                            try {
                                // If the object does not handle the command, false is returned and
                                // no reply is sent.
                                return obj.handleCommand(callback_parameters, handler);
                            } catch(Exception e) {
                                Log.e("SMX", "Error handling webview command", e);
                                return handler.error(e.toString());
                            }
                        }
                    }
                }
            } else {
                try {
                    // A static command that returns false gets an error reply, so the caller
                    // always hears back.
                    if (objectType.handleStaticCommand(callback_parameters, handler))
                        return true;
                    return handler.error("Unhandled static native object command");
                } catch(Exception e) {
                    Log.e("SMX", "Error handling webview command", e);
                    return handler.error(e.toString());
                }
            }
        } else {
            Log.e("SMX", "Unknown object type: " + type);
            return handler.error("Unknown object type " + type);
        }
    }
}
