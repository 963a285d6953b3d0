/*
 * Exposes a React Native module with one JavaScript-callable method that parses a JSON command
 * string and passes it to the shared WebViewObjectManager. Each call brings two callbacks:
 * postResponse carries the direct reply, and postMessage is handed to newly created objects for
 * later messages. Each callback is wrapped in a PostMessageHandler that turns the JSON into a
 * string before invoking it. The module instance itself is passed as the owner of any objects
 * created through it.
 */
package com.talsazo.webview;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = SMXNativeObject.NAME)
public final class SMXNativeObject extends ReactContextBaseJavaModule {
    public static final String NAME = "SMXNativeObject";

    /**
     * Registers exactly one native module, this class, and no view managers.
     */
    public static ReactPackage Package = new ReactPackage() {
        @NonNull
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>(1);
            modules.add(new SMXNativeObject(reactContext));
            return modules;
        }

        @NonNull
        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
        }
    };


    private final Executor executor;

    public SMXNativeObject(ReactApplicationContext reactContext) {
        this(reactContext, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A caller can supply the executor here; the public constructor passes AsyncTask's shared
     * thread pool.
     */
    SMXNativeObject(ReactApplicationContext reactContext, Executor executor) {
        super(reactContext);
        this.executor = executor;
    }

    @ReactMethod
    public void postCommand(final String command, final Callback postResponse, final Callback postMessage) {
        // Either callback may be null, and sending through its wrapper is then a no-op that still
        // reports success.
        PostMessageHandler postResponseHandler = new PostMessageHandler() {
            @Override
            public void sendMessage(@NonNull JSONObject jsonObject) {
                if (postResponse != null) {
                    postResponse.invoke(jsonObject.toString());
                }
            }
        };

        PostMessageHandler postMessageHandler = new PostMessageHandler() {
            @Override
            public void sendMessage(@NonNull JSONObject jsonObject) {
                if (postMessage != null) {
                    postMessage.invoke(jsonObject.toString());
                }
            }
        };
        try {
            // The whole command must be a JSON object, for example
            // {"type":"misc","command":"vibrationSupported"}; any other text goes to the catch
            // below.
            final JSONObject json = new JSONObject(command);
            // Passing this as the owner ties created objects to this module, so
            // destroyAllObjectsWithOwner(module) can release them.
            WebViewObjectManager.singleton().handleObjectCommand(json, this, postResponseHandler, postMessageHandler);
        } catch (JSONException e) {
            // A malformed command is answered with an error through postResponse.
            Log.e("SMX", "JSON parse error in SMXNativeObjectcommand: " + e);
            postResponseHandler.error(e.toString());
        }
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }
}
