/*
 * Tests the native-object command protocol through both ways in: from the page by
 * smx.nativeObjectCommand, whose reply comes back as a script that dispatches a MessageEvent named
 * after responseEventName, and from JS by the SMXNativeObject module's postCommand callback. Each
 * test gets a new Host and web view in createView. The tests cover creating, finding and shutting
 * down objects, the error replies, and releasing the page's objects when it navigates or the view
 * is dropped.
 */
package com.talsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talsazo.webview.SMXNativeObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeObjectTest {
    /**
     * The start of the reply script when responseEventName is "r"; fromPage cuts this and the
     * closing " }));" off to leave the reply's JSON.
     */
    private static final String REPLY_PREFIX = "window.dispatchEvent(new MessageEvent(\"r\", { data: ";
    private Host host;
    private SMXWebView view;

    @Before
    public void createView() {
        host = new Host(event -> { });
        view = host.createView("SMXWebView");
    }

    /**
     * putOpt leaves objectId out when it is null, which makes the command static: vibrate without
     * an id answers "Unhandled static native object command".
     */
    private static String command(String type, String command, Object objectId) throws Exception {
        return new JSONObject().put("type", type).put("command", command).putOpt("objectId", objectId)
                .put("responseEventName", "r").put("messageEventName", "m").toString();
    }

    /** Sends the command from the page; returns the reply that the page receives. */
    private JSONObject fromPage(String command) throws Exception {
        Host.page(view).nativeObjectCommand(command);
        // The reply script is only evaluated after the main looper runs.
        host.idle();
        String script = shadowOf(view.webView).getLastEvaluatedJavascript();
        // The script is the failure message, so a reply in another shape shows in full.
        assertTrue(script, script.startsWith(REPLY_PREFIX) && script.endsWith(" }));"));
        return new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - " }));".length()));
    }

    /** Sends the command through the module, as React Native JS does; returns the callback's reply. */
    private JSONObject fromJs(String command) throws Exception {
        List<Object> replies = new ArrayList<>();
        SMXNativeObject module = host.module("SMXNativeObject");
        // No idle here: the reply must already be in the list when postCommand returns, exactly
        // once.
        module.postCommand(command, args -> replies.add(args[0]), args -> { });
        assertEquals(1, replies.size());
        return new JSONObject((String) replies.get(0));
    }

    @Test
    public void vibrationSupportedAnswersTrueFromThePageAndFromJs() throws Exception {
        String vibrationSupported = command("misc", "vibrationSupported", null);
        assertEquals("{\"result\":true}", fromPage(vibrationSupported).toString());
        assertEquals("{\"result\":true}", fromJs(vibrationSupported).toString());
    }

    @Test
    public void aCreatedObjectIsFoundUntilItIsShutDown() throws Exception {
        // objectId "new" creates an object; the reply carries its numeric id.
        long id = fromPage(command("misc", "create", "new")).getLong("objectId");
        // An error that names the command, not the id, shows the id is still found.
        assertEquals("Unhandled native object command", fromPage(command("misc", "ping", id)).getString("error"));
        // A successful shutdown replies with an empty object.
        assertEquals("{}", fromPage(command("misc", "shutdown", id)).toString());
        assertEquals("Invalid object ID: " + id, fromPage(command("misc", "ping", id)).getString("error"));
    }

    @Test
    public void mistakesAnswerWithAnError() throws Exception {
        assertEquals("Unknown object type camera", fromJs(command("camera", "create", "new")).getString("error"));
        assertEquals("Invalid object ID: 999999", fromJs(command("misc", "shutdown", 999999)).getString("error"));
        assertEquals("Unhandled static native object command", fromJs(command("misc", "vibrate", null)).getString("error"));
    }

    @Test
    public void loadingANewUrlReleasesOnlyThePagesObjects() throws Exception {
        // Navigating to a different URL is what drops the page's objects; the JS object below is
        // expected to survive it.
        host.command(view, "loadUrl", "http://localhost/assets/index.html", false);
        long pageObject = fromPage(command("misc", "create", "new")).getLong("objectId");
        long jsObject = fromJs(command("misc", "create", "new")).getLong("objectId");
        host.command(view, "loadUrl", "http://localhost/assets/other.html", false);
        assertEquals("Invalid object ID: " + pageObject, fromPage(command("misc", "ping", pageObject)).getString("error"));
        assertEquals("{}", fromJs(command("misc", "shutdown", jsObject)).toString());
    }

    @Test
    public void droppingTheViewReleasesThePagesObjectsAndDestroysItsWebView() throws Exception {
        long pageObject = fromPage(command("misc", "create", "new")).getLong("objectId");
        host.drop(view);
        assertTrue(shadowOf(view.webView).wasDestroyCalled());
        // Even through the module, the page's object is gone once the view is dropped.
        assertEquals("Invalid object ID: " + pageObject, fromJs(command("misc", "shutdown", pageObject)).getString("error"));
    }
}
