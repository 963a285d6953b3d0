/*
 * Gives React Native JS two promise methods that report the system WebView's default user agent
 * and its package name. Both post to the main thread because the lookup in SMXWebView builds a
 * temporary WebView, and the result is cached after the first call. The constructor stores the
 * application context in SharedContext, which that lookup needs.
 */
package com.talsazo;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.talsazo.util.SharedContext;

/////////////////////////////////////////////////////////////////////////////////////
// SMXWebViewModule - JavaScript entry point for webview module
/////////////////////////////////////////////////////////////////////////////////////

//======================================
// SMXWebViewModule class
//======================================
@ReactModule(name = "SMXWebView")
class SMXWebViewModule extends ReactContextBaseJavaModule {

    //-------------------------------------
    // handler: used to force calls onto main thread
    //-------------------------------------
    final Handler handler = new Handler(Looper.getMainLooper());

    //-------------------------------------
    // Constructor
    //-------------------------------------
    SMXWebViewModule(ReactApplicationContext context) { super(context); SharedContext.context = context; }

    //-------------------------------------
    // getUserAgent()
    //-------------------------------------
    @ReactMethod
    @SuppressWarnings("unused")
    public void getUserAgent(final Promise promise) {
        handler.post(new Runnable() { public void run() {
            // This is the default user agent of a fresh WebView, not the "SMXWebView/Android"
            // string each SMXWebView sets on its pages.
            String userAgent = SMXWebView.GetUserAgent();
            promise.resolve(userAgent);
        }});
    }

    //-------------------------------------
    // getWebViewPackageName()
    //-------------------------------------
    @ReactMethod
    @SuppressWarnings("unused")
    public void getWebViewPackageName(final Promise promise) {
        handler.post(new Runnable() { public void run() {
            // The same cached lookup as getUserAgent, so a WebView is created at most once for
            // either call.
            String packageName = SMXWebView.GetWebViewPackageName();
            promise.resolve(packageName);
        }});
    }

    //-------------------------------------
    // getName()
    //-------------------------------------
    @NonNull
    @Override
    public String getName() {return "SMXWebView";}
}
