package com.talsazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.talsazo.camera.CameraViewManager;
import com.talsazo.host.JsBridgeStandIn;
import com.talsazo.webview.SMXNativeObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The host's part, as a React Native app does it, over the stand-ins in stubs/: a React context
 * on the host Activity, the app's package list, the modules and view managers that the packages
 * create, and views made through their managers and shown in the Activity. It also plays the
 * device where the tests and the example need it: the page's requests and the camera's surface.
 */
public final class Host {
    public final Activity activity;
    public final JsBridgeStandIn bridge;
    public final ReactApplicationContext reactContext;
    public final ThemedReactContext themedContext;
    public final UIManagerModule uiManager;
    private final Map<View, ViewManager> managers = new HashMap<>();
    private int nextTag = 3; // odd: even tags count as Fabric views

    public Host(Consumer<JsBridgeStandIn.JsEvent> onEvent) {
        // Frames only when the clock moves, else React Native's frame callbacks never let the
        // main looper go idle; background tasks run at once, so each step ends complete.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new JsBridgeStandIn(onEvent);
        reactContext = new ReactApplicationContext(activity.getApplication());
        List<ReactPackage> packages = Arrays.asList(
                SMXWebViewManager.Package, SMXNativeObject.Package, CameraViewManager.Package);
        List<ViewManager> viewManagers = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            bridge.modules.addAll(reactPackage.createNativeModules(reactContext));
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
        // The context is bound to the bridge's catalyst instance before UIManagerModule is built
        // on it.
        reactContext.initializeWithInstance(bridge.catalystInstance);
        // A new app process each time: statics outlive a test in Robolectric's sandbox
        ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
        // Built again after the reset, so this host gets a choreographer of its own.
        ReactChoreographer.initialize();
        uiManager = new UIManagerModule(reactContext, viewManagers, -1);
        // Registered like the packages' modules, so getNativeModule can return it too.
        bridge.modules.add(uiManager);
        themedContext = new ThemedReactContext(reactContext, activity);
    }

    @SuppressWarnings("unchecked")
    public <M extends NativeModule> M module(String name) {
        // The cast is unchecked: a wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (M) bridge.catalystInstance.getNativeModule(name);
    }

    /** Creates a view through the manager registered under the name and shows it. */
    @SuppressWarnings("unchecked")
    public <V extends View> V createView(String managerName) {
        ViewManager manager = uiManager.getViewManagerRegistry_DO_NOT_USE().get(managerName);
        View view = manager.createView(nextTag, themedContext, null, null, null);
        // A step of 2 keeps every tag odd.
        nextTag += 2;
        // Kept so that command and drop reach the same manager. Adding the view to the Activity's
        // content attaches it, which the page hears as "viewadded".
        managers.put(view, manager);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        idle();
        return (V) view;
    }

    /** Takes the view out of the screen and drops it through its manager, as React Native unmounts it. */
    @SuppressWarnings("unchecked")
    public void drop(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
        // Only a view made by createView can be dropped, and only once: after that, remove finds
        // no manager.
        managers.remove(view).onDropViewInstance(view);
    }

    @SuppressWarnings("unchecked")
    public void command(View view, String command, Object... args) {
        // Only views made by createView have a manager here.
        managers.get(view).receiveCommand(view, command, JavaOnlyArray.of(args));
        idle();
    }

    /** Runs the main looper frame by frame for a few frames: an event takes two to reach JS. */
    public void idle() {
        // Four 16 ms steps, 64 ms of clock, twice the two frames an event needs.
        for (int frame = 0; frame < 4; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The data of the last event that reached JS from the view under the name, or null. */
    public ReadableMap lastEvent(View view, String name) {
        ReadableMap found = null;
        for (JsBridgeStandIn.JsEvent event : bridge.events) {
            // Events are kept in order, so the last match wins; target holds the view's id.
            if (event.name().equals(name) && event.target() == view.getId()) found = event.data();
        }
        return found;
    }

    /** The web view's {@code smx} object, as the page's script sees it. */
    static SMXWebView page(SMXWebView view) {
        // The view registers its interface under the name "smx".
        return (SMXWebView) shadowOf(view.webView).getJavascriptInterface("smx");
    }

    /** A GET request of the page's main frame. */
    public static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture, as when the user taps a link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Gives the camera view's TextureView its surface, as the display does once it is drawn. */
    public static void giveSurface(ViewGroup cameraView) {
        // The view's first child is its TextureView.
        TextureView preview = (TextureView) cameraView.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // The listener is called by hand; in these tests the camera opens only once the surface is
        // given and the host resumed.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
    }

    /** The device camera that the view has open, or null. */
    public static Camera openCamera(ViewGroup cameraView) {
        // Reads the private field mCamera of the view's own mCamera object; a renamed field fails
        // only when this runs.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(cameraView, "mCamera"), "mCamera");
    }
}
