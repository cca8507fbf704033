/*
 * Serves a page from the local host app.xuperfreedom.local. Requests to that host are answered
 * from bundled assets under web/, except /subtitle, which is fetched through the activity's
 * network helper. Other hosts get a cached image when the artwork cache claims the URL, and
 * otherwise go to the network. Scripts queued in the activity's deferred list run when a page
 * finishes, navigation off the https local origin is blocked, and a crashed renderer restarts the
 * activity.
 */
package com.brironor.xuperfreedom;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.ready = true;
        // Queued scripts run in list order from a copy, and the queue is emptied afterwards.
        for (String script : new ArrayList<>(activity.deferred)) {
            activity.web.evaluateJavascript(script, null);
        }
        activity.deferred.clear();
        activity.web.requestFocus();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String origin = request.getUrl().getScheme() + "://" + request.getUrl().getHost();
        return !"https://app.xuperfreedom.local".equals(origin);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true marks the crash as handled. The dead view is detached and destroyed, and
        // the activity relaunches with its own intent unless it is already being destroyed.
        if (!activity.destroyed) {
            activity.root.removeView(view);
            view.destroy();
            activity.finish();
            activity.startActivity(activity.getIntent());
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!"app.xuperfreedom.local".equals(uri.getHost())) {
            // Non-local hosts load normally unless the artwork cache matches; once matched, a
            // failed load answers 404 rather than falling back to the network.
            if (!ArtworkCache.matches(uri.toString(), request.getRequestHeaders())) return null;
            try {
                ArtworkCache.Image image = activity.artwork.load(uri.toString(), request.getRequestHeaders());
                HashMap<String, String> headers = new HashMap<>();
                // 2592000 seconds is 30 days.
                headers.put("Cache-Control", "private, max-age=2592000, immutable");
                return new WebResourceResponse(
                        image.mime, null, 200, "OK", headers, new ByteArrayInputStream(image.bytes));
            } catch (Exception exception) {
                return new WebResourceResponse(
                        "text/plain", "UTF-8", 404, "Not Found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        }
        try {
            String path = uri.getPath();
            if ("/subtitle".equals(path)) {
                String subtitleUrl = uri.getQueryParameter("url");
                // The query's url is fetched and only the body string of the result is returned,
                // encoded as UTF-8 text.
                JSONObject result = activity.network.request(new JSONObject().put("url", subtitleUrl));
                return activity.response("text/plain", new ByteArrayInputStream(
                        result.getString("body").getBytes(StandardCharsets.UTF_8)));
            }
            if (path == null || path.equals("/")) {
                path = "/index.html";
            }
            // Any path containing .. gets an empty text body instead of being opened.
            if (path.contains("..")) {
                return activity.response("text/plain", new ByteArrayInputStream(new byte[0]));
            }
            String asset = path.substring(1);
            String mime = URLConnection.guessContentTypeFromName(asset);
            // These three extensions get fixed types, overriding whatever guessContentTypeFromName
            // returned.
            if (asset.endsWith(".js")) {
                mime = "application/javascript";
            }
            if (asset.endsWith(".woff2")) {
                mime = "font/woff2";
            }
            if (asset.endsWith(".svg")) {
                mime = "image/svg+xml";
            }
            // A missing asset makes open throw, which lands in the 404 response below.
            InputStream stream = activity.getAssets().open("web/" + asset);
            return activity.response(mime == null ? "application/octet-stream" : mime, stream);
        } catch (Exception exception) {
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    404,
                    "Not Found",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(new byte[0])
            );
        }
    }
}
