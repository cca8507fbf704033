/*
 * Tests the page-facing side of MainActivity through Harness on a freshly started activity.
 * Requests go to the WebViewClient's shouldInterceptRequest the way the WebView would send them:
 * bundled assets, the subtitle proxy and provider covers. The JsBridge tests cover the catalog
 * store and the parental PIN. Provider content, such as the subtitle text and the cover image,
 * comes from the stub server that Harness.launch waits for.
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends Harness {
    /**
     * The app's own origin, whose paths the WebViewClient answers from bundled files and proxies.
     */
    private static final String APP = "https://app.xuperfreedom.local";

    /**
     * Binds Harness.fetch to this test's activity.
     */
    private WebResourceResponse fetch(String url, Map<String, String> headers) {
        return Harness.fetch(activity, url, headers);
    }

    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    private static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void assetsAreServedWithTheirTypesAndNothingOutsideThem() throws Exception {
        assertEquals("application/javascript", fetch(APP + "/app.js", Map.of()).getMimeType());
        assertEquals("text/css", fetch(APP + "/app.css", Map.of()).getMimeType());
        WebResourceResponse intro = fetch(APP + "/assets/freedom/intro.mp4", Map.of());
        assertEquals("video/mp4", intro.getMimeType());
        assertTrue(intro.getData().readAllBytes().length > 0);
        // A path that climbs out of the assets with .. answers an empty body, not the file it
        // points to.
        assertEquals("", text(fetch(APP + "/assets/../../backend/service.js", Map.of())));
        // An asset name that does not exist answers status 404.
        assertEquals(404, fetch(APP + "/missing.js", Map.of()).getStatusCode());

        // A main-frame navigation with a gesture to a foreign host. shouldOverrideUrlLoading
        // returning true means the WebView does not load it.
        WebResourceRequest away = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://elsewhere.example/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        assertTrue(shadowOf(activity.web).getWebViewClient().shouldOverrideUrlLoading(activity.web, away));
    }

    @Test
    public void theSubtitleProxyAnswersTheProvidersSubtitle() throws Exception {
        // Uri.encode turns the provider URL into one query value, so its own : and / do not break
        // the proxy's parameter.
        WebResourceResponse subtitle = fetch(APP + "/subtitle?url="
                + Uri.encode("https://provider.example/subtitles/m1.vtt"), Map.of());
        assertEquals(200, subtitle.getStatusCode());
        assertTrue(text(subtitle).contains("La luz del faro se apagó anoche."));
        // The provider's missing subtitle comes back through the proxy as 404.
        assertEquals(404, fetch(APP + "/subtitle?url=" + Uri.encode("https://provider.example/subtitles/none.vtt"),
                Map.of()).getStatusCode());
    }

    @Test
    public void coversComeFromTheDiskCache() throws Exception {
        // The image Accept header marks the request as an image, which routes it to the artwork
        // cache.
        Map<String, String> image = Map.of("Accept", "image/avif,image/webp,*/*");
        WebResourceResponse cover = fetch("https://provider.example/covers/m1.png", image);
        assertEquals(200, cover.getStatusCode());
        assertEquals("image/png", cover.getMimeType());
        byte[] bytes = cover.getData().readAllBytes();
        // Bytes 1 to 3 of a PNG file spell PNG, which shows the image data arrived intact.
        assertEquals("PNG", new String(bytes, 1, 3, StandardCharsets.US_ASCII));
        // The first fetch is a miss, so the disk cache still shows no hits.
        assertEquals(0, activity.artwork.disk.hitCount());
        assertEquals(bytes.length, fetch("https://provider.example/covers/m1.png", image).getData().readAllBytes().length);
        // The second identical fetch comes from the disk cache: the same length and one hit.
        assertEquals(1, activity.artwork.disk.hitCount());

        assertEquals(404, fetch("https://provider.example/covers/none.png", image).getStatusCode());
        // A JSON request to the provider answers null, so the WebViewClient does not intercept it
        // and the WebView loads it itself.
        assertNull(fetch("https://provider.example/api/home?root=movies", Map.of("Accept", "application/json")));
    }

    @Test
    public void catalogEntriesRoundTripWithinTheirLimits() throws Exception {
        String rows = new JSONObject().put("rows", 2).toString();
        assertTrue(bridge.catalogWrite("home:movies", rows));
        assertEquals(rows, bridge.catalogRead("home:movies"));
        // A key that was never written reads as an empty string, not null.
        assertEquals("", bridge.catalogRead("detail:none"));
        // A key starting with search: is refused, and the read below confirms nothing was stored.
        assertFalse(bridge.catalogWrite("search:x", rows));
        assertEquals("", bridge.catalogRead("search:x"));
        // One character over 4 MiB, that is 4194305, is refused.
        assertFalse(bridge.catalogWrite("home:big", "x".repeat(4 * 1024 * 1024 + 1)));

        // rows is 10 characters, so totalBytes becomes 134217717, leaving 11 below 128 MiB. A new
        // 12-character entry is refused, while rewriting home:movies with 11 characters is
        // accepted.
        activity.catalog.totalBytes = 128L * 1024L * 1024L - rows.length() - 1;
        assertFalse(bridge.catalogWrite("detail:m1", rows + "  "));
        assertTrue(bridge.catalogWrite("home:movies", rows + " "));
    }

    @Test
    public void theParentalPinIsCreatedVerifiedChangedLockedAndDisabled() throws Exception {
        // A PIN containing a letter is refused.
        assertFalse(new JSONObject(bridge.parentalCreate("12a4")).getBoolean("ok"));
        JSONObject created = new JSONObject(bridge.parentalCreate("1234"));
        // Creating the PIN configures it but leaves the page locked until the PIN is verified.
        assertTrue(created.getBoolean("ok") && created.getBoolean("configured") && !created.getBoolean("unlocked"));
        // A second create is refused while a PIN exists, and the error text says so.
        assertEquals("Ya existe un PIN.", new JSONObject(bridge.parentalCreate("5555")).getString("error"));

        assertEquals("PIN incorrecto.", new JSONObject(bridge.parentalVerify("0000")).getString("error"));
        assertTrue(new JSONObject(bridge.parentalVerify("1234")).getBoolean("unlocked"));
        // parentalLock takes back the unlock that the correct PIN gave.
        bridge.parentalLock();
        assertFalse(new JSONObject(bridge.parentalStatus()).getBoolean("unlocked"));

        // Changing with a wrong current PIN fails. A successful change also leaves the lock on.
        assertFalse(new JSONObject(bridge.parentalChange("9999", "4321")).getBoolean("ok"));
        JSONObject changed = new JSONObject(bridge.parentalChange("1234", "4321"));
        assertTrue(changed.getBoolean("ok") && !changed.getBoolean("unlocked"));
        assertTrue(new JSONObject(bridge.parentalVerify("4321")).getBoolean("ok"));

        // The old PIN no longer works after the change, so only 4321 disables it.
        assertFalse(new JSONObject(bridge.parentalDisable("1234")).getBoolean("ok"));
        JSONObject disabled = new JSONObject(bridge.parentalDisable("4321"));
        assertTrue(disabled.getBoolean("ok") && !disabled.getBoolean("configured"));
    }

    @Test
    public void fiveWrongPinsLockVerificationForThirtySeconds() throws Exception {
        bridge.parentalCreate("1234");
        // Four wrong attempts come first, so the fifth is the one that starts the 30 second wait.
        for (int attempt = 0; attempt < 4; attempt++) bridge.parentalVerify("0000");
        JSONObject fifth = new JSONObject(bridge.parentalVerify("0000"));
        assertEquals(30, fifth.getInt("waitSeconds"));
        // During the wait even the correct PIN is refused and does not unlock. The fake clock is
        // not advanced in between, so the wait is still running.
        JSONObject refused = new JSONObject(bridge.parentalVerify("1234"));
        assertEquals("Demasiados intentos. Espera un momento.", refused.getString("error"));
        assertFalse(refused.getBoolean("unlocked"));
    }
}
