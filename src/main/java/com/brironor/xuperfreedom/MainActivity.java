/*
 * Hosts the app's WebView screen: builds the page, the player over it and every part behind the
 * page's bridge, hands the page what those parts report through javascript, and passes keys,
 * insets, subtitle style and the lifecycle on to the page and the player.
 */
package com.brironor.xuperfreedom;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.CaptioningManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new AppWebViewClient(this));
        web.setWebChromeClient(new SilentChromeClient());
        web.addJavascriptInterface(new JsBridge(this), "Android");
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        network = new Network();
        catalog = new CatalogCache(new File(getFilesDir(), "catalog"));
        artwork = new ArtworkCache(new File(getCacheDir(), "artwork"), network.client);
        parental = new ParentalControl(this);
        media = new NativePlayer(this, root, network, new PlayerEventBridge(this));
        portal = new PortalEngine(getApplicationContext(), network, new PlayerEventBridge(this));
        updater = new AppUpdater(this, network, new ActivityCallback(this, 0), new ActivityCallback(this, 1));
        root.setOnApplyWindowInsetsListener((view, insets) -> insetsChanged(this, view, insets));
        web.loadUrl("https://app.xuperfreedom.local/");
        immersive();
    }
    public boolean isTelevisionDevice() {
        UiModeManager modes = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4817) updater.resumePendingInstall();
    }
    public static void deliverEvent(MainActivity activity, JSONObject event) { activity.showUpdateState(event); }
    private void showUpdateState(JSONObject event) { javascript("window.XuperUpdates&&XuperUpdates.onState(" + event + ")"); }
    private void showSpeedResult(JSONObject event) { javascript("window.XuperUpdates&&XuperUpdates.onSpeed(" + event + ")"); }
    private void showPlayerEvent(JSONObject event) { javascript("AndroidReceiver.player(" + event + ")"); }
    @Override public void onResume() {
        super.onResume();
        web.onResume();
        media.foreground();
        immersive();
        decorateSubtitles(new JSONObject());
    }
    @Override public void onPause() {
        media.background();
        web.onPause();
        super.onPause();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }
    @Override public void onDestroy() {
        destroyed = true;
        portal.close();
        updater.closed = true;
        try { artwork.close(); } catch (IOException ignored) {}
        media.release();
        web.destroy();
        super.onDestroy();
    }
    public static void deliverResult(MainActivity activity, JSONObject result) { activity.showSpeedResult(result); }
    public static void sendReply(MainActivity activity, String id, String json) { activity.showServiceReply(id, json); }
    /**
     * A stream description in a reply reaches the page as the URL that media.register gives it.
     */
    private void showServiceReply(String id, String json) {
        try {
            JSONObject reply = new JSONObject(json);
            JSONObject stream = reply.optJSONObject("stream");
            if (stream != null) json = reply.put("stream", media.register(stream)).toString();
        } catch (JSONException ignored) {
        }
        javascript("AndroidReceiver.service(" + JSONObject.quote(id) + "," + json + ")");
    }
    public static void handleDeferredText(MainActivity activity, String script) { activity.runScript(script); }
    private void runScript(String script) {
        if (destroyed) return;
        if (ready) web.evaluateJavascript(script, null); else deferred.add(script);
    }
    public void javascript(String script) { runOnUiThread(new DeferredAction(this, script, 1)); }
    private WindowInsets reportInsets(View view, WindowInsets insets) {
        float density = getResources().getDisplayMetrics().density;
        javascript(String.format(Locale.ROOT, "AndroidReceiver.insets({top:%.1f,right:%.1f,bottom:%.1f,left:%.1f})",
                insets.getSystemWindowInsetTop() / density, insets.getSystemWindowInsetRight() / density,
                insets.getSystemWindowInsetBottom() / density, insets.getSystemWindowInsetLeft() / density));
        return view.onApplyWindowInsets(insets);
    }
    public static WindowInsets insetsChanged(MainActivity activity, View view, WindowInsets insets) { return activity.reportInsets(view, insets); }
    public void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    public void handleBack() { javascript("AndroidReceiver.back()"); }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * The remote's keys go to the page; while the page edits text, its fields keep every key.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        String name = textEditing ? null : keyName(event.getKeyCode());
        if (name == null) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) javascript("AndroidReceiver.key(" + JSONObject.quote(name) + ")");
        return true;
    }
    public static void onPlayerEvent(MainActivity activity, JSONObject event) { activity.showPlayerEvent(event); }
    public static String keyName(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "MediaPlayPause";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "MediaPlay";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "MediaPause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "MediaStop";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "MediaFastForward";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "MediaRewind";
            case KeyEvent.KEYCODE_CHANNEL_UP: case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_CHANNEL_DOWN: case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_MENU: return "ContextMenu";
            default: return null;
        }
    }
    /**
     * Adds the device's caption style to the page's subtitle settings and hands them to the page.
     */
    public void decorateSubtitles(JSONObject settings) {
        CaptioningManager captions = (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        CaptioningManager.CaptionStyle style = captions.getUserStyle();
        try {
            settings.put("enabled", captions.isEnabled()).put("fontScale", captions.getFontScale())
                    .put("color", cssColor(style.foregroundColor)).put("background", cssColor(style.backgroundColor));
        } catch (JSONException ignored) {
        }
        javascript("AndroidReceiver.subtitles(" + settings + ")");
    }
    static String cssColor(int color) {
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.2f)", Color.red(color), Color.green(color), Color.blue(color),
                Color.alpha(color) / 255f);
    }
    /**
     * Builds the 200 WebResourceResponse for a MIME type and a payload stream.
     */
    public WebResourceResponse response(String mime, InputStream payload) {
        return new WebResourceResponse(mime, null, 200, "OK", new HashMap<>(), payload);
    }
    /**
     * Fixed origin string.
     */
    static final String ORIGIN = "https://app.example";
    PortalEngine portal;
    NativePlayer media;
    CatalogCache catalog;
    ArtworkCache artwork;
    Network network;
    ParentalControl parental;
    AppUpdater updater;
    WebView web;
    FrameLayout root;
    /**
     * Screen state flags: ready once the page finished loading, destroyed once the activity is.
     */
    boolean ready;boolean destroyed;
    /**
     * Volatile, so a write made on one thread is seen by reads on other threads without locking.
     */
    volatile boolean textEditing;
    /**
     * The list is created once and never reassigned; any access from several threads needs its own
     * locking, because ArrayList is not synchronized.
     */
    final ArrayList<String> deferred=new ArrayList<>();
}
