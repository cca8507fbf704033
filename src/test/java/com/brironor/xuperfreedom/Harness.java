package com.brironor.xuperfreedom;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher does and reads what the activity hands its page. Each test case
 * that extends it runs on a freshly started MainActivity.
 */
abstract class Harness {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    JsBridge bridge;

    @Before
    public void startApp() {
        controller = launch();
        activity = controller.get();
        bridge = (JsBridge) shadowOf(activity.web).getJavascriptInterface("Android");
    }

    @After
    public void stopApp() {
        if (!activity.destroyed) controller.pause().stop().destroy();
    }

    static ActivityController<MainActivity> launch() {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline) throw new AssertionError("The stub server is not running");
                sleep(200);
            }
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper through the given span of the fake clock. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits (the fake clock moving 10 ms a step) for the first script queued for the page that
     * starts with prefix and contains part, and takes it off the queue.
     */
    static String next(MainActivity activity, String prefix, String part) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            idle(10);
            for (Iterator<String> scripts = activity.deferred.iterator(); scripts.hasNext();) {
                String script = scripts.next();
                if (script.startsWith(prefix) && script.contains(part)) {
                    scripts.remove();
                    return script;
                }
            }
            sleep(5);
        }
        throw new AssertionError("No " + prefix + " with " + part + " in " + activity.deferred);
    }

    static String next(MainActivity activity, String prefix) {
        return next(activity, prefix, "");
    }

    /** The object a receiver script passes. */
    static JSONObject payload(String script) throws JSONException {
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    /** Asks the activity's WebViewClient for a URL, as the WebView does for each request. */
    static WebResourceResponse fetch(MainActivity activity, String url, Map<String, String> headers) {
        return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    /** Changes a stub host's settings ({} resets them). */
    static void control(String host, String settings) throws IOException {
        Request request = new Request.Builder().url("https://" + host + "/control")
                .post(RequestBody.create(settings, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.code() != 204) throw new IOException("control " + host + ": " + response.code());
        }
    }
}
