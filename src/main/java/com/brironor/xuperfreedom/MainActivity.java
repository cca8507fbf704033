/*
 * Hosts the app's WebView screen. Every lifecycle callback, key handler and bridge method is
 * declared native and bound when the class loads, through DtcLoader.registerNativesForClass in the
 * static initializer. No Java method here reads or writes the fields, so their names and types
 * must stay in step with the native methods that use them.
 */
package com.brironor.xuperfreedom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.ArrayList;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    @Override public native void onCreate(Bundle saved);
    public native boolean isTelevisionDevice();
    @Override public native void onActivityResult(int requestCode, int resultCode, Intent data);
    public static native void a(MainActivity activity, JSONObject event);
    private native void _lambda$onCreate$0(JSONObject event);
    private native void _lambda$onCreate$1(JSONObject event);
    private native void _lambda$onCreate$2(JSONObject event);
    @Override public native void onResume();
    @Override public native void onPause();
    @Override public native void onWindowFocusChanged(boolean focused);
    @Override public native void onDestroy();
    public static native void d(MainActivity activity, JSONObject command);
    public static native void e(MainActivity activity, String status, String generation);
    private native void _lambda$onCreate$4(String status,String generation);
    public static native void b(MainActivity activity, String script);
    private native void _lambda$javascript$5(String script);
    public native void javascript(String script);
    private native WindowInsets _lambda$onCreate$3(View view, WindowInsets insets);
    public static native WindowInsets c(MainActivity activity, View view, WindowInsets insets);
    public native void immersive();
    public native void handleBack();
    @Override public native void onBackPressed();
    @Override public native boolean dispatchKeyEvent(KeyEvent event);
    public static native void f(MainActivity activity, JSONObject event);
    public static native String keyName(int key);
    public native void decorateSubtitles(JSONObject settings);
    /**
     * Builds, natively, the WebResourceResponse returned for a message and a payload stream.
     */
    public native WebResourceResponse response(String message, InputStream payload);
    /**
     * Fixed origin string available to the native methods.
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
     * Screen state flags, changed only by native code, since no Java body here assigns them.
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
    static { DtcLoader.registerNativesForClass(1,MainActivity.class); Hidden0.special_clinit_1_280(MainActivity.class); }
}
