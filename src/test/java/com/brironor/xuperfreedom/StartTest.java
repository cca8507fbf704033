/*
 * Checks how the activity hosts its WebView. It covers loading the page from local assets, holding
 * scripts until the page has finished loading, and forwarding remote keys and back presses to the
 * page. It also covers the bridge calls for keyboard, exit, orientation, storage and support mail,
 * how pause, resume and destroy reach the player and the page, and restarting after a renderer
 * crash. Effects that bridge calls produce are checked only after `Harness.idle`.
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
    @Test
    public void startLoadsThePageFromAssetsAndRunsQueuedScriptsOnceItFinished() throws Exception {
        // The shadow exposes the last loaded URL and the last evaluated script.
        ShadowWebView web = shadowOf(activity.web);
        assertEquals("https://app.xuperfreedom.local/", web.getLastLoadedUrl());
        // Fetching the start URL with no request headers gives the asset page as HTML that
        // references the app script.
        WebResourceResponse page = Harness.fetch(activity, web.getLastLoadedUrl(), Map.of());
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));

        // Before the page finishes loading, `javascript()` queues the script in `deferred` instead
        // of running it.
        activity.javascript("queued()");
        Harness.idle(10);
        assertTrue(activity.deferred.contains("queued()"));
        // Finishing the page marks the activity ready and flushes the queue.
        web.getWebViewClient().onPageFinished(activity.web, web.getLastLoadedUrl());
        assertTrue(activity.ready);
        assertTrue(activity.deferred.isEmpty());
        // Once ready, scripts go straight to the WebView.
        activity.javascript("later()");
        Harness.idle(10);
        assertEquals("later()", web.getLastEvaluatedJavascript());
    }

    @Test
    public void remoteKeysAndBackGoToThePageAndTextFieldsKeepKeysWhileEditing() {
        // Returning true means the key was consumed. D-pad up reaches the page under the name
        // "ArrowUp".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("AndroidReceiver.key(\"ArrowUp\")", Harness.next(activity, "AndroidReceiver.key("));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("AndroidReceiver.key(\"MediaPlayPause\")", Harness.next(activity, "AndroidReceiver.key("));
        // Back goes to the page rather than finishing the activity, which the final assertion
        // confirms.
        activity.onBackPressed();
        Harness.next(activity, "AndroidReceiver.back()");

        // While a text field is being edited, keys are not forwarded, so the field receives them.
        bridge.editing(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        Harness.idle(10);
        assertFalse(activity.deferred.stream().anyMatch(script -> script.startsWith("AndroidReceiver.key(")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyboardShowsTheSoftInputForThePage() {
        bridge.keyboard();
        Harness.idle(10);
        assertTrue(activity.textEditing);
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void exitFinishes() {
        bridge.exit();
        Harness.idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landscapeIsAskedOnAPhoneAndLeftAloneOnATelevision() {
        // Robolectric reports no leanback feature by default, so the device counts as a phone.
        assertFalse(bridge.isTelevision());
        bridge.fullscreenOrientation(true);
        Harness.idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge.fullscreenOrientation(false);
        Harness.idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // With leanback present, a fullscreen request leaves the orientation unspecified.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(bridge.isTelevision());
        bridge.fullscreenOrientation(true);
        Harness.idle(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void artworkStorageIsReadyWithRoomOnTheFilesVolume() {
        // Ready only when usable space is strictly above 256 MiB, that is 268,435,456 bytes.
        assertEquals(activity.getFilesDir().getUsableSpace() > 256L * 1024L * 1024L, bridge.artworkStorageReady());
    }

    @Test
    public void supportEmailOpensMailAndTellsThePageWhenThereIsNoMailApp() {
        bridge.supportEmail();
        Harness.idle(10);
        // The first call starts a SENDTO intent with a mailto address.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@helpdesk.example", mail.getDataString());

        // Makes Robolectric fail `startActivity` when no activity resolves the intent. The page is
        // then told `onSupport(false)`.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.supportEmail();
        Harness.next(activity, "window.XuperUpdates&&XuperUpdates.onSupport(false)");
    }

    @Test
    public void pauseAndResumeReachThePlayerAndThePage() {
        // `controller` drives the activity lifecycle. Pausing moves the player to the background
        // and pauses the WebView.
        controller.pause();
        assertTrue(activity.media.background);
        assertTrue(shadowOf(activity.web).wasOnPauseCalled());
        controller.resume();
        assertFalse(activity.media.background);
        assertTrue(shadowOf(activity.web).wasOnResumeCalled());
    }

    @Test
    public void destroyClosesEveryPart() {
        // Runs the full teardown in lifecycle order. Every owned resource ends up closed or
        // released.
        controller.pause().stop().destroy();
        assertTrue(activity.destroyed);
        assertTrue(activity.portal.closed);
        assertTrue(activity.updater.closed);
        assertTrue(activity.artwork.disk.isClosed());
        assertTrue(activity.media.player.isReleased());
        // After destroy, scripts are dropped rather than queued.
        activity.javascript("ignored()");
        Harness.idle(10);
        assertFalse(activity.deferred.contains("ignored()"));
    }

    @Test
    public void aRendererCrashRestartsTheActivity() {
        // A detail that reports a crash. Returning true tells the WebView the app handled the
        // renderer's death.
        boolean handled = shadowOf(activity.web).getWebViewClient().onRenderProcessGone(activity.web,
                new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
        assertTrue(handled);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // The restart reuses the activity's own intent.
        assertEquals(activity.getIntent(), restart);
    }
}
