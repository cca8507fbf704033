/*
 * Exercises the portal that answers the page's requests. Each `service` call sends a named request
 * with a JSON body through the bridge, then waits for the `AndroidReceiver.service` script that
 * carries the same request id back to the page, and checks the JSON it carries. Other checks
 * evaluate script inside the portal's Rhino scope on its own worker thread: native helpers, timers
 * and the asynchronous HTTP callback. `Harness.control` switches how the stubbed provider host
 * behaves, and the `@After` hook puts it back to its defaults so a "down" setting cannot leak into
 * the next test.
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalTest extends Harness {
    /**
     * JUnit 4 makes a new instance for each test, so request ids restart at "r1" in every test.
     */
    private int requests;

    @After
    public void reset() throws Exception {
        // Restores the default provider stub after each test, including after the one that makes
        // the provider unreachable.
        Harness.control("provider.example", "{}");
    }

    /** Sends a page request and answers the reply the page receives. */
    private JSONObject service(String request, String body) throws Exception {
        // Pre-increment makes the first id "r1". The id is part of the prefix matched below, so
        // each reply is paired with its own request.
        String id = "r" + ++requests;
        bridge.service(id, request, body);
        // Waits for the script whose text starts with `AndroidReceiver.service("r1",` (for the
        // first request) and parses its JSON argument.
        return Harness.payload(Harness.next(activity, "AndroidReceiver.service(\"" + id + "\","));
    }

    /** Runs script in the portal's scope on its script thread. */
    private String script(String source) throws Exception {
        // Rhino contexts are bound to a thread, so evaluation runs on the portal's worker. `get()`
        // blocks until the value is ready.
        return activity.portal.worker.submit(() -> {
            Context context = activity.portal.enter();
            try {
                // `Context.toString` gives the JavaScript string form, so undefined comes back as
                // "undefined" and null as "null". `awaitScript` and the log check rely on this.
                return Context.toString(context.evaluateString(activity.portal.scope, source, "test", 1, null));
            } finally {
                // The context was entered on the worker thread and must be exited on that same
                // thread, even when evaluation throws.
                Context.exit();
            }
        }).get();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds plus evaluation time. This lets
     * timer and HTTP callbacks finish before the test reads their result.
     */
    private String awaitScript(String source) throws Exception {
        for (int step = 0; step < 1000; step++) {
            String value = script(source);
            if (!value.equals("undefined")) return value;
            Thread.sleep(10);
        }
        // Fails the test and names the expression that never produced a value.
        throw new AssertionError(source + " stayed undefined");
    }

    @Test
    public void homeAnswersTheRowsOfARoot() throws Exception {
        JSONObject home = service("home", "{\"root\":\"movies\"}");
        assertTrue(home.getBoolean("returnValue"));
        // The default stub gives the movies root exactly two rows.
        assertEquals(2, home.getJSONArray("rows").length());
        JSONObject first = home.getJSONArray("rows").getJSONObject(0).getJSONArray("items").getJSONObject(0);
        assertEquals("El faro del norte", first.getString("title"));
        assertEquals("https://provider.example/covers/m1.png", first.getString("cover"));
    }

    @Test
    public void theAdultRootNeedsAnUnlockedPin() throws Exception {
        // With no PIN created, the adult root is refused with the PIN prompt.
        JSONObject refused = service("home", "{\"root\":\"adult\"}");
        assertFalse(refused.getBoolean("returnValue"));
        assertEquals("Introduce el PIN para acceder.", refused.getString("errorText"));
        // Creating a PIN alone does not unlock the root. Only verifying the same PIN does.
        bridge.parentalCreate("2468");
        assertFalse(service("home", "{\"root\":\"adult\"}").getBoolean("returnValue"));
        bridge.parentalVerify("2468");
        JSONObject adult = service("home", "{\"root\":\"adult\"}");
        assertEquals("Solo adultos", adult.getJSONArray("rows").getJSONObject(0).getString("title"));
    }

    @Test
    public void detailAnswersAnItem() throws Exception {
        JSONObject item = service("detail", "{\"id\":\"m1\"}").getJSONObject("item");
        assertEquals(2025, item.getInt("year"));
        assertEquals("https://provider.example/subtitles/m1.vtt", item.getString("subtitles"));
    }

    @Test
    public void liveCategoriesAreListed() throws Exception {
        JSONObject live = service("liveCategories", "{}");
        assertEquals("Noticias", live.getJSONArray("categories").getJSONObject(0).getString("title"));
        assertEquals(2, live.getJSONArray("categories").length());
    }

    @Test
    public void liveChannelsOfACategoryAreListed() throws Exception {
        JSONObject channels = service("liveChannels", "{\"category\":\"news\"}");
        assertEquals(2, channels.getJSONArray("channels").length());
        assertEquals("Canal 24", channels.getJSONArray("channels").getJSONObject(0).getString("title"));
    }

    @Test
    public void aStreamReachesThePageAsAPlayerUrl() throws Exception {
        String url = service("stream", "{\"id\":\"m2\"}").getString("stream");
        // The page gets a local player URL with a hex-and-dash segment, never the provider
        // address.
        assertTrue(url, url.matches("https://app\\.player\\.example/media/[0-9a-f-]+/stream\\.m3u8"));
        // The real target URL, the HLS flag and the request headers are kept in `media.streams`,
        // keyed by the URL the page received.
        JSONObject stream = activity.media.streams.get(url);
        assertEquals("https://provider.example/media/master.m3u8", stream.getString("url"));
        assertTrue(stream.getBoolean("isHls"));
        assertEquals(32, stream.getJSONObject("headers").getString("X-Stream-Token").length());
    }

    @Test
    public void diagnoseReportsTheProvider() throws Exception {
        JSONObject provider = service("diagnose", "{}").getJSONObject("provider");
        assertTrue(provider.getBoolean("reachable"));
        assertEquals("https://provider.example", provider.getString("target"));
    }

    @Test
    public void unknownRequestsAndAnUnreachableProviderAreRefused() throws Exception {
        // "search" is not a handled request name, and the error text echoes that name.
        JSONObject unknown = service("search", "{}");
        assertFalse(unknown.getBoolean("returnValue"));
        assertEquals("Solicitud desconocida: search", unknown.getString("errorText"));

        // Makes the provider unreachable, so requests fail with the contact-failure message.
        Harness.control("provider.example", "{\"down\":true}");
        JSONObject down = service("detail", "{\"id\":\"m1\"}");
        assertFalse(down.getBoolean("returnValue"));
        assertTrue(down.getString("errorText"), down.getString("errorText").startsWith("No se pudo contactar con el proveedor"));
        // With the provider reachable again, an id it does not know is still refused.
        Harness.control("provider.example", "{}");
        assertFalse(service("detail", "{\"id\":\"none\"}").getBoolean("returnValue"));
    }

    @Test
    public void theNativeHelpersWorkFromScript() throws Exception {
        assertEquals("686f6c61", script("Native.transcode('hola', 'utf8', 'hex')"));
        // Feeds the hex from the line above into the `Buffer` shim, checking that it agrees with
        // `Native.transcode`.
        assertEquals("aG9sYQ==", script("Buffer.from('686f6c61', 'hex').toString('base64')"));
        // `random(8)` gives 8 bytes, written as 16 lowercase hex characters.
        assertTrue(script("Native.random(8)").matches("[0-9a-f]{16}"));
        String key = "0123456789abcdeffedcba987654321089abcdef01234567";
        String sealed = script("Native.crypt('encrypt', '" + key + "', '68656c6c6f')");
        // Encrypting five bytes yields 16 hex characters, and decrypting with the same key returns
        // the input hex.
        assertEquals(16, sealed.length());
        assertEquals("68656c6c6f", script("Native.crypt('decrypt', '" + key + "', '" + sealed + "')"));
        // Input and digest are both hex strings.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                script("Native.hash('SHA-256', '616263')"));
        // `url` answers a JSON string in which the port is a string and the path keeps its query.
        JSONObject url = new JSONObject(script("Native.url('https://provider.example:8443/api/home?root=x')"));
        assertEquals("8443", url.getString("port"));
        assertEquals("/api/home?root=x", url.getString("path"));
        // Resolution is relative to the base: from `/api/home`, `../covers/a.png` climbs out of
        // `api` and gives `/covers/a.png`.
        assertEquals("https://provider.example/covers/a.png",
                script("Native.resolveUrl('https://provider.example/api/home', '../covers/a.png')"));
        // `log` returns Java null, not undefined, so it stringifies to "null".
        assertEquals("null", script("Native.log('x')"));

        // The first timer is cleared before it can fire and the second is kept. `fired` is global
        // in the shared scope, so later evaluations can read it.
        script("var fired = []; var gone = setTimeout(function () { fired.push('gone'); }, 0);"
                + "clearTimeout(gone); setTimeout(function () { fired.push('kept'); }, 0);");
        // A result of "kept" alone shows that the cleared timer never ran.
        assertEquals("kept", awaitScript("fired.length ? fired.join() : undefined"));

        // The callback follows the error-first convention. `reply` becomes an implicit global,
        // read by the polling below.
        script("Native.http(JSON.stringify({url: 'https://provider.example/api/live/categories'}),"
                + " function (error, response) { reply = error || JSON.parse(response).status; });");
        // The status is compared as "200" because every script result comes back as a string.
        assertEquals("200", awaitScript("typeof reply == 'undefined' ? undefined : reply"));
    }
}
