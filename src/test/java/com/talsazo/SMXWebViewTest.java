/*
 * Tests SMXWebView as JS and the renderer see it: the loadUrl and eval commands, page-ready
 * events, messages and console lines forwarded as events, the viewadded and viewremoved scripts,
 * request interception, outside links and the module's two promises. The tests call the
 * WebViewClient and WebChromeClient that the view installed directly to play the renderer. Events
 * are read back with Host.lastEvent, most of them after host.idle has let them reach JS; each test
 * gets a new Host and view from createView.
 */
package com.talsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.PromiseImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMXWebViewTest {
    /**
     * A local URL: the view is expected to serve localhost/assets from the app's assets.
     */
    private static final String PAGE = "http://localhost/assets/index.html";
    private Host host;
    private SMXWebView view;

    @Before
    public void createView() {
        host = new Host(event -> { });
        view = host.createView("SMXWebView");
    }

    /** The client that the view gave its web view, as the renderer calls it. */
    private WebViewClient client() {
        // Read again on each call, so it is always the client the web view holds at that moment.
        return shadowOf(view.webView).getWebViewClient();
    }

    @Test
    public void loadUrlSendsPageReadyOnceThePageFinishesAndReusesTheSameUrl() {
        host.command(view, "loadUrl", PAGE, false);
        assertEquals(PAGE, shadowOf(view.webView).getLastLoadedUrl());
        // No onPageReady before the renderer finishes the page.
        assertNull(host.lastEvent(view, "onPageReady"));
        client().onPageFinished(view.webView, PAGE);
        host.idle();
        assertEquals(PAGE, host.lastEvent(view, "onPageReady").getString("url"));
        assertFalse(host.lastEvent(view, "onPageReady").getBoolean("viewReused"));

        // Loaded straight on the web view, outside the view's command path.
        view.webView.loadUrl("about:blank");
        host.command(view, "loadUrl", PAGE, false);
        // With the same URL and false, the view loads nothing and reports reuse at once, without a
        // new onPageFinished.
        assertEquals("about:blank", shadowOf(view.webView).getLastLoadedUrl());
        assertTrue(host.lastEvent(view, "onPageReady").getBoolean("viewReused"));

        // true forces a reload, and the next onPageReady reports viewReused false.
        host.command(view, "loadUrl", PAGE, true);
        assertEquals(PAGE, shadowOf(view.webView).getLastLoadedUrl());
        client().onPageFinished(view.webView, PAGE);
        host.idle();
        assertFalse(host.lastEvent(view, "onPageReady").getBoolean("viewReused"));
    }

    @Test
    public void evalRunsTheScriptInThePage() {
        host.command(view, "eval", "document.title = 'x'");
        assertEquals("document.title = 'x'", shadowOf(view.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageMessagesAndConsoleLinesReachJs() {
        // Called as the page's script calls them; both results reach JS only after the idle.
        Host.page(view).postMessage("hi");
        Host.page(view).execFunctionComplete(7, "done");
        host.idle();
        assertEquals("hi", host.lastEvent(view, "onMessage").getString("data"));
        assertEquals(7, host.lastEvent(view, "onExecFunctionComplete").getInt("promiseId"));
        assertEquals("done", host.lastEvent(view, "onExecFunctionComplete").getString("result"));

        List<Boolean> isError = new ArrayList<>();
        // LOG reports isError false; WARNING and ERROR both report true.
        for (ConsoleMessage.MessageLevel level : new ConsoleMessage.MessageLevel[] {
                ConsoleMessage.MessageLevel.LOG, ConsoleMessage.MessageLevel.WARNING, ConsoleMessage.MessageLevel.ERROR}) {
            shadowOf(view.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("m", "app.js", 3, level));
            host.idle();
            isError.add(host.lastEvent(view, "onLog").getBoolean("isError"));
        }
        assertEquals(List.of(false, true, true), isError);
        // The file and line come from the console message's source and line number.
        assertEquals("app.js", host.lastEvent(view, "onLog").getString("file"));
        assertEquals(3, host.lastEvent(view, "onLog").getInt("line"));

        // Lines logged from the native side carry the file name "native".
        view.Log("from native");
        host.idle();
        assertEquals("from native", host.lastEvent(view, "onLog").getString("message"));
        assertEquals("native", host.lastEvent(view, "onLog").getString("file"));
    }

    @Test
    public void thePageHearsWhenTheViewIsAddedAndRemoved() {
        // Attaching the view at creation evaluated this dispatch, with null as its data.
        assertEquals("window.dispatchEvent(new MessageEvent(\"viewadded\", { data: null }));",
                shadowOf(view.webView).getLastEvaluatedJavascript());
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals("window.dispatchEvent(new MessageEvent(\"viewremoved\", { data: null }));",
                shadowOf(view.webView).getLastEvaluatedJavascript());
    }

    /**
     * Reads the whole response body as UTF-8.
     */
    private String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void localRequestsAreServedFromAssetsAndFilesAndOthersGoToTheNetwork() throws Exception {
        // Served from the app's assets, with the MIME type following the .js extension.
        WebResourceResponse script = client().shouldInterceptRequest(view.webView, Host.request("http://localhost/assets/app.js"));
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(body(script).contains("smx.postMessage"));

        File file = File.createTempFile("page", ".html");
        Files.writeString(file.toPath(), "<p>file</p>");
        // The file host serves any absolute path given after /file/, here a temp file with its
        // .html MIME type.
        WebResourceResponse served = client().shouldInterceptRequest(view.webView,
                Host.request("http://smx-mobile.local/file/" + file.getAbsolutePath()));
        assertEquals("text/html", served.getMimeType());
        assertEquals("<p>file</p>", body(served));

        // Any other host gets null, so the web view fetches it from the network itself.
        assertNull(client().shouldInterceptRequest(view.webView, Host.request("http://example.org/app.js")));
    }

    @Test
    public void aLinkOpensOutsideTheApp() {
        // true means the web view does not navigate; the link goes to an ACTION_VIEW activity
        // instead.
        assertTrue(client().shouldOverrideUrlLoading(view.webView, Host.request("https://example.org/a")));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/a"), intent.getData());

        // a scheme that no app handles: the navigation ends in the view, the app goes on
        shadowOf(host.activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity for an unresolvable intent fails, yet the
        // call still returns true.
        assertTrue(client().shouldOverrideUrlLoading(view.webView, Host.request("nosuchscheme:x")));
    }

    @Test
    public void webViewInfoPromisesResolve() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        List<Object> resolved = new ArrayList<>();
        SMXWebViewModule module = host.module("SMXWebView");
        // Results are added in call order: the user agent first, then the package name.
        module.getUserAgent(new PromiseImpl(args -> resolved.add(args[0]), null));
        module.getWebViewPackageName(new PromiseImpl(args -> resolved.add(args[0]), null));
        host.idle();
        assertEquals(2, resolved.size());
        assertTrue(((String) resolved.get(0)).startsWith("Mozilla/5.0"));
        assertEquals("com.android.webview", resolved.get(1));
    }
}
