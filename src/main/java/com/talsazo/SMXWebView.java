/*
 * Hosts an Android WebView inside a React Native view and bridges it both ways. Requests to the
 * local domain, or to localhost rewritten to it, are served from app assets under /assets/ and
 * from files under /file/, while each navigation the page starts is handed to another app through
 * an ACTION_VIEW intent. Page-ready, console, message and function-completion notices go to React
 * as direct events on the UI queue thread. Native object commands from the page run on the main
 * thread through WebViewObjectManager, and replies return to the page as window MessageEvents.
 */
package com.talsazo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.internal.AssetHelper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.ReactEventEmitter;
import com.talsazo.util.GenericEvent;
import com.talsazo.util.SharedContext;
import com.talsazo.webview.PostMessageHandler;
import com.talsazo.webview.WebViewObjectManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

class SMXWebView extends LinearLayout {

    final WebView webView;
    final ThemedReactContext context;
    final EventDispatcher eventDispatcher;
    final ReactEventEmitter eventEmitter;
    final WebViewAssetLoader assetLoader;
    /**
     * Host that the asset loader answers for, and the host that localhost requests are rewritten
     * to in shouldInterceptRequest.
     */
    public final String localDomain = "smx-mobile.local";

    public SMXWebView(ThemedReactContext thecontext) {
        super(thecontext);
        this.context = thecontext;
        this.eventDispatcher = thecontext.getNativeModule(UIManagerModule.class).getEventDispatcher();
        // Emitter that dispatchEventImmediate hands every event to.
        this.eventEmitter = new ReactEventEmitter(thecontext.getReactApplicationContext());
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        assetLoader = new WebViewAssetLoader.Builder()  
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(thecontext.getReactApplicationContext()))
            .addPathHandler("/file/", new FilesystemPathHandler())
            .setHttpAllowed(true)
            .setDomain(localDomain)
            .build();
        webView = new WebView(thecontext);
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // Exposes this object's @JavascriptInterface methods to page scripts as window.smx; the
        // WebView calls them on a background thread, not the main thread.
        webView.addJavascriptInterface(this, "smx");
        // Transparent background, so React content behind the view shows through where the page
        // draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHapticFeedbackEnabled(false);
        // Every load skips the HTTP cache, so local files edited on disk are fetched again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setOffscreenPreRaster(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setBlockNetworkLoads(false);
        // Replaces the whole user agent string seen by the page; GetUserAgent reports the default
        // string from a fresh WebView instead.
        webView.getSettings().setUserAgentString("SMXWebView/Android");
        addView(webView);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Custom FilesystemPathHandler:
    //    1) Handle /file/ base path:
    //       Maps  /file/:somePath  ->  /:somePath
    ///////////////////////////////////////////////////////////////////////////////////
    private static class FilesystemPathHandler implements WebViewAssetLoader.PathHandler {
        @Override
        public WebResourceResponse handle(@NonNull String path) {
            // Opens the file and guesses the MIME type from the path's extension. The encoding is
            // left null.
            try {
                // Handle a file path.
                File file = new File(path);
                InputStream is = new FileInputStream(file);
                String mimeType = AssetHelper.guessMimeType(path);
                return new WebResourceResponse(mimeType, null, is);
            } catch (IOException e) {
                // A missing or unreadable file lands here as an IOException; FileNotFoundException
                // is one.
                Log.e("SMX", "Error opening the requested path: " + path, e);
            }
            // Still a non-null response, so shouldInterceptRequest returns it and the WebView gets
            // an empty result instead of loading the URL itself.
            return new WebResourceResponse(null, null, null);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // WebViewClient:
    ///////////////////////////////////////////////////////////////////////////////////
    private String currentUrl = null;

    /**
     * Shares the currentUrl field with loadUrl, which sets it before each real load.
     */
    final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Tell JS that the page has finished loading
            WritableMap eventData = Arguments.createMap();
            // Reports the URL last passed to loadUrl, not the url argument, so JS gets back the
            // same string it requested even after a redirect.
            eventData.putString("url", currentUrl);
            // false marks a real load; loadUrl sends true when it skips reloading the same URL.
            eventData.putBoolean("viewReused", false);
            dispatchEvent("onPageReady", eventData);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest request) {

            Uri url = request.getUrl();

            // Requests to localhost are served from the local domain instead
            String host = url.getAuthority();
            if (host != null && (host.equals("localhost") || host.startsWith("localhost:"))) {
                url = url.buildUpon().authority(localDomain).build();
            }

            WebResourceResponse response = assetLoader.shouldInterceptRequest(url);
            // null means the host is not the local domain or no path prefix matched, and the
            // WebView then loads the request normally.
            if (response == null) return null;
            String path = url.getPath();
            // Give .js files an explicit content type
            if (path != null && path.endsWith(".js")) response.setMimeType("text/javascript");
            return response;
        }

        // Returns true for every request, so the WebView never follows a link or page navigation
        // itself. The URL is offered to another app, and if none can open it the navigation is
        // only logged.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            Context c = view.getContext();
            try {
                c.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("SMX", "No app opens " + request.getUrl(), e);
            }
            return true;
        }

    };

    ///////////////////////////////////////////////////////////////////////////////////
    // WebChromeClient:
    ///////////////////////////////////////////////////////////////////////////////////
    final WebChromeClient webChromeClient = new WebChromeClient() {
        // Turns each console line into an onLog event; the Log method feeds native messages
        // through this same path.
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            WritableMap eventData = Arguments.createMap();
            eventData.putString("message", consoleMessage.message());
            eventData.putString("file", consoleMessage.sourceId());
            eventData.putInt("line", consoleMessage.lineNumber());
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            // Warnings are reported as errors along with errors; LOG, DEBUG and TIP messages are
            // not.
            eventData.putBoolean("isError", level == ConsoleMessage.MessageLevel.ERROR || level == ConsoleMessage.MessageLevel.WARNING);
            dispatchEvent("onLog", eventData);
            // false keeps the WebView's default console handling as well.
            return false;
        }
    };

    //////////////////////////////////////////////////////////
    // Cached info
    //////////////////////////////////////////////////////////
    static String cachedUserAgent = null;
    static String cachedPackageName = null;

    //////////////////////////////////////////////////////////
    // getWebViewInfo()
    //////////////////////////////////////////////////////////
    private static void getWebViewInfo() {
        // Both fields are filled together, so a non-null user agent means the package name is
        // cached too. The method creates a WebView, so callers must be on the main thread, and
        // SharedContext.context must already be set.
        if (cachedUserAgent != null) return; // Already cached
        WebView webView = new WebView(SharedContext.context);
        webView.loadUrl("about:blank");
        cachedUserAgent = webView.getSettings().getUserAgentString();
        cachedPackageName = WebView.getCurrentWebViewPackage().packageName;
        webView.destroy();
    }

    //////////////////////////////////////////////////////////
    // GetUserAgent()
    //////////////////////////////////////////////////////////
    static String GetUserAgent() {
        getWebViewInfo();
        return cachedUserAgent;
    }

    //////////////////////////////////////////////////////////
    // GetWebViewPackageName()
    //////////////////////////////////////////////////////////
    static String GetWebViewPackageName() {
        getWebViewInfo();
        return cachedPackageName;
    }

    //////////////////////////////////////////////////////////
    // loadUrl()
    //////////////////////////////////////////////////////////
    public void loadUrl(String url, boolean forceReload) {
        // When the URL is unchanged and no reload is forced, the current page and its native
        // objects are kept. onPageReady fires at once with viewReused true.
        if (!forceReload && currentUrl != null && url.equals(currentUrl)) {
            // Same URL, don't load it again
            WritableMap eventData = Arguments.createMap();
            eventData.putString("url", url);
            eventData.putBoolean("viewReused", true);
            dispatchEvent("onPageReady", eventData);
            return;
        }

        // we're about to load new content, so
        // destroy all objects so we don't leak
        currentUrl = url;
        // Objects created for the old page are released before the new page starts, so the new
        // page begins with none.
        WebViewObjectManager.singleton().destroyAllObjectsWithOwner(this);
        webView.loadUrl(url);
    }

    //////////////////////////////////////////////////////////
    // handler: cache a handler bound to the main thread
    //////////////////////////////////////////////////////////
    final Handler handler = new Handler(Looper.getMainLooper());

    //////////////////////////////////////////////////////////
    // dispatchEvent():
    //////////////////////////////////////////////////////////
    void dispatchEvent(String event, WritableMap data) {
        // The event is tagged with this view's React id, so it reaches only this component; the
        // name must be one exported by SMXWebViewManager.
        dispatchEventImmediate(new GenericEvent(getId(), event, data));
    }

    void dispatchEventImmediate(final Event event) {
        // JavascriptInterface callbacks arrive on a WebView background thread, so dispatch is
        // moved onto the UI queue thread.
        context.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                event.dispatchModern(eventEmitter);
            }
        });
    }

    //////////////////////////////////////////////////////////
    // Log()
    //////////////////////////////////////////////////////////
    public void Log(String message) {
        ConsoleMessage cm = new ConsoleMessage(message, "native", 0, ConsoleMessage.MessageLevel.LOG);
        webChromeClient.onConsoleMessage(cm);
    }

    //////////////////////////////////////////////////////////
    // commands
    //////////////////////////////////////////////////////////

    @JavascriptInterface
    public void postMessage(String message)
    {
        // Passes the page's string through unparsed as the event's data field.
        WritableMap eventData = Arguments.createMap();
        eventData.putString("data", message);
        dispatchEvent("onMessage", eventData);
    }

    @JavascriptInterface
    public void execFunctionComplete(int promiseId, String result) {
        WritableMap eventData = Arguments.createMap();
        // promiseId lets the JS side match this result to the call that started it.
        eventData.putInt("promiseId", promiseId);
        eventData.putString("result", result);
        dispatchEvent("onExecFunctionComplete", eventData);
    }

    //---------------------------------------------------------------------------------------
    // Native Object Commands
    //---------------------------------------------------------------------------------------
    @JavascriptInterface
    public void nativeObjectCommand(final String jsonData) {
        // Runs on the main thread because this method is called on a background thread and
        // evaluateJavascript must run on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                try {
                    JSONObject commandData = new JSONObject(jsonData);
                    // If responseEventName is absent it stays null, and sendMessage drops every
                    // direct reply without error.
                    String responseEventName = commandData.optString("responseEventName", null);
                    PostMessageHandler handler = new PostMessageHandler() {
                        @Override
                        public void sendMessage(JSONObject message) {
                            if (responseEventName == null) return;
                            postMessage(responseEventName, message);
                        }
                    };
                    // A false result means WebViewObjectManager did not handle the command; the
                    // error is reported through the reply handler.
                    if (!handleObjectCommand(commandData, handler)) {
                        Log.e("SMX", "Unhandled native object command");
                        handler.error("Unhandled native object command");
                    }
                }
                catch (JSONException err) {
                    // Also reached when messageEventName is missing, since handleObjectCommand
                    // reads it with getString; no reply is sent then.
                    Log.e("SMX", "JSON parse error in webview command: " + err);
                }
            }
        });
    }

    //-------------------------------------
    // postMessage()
    //-------------------------------------
    private void postMessage(String eventName, JSONObject message) {
        // A null message becomes the literal null. For example, postMessage("viewadded", null)
        // runs window.dispatchEvent(new MessageEvent("viewadded", { data: null })).
        String strmsg = (message != null) ? message.toString() : "null";
        String js = "window.dispatchEvent(new MessageEvent(\""+eventName+"\", { data: "+strmsg+" }));";
        this.webView.evaluateJavascript(js, null);
    }

    //-------------------------------------
    // handleObjectCommand()
    //-------------------------------------
    private boolean handleObjectCommand(JSONObject commandData, PostMessageHandler handler) throws JSONException {
        // messageEventName is required. The object gets two channels: the reply handler for
        // answers to this command, and this one for messages it sends on its own later.
        String messageEventName = commandData.getString("messageEventName");
        return WebViewObjectManager.singleton().handleObjectCommand(commandData, this, handler, new PostMessageHandler() {
            @Override
            public void sendMessage(JSONObject message) {
                postMessage(messageEventName, message);
            }
        });
    }

    //---------------------------------------------------------------------------------------
    // Attach/Detach
    //---------------------------------------------------------------------------------------
    // Let's listen for attach/detach events, so we can notify the webview
    @Override
    protected void onAttachedToWindow() {
        // Tells the page the view was added to the window; the event carries null data.
        postMessage("viewadded", null);
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Tells the page the view was removed from the window; objects are released only by
        // loadUrl and onDropViewInstance.
        postMessage("viewremoved", null);
        super.onDetachedFromWindow();
    }

}
