/*
 * Drives one SMXWebView, and at the end an RNCamera view, through a Host, taking each job from a
 * system property and printing what the web view loaded or evaluated, each event JS receives and
 * each script the page receives. Jobs run in a fixed order: url, eval, message, request, link and
 * command, then the view is dropped, the web view module's two promises are resolved, and last the
 * qr scan runs on a new camera view. After most steps, host.idle lets queued main-looper work and
 * event delivery finish before anything is printed. printPageMessage keeps lastPageScript between
 * calls, so each script is printed once.
 */
package com.talsazo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.facebook.react.bridge.PromiseImpl;
import com.talsazo.webview.SMXNativeObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The start: an app's host over the stand-ins, running the jobs on the -D inputs (url, eval,
 * message, request, link, command, qr) and printing every event that reaches JS and every
 * message that reaches the page. Run it as the README says; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The script that printPageMessage saw last, compared by identity; it stays null until the web
     * view evaluates something.
     */
    private String lastPageScript;

    @Test
    public void start() throws Exception {
        // The consumer prints each event as it reaches JS, so events show up between the lines
        // each step prints.
        Host host = new Host(event -> System.out.println("JS event: " + event));
        // getWebViewPackageName resolves with this package name near the end.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        SMXWebView view = host.createView("SMXWebView");
        // The client that the view gave its web view, fetched once and used to play the renderer's
        // callbacks for url, request and link.
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        // Prints the viewadded dispatch that the view sent when it was attached at creation.
        printPageMessage(view);
        String url = System.getProperty("url");
        if (url != null) {
            host.command(view, "loadUrl", url, false);
            System.out.println("Web view loads " + shadowOf(view.webView).getLastLoadedUrl());
            // Plays the renderer finishing the page; onPageReady reaches JS only after this and
            // the idle that follows.
            client.onPageFinished(view.webView, url);
            host.idle();
            // Same URL and false again: the view keeps the loaded page and reports onPageReady
            // with viewReused true, as SMXWebViewTest checks.
            host.command(view, "loadUrl", url, false);
        }
        String eval = System.getProperty("eval");
        if (eval != null) {
            host.command(view, "eval", eval);
            System.out.println("Web view runs: " + shadowOf(view.webView).getLastEvaluatedJavascript());
        }
        String message = System.getProperty("message");
        if (message != null) {
            // The object registered as the page's smx interface, so these calls arrive as the
            // page's script would make them.
            SMXWebView smx = Host.page(view);
            smx.postMessage(message);
            // Promise id 1 with the message as its result reaches JS as onExecFunctionComplete.
            smx.execFunctionComplete(1, message);
            // A LOG line reaches JS as onLog with isError false; its file is the url property,
            // which is null when url was not given.
            shadowOf(view.webView).getWebChromeClient().onConsoleMessage(
                    new ConsoleMessage(message, url, 1, ConsoleMessage.MessageLevel.LOG));
            host.idle();
        }
        String request = System.getProperty("request");
        if (request != null) {
            WebResourceResponse response = client.shouldInterceptRequest(view.webView, Host.request(request));
            // A null response lets the web view fetch from the network; a served response may have
            // no data, which prints as null.
            System.out.println(response == null ? request + " goes to the network"
                    : request + " answers " + response.getMimeType() + ": "
                    + (response.getData() == null ? null : new String(response.getData().readAllBytes())));
        }
        String link = System.getProperty("link");
        if (link != null) {
            // An outside link starts an ACTION_VIEW activity whose data is the link, read back
            // here from the Activity.
            client.shouldOverrideUrlLoading(view.webView, Host.request(link));
            Intent started = shadowOf(host.activity).getNextStartedActivity();
            System.out.println("Started: " + started.getAction() + " " + started.getData());
        }
        String commands = System.getProperty("command");
        if (commands != null) {
            // One command, or a JSON array of commands sent in turn
            JSONArray list = commands.trim().startsWith("[") ? new JSONArray(commands) : new JSONArray().put(new JSONObject(commands));
            for (int i = 0; i < list.length(); i++) {
                // Turns each element back into JSON text, as the page and JS send it.
                String command = list.get(i).toString();
                System.out.println("Command: " + command);
                // Sent from the page first: the reply arrives as an evaluated script, which
                // printPageMessage then prints.
                Host.page(view).nativeObjectCommand(command);
                host.idle();
                printPageMessage(view);
                SMXNativeObject nativeObject = host.module("SMXNativeObject");
                // The same text is sent again through the module, so each command runs twice; a
                // create, for example, makes two objects. The first callback gets the reply, the
                // second gets messages.
                nativeObject.postCommand(command,
                        args -> System.out.println("postCommand response: " + args[0]),
                        args -> System.out.println("postCommand message: " + args[0]));
            }
        }
        // Dropping destroys the web view and releases the objects the page created; taking the
        // view out of its parent dispatches viewremoved, which the next line prints.
        host.drop(view);
        printPageMessage(view);
        System.out.println("View dropped, web view destroyed: " + shadowOf(view.webView).wasDestroyCalled());
        SMXWebViewModule webViewModule = host.module("SMXWebView");
        webViewModule.getUserAgent(new PromiseImpl(args -> System.out.println("User agent: " + args[0]), null));
        webViewModule.getWebViewPackageName(new PromiseImpl(args -> System.out.println("WebView package: " + args[0]), null));
        // Lets both promise resolutions print before the scan starts.
        host.idle();

        String qr = System.getProperty("qr");
        if (qr != null) {
            scan(host, new File(qr));
        }
    }

    private void printPageMessage(SMXWebView view) {
        String script = shadowOf(view.webView).getLastEvaluatedJavascript();
        // Each script the view sends is a new string, so the same text sent again still prints
        if (script != null && script != lastPageScript) {
            System.out.println("Page receives: " + script);
        }
        lastPageScript = script;
    }

    /** Plays a back camera whose preview frame holds the image's luminance. */
    private static void scan(Host host, File image) throws Exception {
        // Camera id 0 as a back camera; without any camera info the view's mount fails with no
        // camera available.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Permission is granted before the view is made; without it no camera opens and
        // onMountError is sent instead.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FrameLayout cameraView = host.createView("RNCamera");
        Host.giveSurface(cameraView);
        host.reactContext.onHostResume(host.activity);
        // Null when the camera could not open; the idle still lets the mount error reach JS and
        // print.
        Camera camera = Host.openCamera(cameraView);
        if (camera == null) {
            host.idle();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A gray image with one byte per pixel, row by row, which matches the layout of an NV21
        // frame's luminance plane; the file is drawn at the top left, so a larger picture is
        // cropped and a smaller one leaves black bytes.
        BufferedImage gray = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        gray.getGraphics().drawImage(ImageIO.read(image), 0, 0, null);
        byte[] luminance = ((DataBufferByte) gray.getRaster().getDataBuffer()).getData();
        System.out.println("Camera frame " + size.width + "x" + size.height + " from " + image);
        // Pads to the NV21 frame size, luminance plus half as many chroma bytes, all zero; for a
        // 640x480 preview that is 307200 bytes grown to 460800.
        shadowOf(camera).invokePreviewCallback(Arrays.copyOf(luminance, size.width * size.height * 3 / 2));
        host.idle();
        // Pausing the host releases the camera.
        host.reactContext.onHostPause();
    }
}
