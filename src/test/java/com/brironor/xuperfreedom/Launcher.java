package com.brironor.xuperfreedom;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host: MainActivity under Robolectric. It does the WebView's part and no
 * more: asks AppWebViewClient for the start page, reports the page finished, and for -Dlaunch
 * seconds (60 by default) prints each script the activity hands its page. Not a test; README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PrintingWebView.class)
public class Launcher {
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        String start = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse page = Harness.fetch(activity, start, Map.of());
        System.out.println("start page " + start + ": " + page.getStatusCode() + " " + page.getMimeType() + ", "
                + page.getData().readAllBytes().length + " bytes");
        Harness.idle(10);
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, start);
        long end = System.currentTimeMillis() + Long.getLong("launch", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            Harness.idle(10);
            Harness.sleep(10);
        }
        controller.pause().stop().destroy();
    }
}
