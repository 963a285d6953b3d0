/*
 * Registers the web view with React Native. Package supplies the SMXWebView native module and this
 * view manager. The manager creates SMXWebView instances, runs the "eval" and "loadUrl" commands
 * sent from JS, exports the four direct events the view dispatches, and tears a view down when
 * React drops it.
 */
package com.talsazo;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.talsazo.webview.WebViewObjectManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SMXWebViewManager extends SimpleViewManager<SMXWebView> {

    public static ReactPackage Package = new ReactPackage() {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            return Arrays.<NativeModule>asList(
                new SMXWebViewModule(reactContext)
            );
        }
        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Arrays.<ViewManager>asList(
                new SMXWebViewManager()
            );
        }
    };

    //-------------------------------------
    // createViewInstance()
    //-------------------------------------
    @Override
    public SMXWebView createViewInstance(ThemedReactContext context) {
        Log.i("SMX", "Creating SMXWebView instance");
        return new SMXWebView(context);
    }

    //-------------------------------------
    // receiveCommand()
    //-------------------------------------
    @Override
    public void receiveCommand(SMXWebView view, String commandName, ReadableArray params) {
        // Unknown command names are ignored. "eval" expects the script string at index 0;
        // "loadUrl" expects the URL at 0 and the forceReload flag at 1.
        switch (commandName) {
            case "eval":
                String js = params.getString(0);
                // The result of the script is discarded because no callback is given.
                view.webView.evaluateJavascript(js, null);
                break;
            case "loadUrl":
                view.loadUrl(params.getString(0), params.getBoolean(1));
                break;
            default:
                // NOP
        }
    }

    //-------------------------------------
    // Events
    //-------------------------------------
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each key must match a name SMXWebView passes to dispatchEvent; registrationName is the
        // prop that receives it on the JS component.
        return MapBuilder.<String, Object>builder()
            .put("onMessage", MapBuilder.of("registrationName", "onMessage"))
            .put("onExecFunctionComplete", MapBuilder.of("registrationName", "onExecFunctionComplete"))
            .put("onLog", MapBuilder.of("registrationName", "onLog"))
            .put("onPageReady", MapBuilder.of("registrationName", "onPageReady"))
            .build();
    }

    //-------------------------------------
    // onDropViewInstance()
    //-------------------------------------
    @Override
    public void onDropViewInstance(SMXWebView view) {
        super.onDropViewInstance(view);
        // Objects owned by the view are released first, then its WebView is destroyed, so the view
        // must not load or evaluate anything afterwards.
        WebViewObjectManager.singleton().destroyAllObjectsWithOwner(view);
        view.webView.destroy();
    }

    //-------------------------------------
    // getName()
    //-------------------------------------
    @NonNull
    @Override
    public String getName() {return "SMXWebView";}

}
