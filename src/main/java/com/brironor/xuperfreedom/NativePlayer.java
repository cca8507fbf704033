/*
 * Plays video natively in a TextureView inside a clipped FrameLayout that floats over the web
 * page, and reports its state to the page as JSON events through the Events sink. Commands are
 * keyed by an element id and an integer play token. load makes that pair the owner, and play,
 * pause, seek, volume, rect and the track selectors act only while matches accepts it. Streams
 * stored by register under generated URLs let load resolve the real URL, headers, mime, duration
 * and audio preference. Delayed stop, hide and frame-deadline runnables are posted on the main
 * handler and dropped together by cancelPending.
 */
package com.brironor.xuperfreedom;

import a3.r_2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import i.h_2;
import i.q0_2;
import i.r1_2;
import i.u1_2;
import i.x1_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import l.s0_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import q.g1_2;
import q.j1_2;
import q.m0_2;

import x1.y_2;

/**
 * One instance owns one player, one viewport and one media session for its whole life; release
 * must be the last call, since no method here checks whether the player was released.
 */
final class NativePlayer {
    /**
     * Receives each event object built by state, sometimes with extra fields such as error,
     * message or the track arrays added.
     */
    public interface Events { void emit(JSONObject event); }

    final Events events;
    final FrameLayout viewport;
    final TextureView texture;
    final q.m_2 player;
    final h0.p_2 selector;
    final y_2 session;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps each URL returned by register to its own copy of the stream description; the
     * synchronized wrapper makes each single get or put atomic.
     */
    final Map<String, JSONObject> streams = Collections.synchronizedMap(new MatcherCache(32, 0.75F, true, 0));
    /**
     * Each entry is {group index, track index within that group} into the current track groups,
     * stored in the order publishTracks sent them, so a page index is a list position.
     */
    final ArrayList<int[]> audioTracks = new ArrayList<>();
    final ArrayList<int[]> textTracks = new ArrayList<>();
    final ArrayList<int[]> videoTracks = new ArrayList<>();
    /**
     * Id of the owning element; empty means nothing is loaded, and send then emits nothing.
     */
    String active = "";
    /**
     * source is the URL the page passed in, while actualSource is the resolved URL really loaded;
     * load reuses the player only when actualSource and the smooth mode both match.
     */
    String source = "";
    String actualSource = "";
    /**
     * Token of the current owner: stop ignores lower tokens, while the other commands need an
     * exact match.
     */
    int token;
    boolean firstFrame;
    boolean prepared;
    boolean detached;
    boolean nativeSmooth;
    String fit = "contain";
    int preferredAudio;
    double sourceDuration;
    float vw = 16f;
    float vh = 9f;
    float corner;
    /**
     * Written by the frame listener and volatile, so reads from other threads see the latest
     * decoded frame; the serial changes even when a position repeats.
     */
    volatile long decodedPositionUs = -1;
    volatile long decodedFrameSerial;
    /**
     * Uptime in milliseconds until which a handoff is in progress; retain sets it to now plus
     * 5000, pause is ignored before then, and stop delays its hide and clear.
     */
    long handoffUntil;
    Runnable pendingStop;
    Runnable pendingHide;
    boolean seekingFrame;
    boolean background;
    boolean resumeAfterBackground;
    Runnable frameDeadline;
    final Runnable tick = new TimeUpdateTicker(this);

    /**
     * Builds the viewport and texture, the track selector, load control, renderers and media
     * factory, then the player, its surface and frame listener, and finally the media session; the
     * layout listeners and the ticker are added last.
     */
    public NativePlayer(Context context, FrameLayout root, Network network, Events sink) {
        events = sink;
        viewport = new FrameLayout(context);
        viewport.setBackgroundColor(Color.BLACK);
        viewport.setVisibility(View.INVISIBLE);
        viewport.setFocusable(false);
        viewport.setOutlineProvider(new ViewportOutlineProvider(this));
        viewport.setClipToOutline(true);
        texture = new TextureView(context);
        texture.setOpaque(false);
        viewport.addView(texture, new FrameLayout.LayoutParams(-1, -1));
        root.addView(viewport, new FrameLayout.LayoutParams(1, 1));
        selector = new h0.p_2(context);
        // Prefer Spanish audio, then English; subtitles start disabled.
        h0.j_2 parameters = new h0.j_2(selector.e);
        parameters.q = u1_2.e(new String[] { "es", "spa", "en" });
        parameters.g(3, true);
        selector.m(new h0.k_2(parameters));
        // A target buffer size for one key, passed to the load control together with the generic
        // byte limit below.
        HashMap targetBuffers = new HashMap();
        targetBuffers.put(r.j_2.c.a, 144179200);
        // Buffer duration consistency checks.
        q.g_2.a("bufferForPlaybackMs", 250, "0", 0);
        q.g_2.a("bufferForPlaybackAfterRebufferMs", 1000, "0", 0);
        q.g_2.a("minBufferMs", 6000, "bufferForPlaybackMs", 250);
        q.g_2.a("minBufferMs", 6000, "bufferForPlaybackAfterRebufferMs", 1000);
        q.g_2.a("maxBufferMs", 24000, "minBufferMs", 6000);
        // The durations checked above are passed again here (250, 1000, 6000, 24000), so a change
        // must go to both places or the checks stop guarding the values really used.
        q.g_2 loadControl = new q.g_2(new i0.e_2(), 6000, 6000, 24000, 24000, 250, 250, 1000, 25165824, false,
                targetBuffers);
        e0.e_2 renderersFactory = new e0.e_2();
        renderersFactory.i = context;
        renderersFactory.j = new y.b_2(context, 1);
        renderersFactory.h = true;
        e0.s_2 mediaFactory = new e0.s_2(new y1.w_2(network.client), new n0.l_2());
        q.k_2 playerBuilder = new q.k_2(context, renderersFactory);
        // Each builder setter first checks that the builder has not been built; z is set once
        // everything is set, so this builder cannot be used again.
        f3.l_2.z(!playerBuilder.z);
        playerBuilder.e = new e0.q_2(selector, 2);
        f3.l_2.z(!playerBuilder.z);
        playerBuilder.d = new e0.q_2(mediaFactory, 3);
        f3.l_2.z(!playerBuilder.z);
        playerBuilder.f = new e0.q_2(loadControl, 1);
        f3.l_2.z(!playerBuilder.z);
        playerBuilder.z = true;
        q.d0_2 exoPlayer = new q.d0_2(playerBuilder);
        player = exoPlayer;
        exoPlayer.I(new i.f_2(3, 0, 1, 1, 0, false, true), true);
        exoPlayer.t1();
        if (!exoPlayer.h0) exoPlayer.y.h(true);
        s0_2 wifiLock = exoPlayer.A;
        s0_2 wakeLock = exoPlayer.z;
        exoPlayer.t1();
        // Each of the two s0_2 objects is switched on only while its d flag is false, and the flag
        // is set first, so repeating this does nothing.
        if (!wakeLock.d) {
            wakeLock.d = true;
            wakeLock.a(true, wakeLock.e);
        }
        if (!wifiLock.d) {
            wifiLock.d = true;
            wifiLock.b(true, wifiLock.e);
        }
        exoPlayer.t1();
        exoPlayer.k1();
        exoPlayer.V = texture;
        if (texture.getSurfaceTextureListener() != null) {
            l.a_2.l("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
        }
        texture.setSurfaceTextureListener(exoPlayer.w);
        // If the texture already has its SurfaceTexture, a Surface is made now and sized to the
        // view; otherwise the player starts with no surface and a 0 by 0 size.
        SurfaceTexture surfaceTexture = texture.isAvailable() ? texture.getSurfaceTexture() : null;
        if (surfaceTexture == null) {
            exoPlayer.n1(null);
            exoPlayer.i1(0, 0);
        } else {
            Surface surface = new Surface(surfaceTexture);
            exoPlayer.n1(surface);
            exoPlayer.S = surface;
            exoPlayer.i1(texture.getWidth(), texture.getHeight());
        }
        // Stores each decoded frame's presentation time and bumps the serial, so readers can tell
        // a new frame from a repeated position.
        l0.w_2 frameListener = (presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            decodedPositionUs = presentationTimeUs;
            decodedFrameSerial++;
        };
        exoPlayer.t1();
        // Sends the listener to the player as a message of type 7; every setter checks that the
        // message has not been sent yet (f).
        j1_2 frameMessage = exoPlayer.Z0(exoPlayer.x);
        f3.l_2.z(!frameMessage.f);
        frameMessage.c = 7;
        f3.l_2.z(!frameMessage.f);
        frameMessage.d = frameListener;
        frameMessage.b();
        x1.s_2 sessionBuilder = new x1.s_2(context, exoPlayer);
        // A random UUID gives each instance a distinct session id.
        sessionBuilder.c = "xuper-" + UUID.randomUUID();
        f3.l_2.z(!sessionBuilder.m);
        sessionBuilder.m = true;
        Context sessionContext = sessionBuilder.a;
        int bitmapSize = (Integer) x1.j0_2.C.get();
        int sdk = Build.VERSION.SDK_INT;
        // Below API 27 the bitmap size is at least 320 dp in pixels, so at a density of 2.0 it
        // becomes at least 640, and the limit set on the new loader is 640 * 2 - 1 = 1279.
        if (sdk < 27) {
            bitmapSize = Math.max(bitmapSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F,
                    sessionContext.getResources().getDisplayMetrics()));
        }
        if (sessionBuilder.g == null) {
            r_2 bitmapLoader = new r_2(sessionContext);
            bitmapLoader.i_3 = bitmapSize * 2 - 1;
            sessionBuilder.g = new n.k_2(bitmapLoader);
        }
        l.c_2 baseLoader = sessionBuilder.g;
        r_2 sizedLoader = (r_2) (sessionBuilder.g = new r_2(baseLoader, bitmapSize, 9));
        if (sdk == 29) {
            AtomicReference cachedSizes = x1.s_2.n;
            i2.a_2 displaySizes = (i2.a_2) cachedSizes.get();
            if (displaySizes == null) {
                Display display = sessionContext.getSystemService(WindowManager.class).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                Point realSize = new Point();
                display.getRealSize(realSize);
                int realHeight = realSize.y;
                int realWidth = realSize.x;
                // Swaps the real size and subtracts the insets. For a 1080x2280 size on a
                // 1080x2400 display this gives (2400, 960), so the limits are max(180, 380) = 380
                // and max(400, 160) = 400; the result is cached in the static reference so it is
                // computed once.
                Point rotated = new Point(realHeight - (realWidth - size.x), realWidth - (realHeight - size.y));
                int[] limits = { Math.max(size.x / 6, size.y / 6), Math.max(rotated.x / 6, rotated.y / 6) };
                displaySizes = new i2.a_2(2, limits);
                cachedSizes.set(displaySizes);
            }
            sessionBuilder.g = new x1.c_2(sizedLoader, displaySizes, 1);
        }
        sessionBuilder.g = new x1.c_2(sessionBuilder.g);
        session = new y_2(sessionBuilder.a, sessionBuilder.c, sessionBuilder.b, sessionBuilder.i, sessionBuilder.j,
                sessionBuilder.k, sessionBuilder.d, sessionBuilder.e, sessionBuilder.f, sessionBuilder.g,
                sessionBuilder.h, sessionBuilder.l);
        // Recomputes the video transform whenever the texture changes size, and refreshes the
        // outline so the rounded clip follows the viewport.
        texture.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateMatrix());
        viewport.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> viewport.invalidateOutline());
        exoPlayer.m.a(new PlaybackListener(this, sink));
        main.post(tick);
    }

    /**
     * Resets seekingFrame and drops the stop, hide and deadline runnables, so none left from an
     * earlier command can act on a newer load.
     */
    public void cancelPending() {
        seekingFrame = false;
        main.removeCallbacks(pendingStop);
        main.removeCallbacks(pendingHide);
        main.removeCallbacks(frameDeadline);
        pendingStop = pendingHide = frameDeadline = null;
    }

    /**
     * emptied is sent before active is cleared, because send emits nothing once active is empty;
     * the player is then stopped and the viewport hidden.
     */
    public void clear() {
        cancelPending();
        if (!active.isEmpty()) send("emptied");
        active = ""; source = ""; actualSource = ""; handoffUntil = 0;
        detached = false; firstFrame = false; prepared = false;
        ((q.d0_2)player).q(); ((h_2)player).x(); viewport.setAlpha(0); viewport.setVisibility(View.INVISIBLE);
    }

    /**
     * Remembers whether the player wanted to play before pausing, so foreground restarts only what
     * was playing.
     */
    public void background() {
        background = true; resumeAfterBackground = ((q.d0_2)player).v();
        ((h_2)player).h0();
    }

    /**
     * Deadlines return early while in the background, so the matching one is armed again on
     * resume; nothing restarts if the owner left or stop detached it.
     */
    public void foreground() {
        background = false;
        if (resumeAfterBackground && !active.isEmpty() && !detached) {
            ((h_2)player).P(); if (seekingFrame) armSeekDeadline(); else armFrameDeadline();
        }
        resumeAfterBackground = false;
    }

    public void load(String id, int playToken, String sourceUrl, double volume, boolean muted) {
        JSONObject stream = streams.get(sourceUrl);
        // Resolves a registered URL to its stream's url and falls back to the given URL; a fixed
        // intro URL is swapped for the copy bundled in the app assets.
        String nativeUrl = stream == null ? sourceUrl : stream.optString("url", sourceUrl);
        if (nativeUrl.equals("https://app.player.example/assets/intro.mp4"))
            nativeUrl = "asset:///web/assets/freedom/intro.mp4";
        // Only http, https or rtsp (any case) or the bundled asset are accepted; anything else
        // returns with no event and leaves the current playback untouched.
        if (!nativeUrl.matches("(?i)^(https?|rtsp)://.*") &&
            !nativeUrl.equals("asset:///web/assets/freedom/intro.mp4")) return;
        final boolean smooth = stream != null && stream.optBoolean("nativeSmooth");
        cancelPending();
        // Same resolved URL and smooth mode: the new owner takes over the loaded player without
        // reloading.
        if (!active.isEmpty() && nativeUrl.equals(actualSource) && nativeSmooth == smooth) {
            ((q.d0_2)player).t1();
            // Reuse the already loaded source when it has no error and is prepared or buffering.
            if (((q.d0_2)player).o0.f == null && (prepared || ((q.d0_2)player).B() == 2)) {
                // Replays the lifecycle events for the new owner: a prepared source with a shown
                // frame gives loadedmetadata, loadeddata, canplay, firstframe, play, while an
                // unprepared one gives waiting, play.
                if (!active.equals(id)) send("emptied");
                active = id; token = playToken; source = sourceUrl; detached = false; handoffUntil = 0;
                ((q.d0_2)player).J0(muted ? 0 : (float)volume); viewport.setVisibility(View.VISIBLE);
                send(prepared ? "loadedmetadata" : "waiting"); if (prepared) send("loadeddata");
                if (prepared) send("canplay"); if (firstFrame) send("firstframe");
                if (!background) ((h_2)player).P(); else resumeAfterBackground = true; send("play");
                armFrameDeadline(); return;
            }
        }
        // Fresh load: the player is stopped and all per-source state reset before the new media is
        // set.
        if (!active.isEmpty() && !active.equals(id)) send("emptied");
        ((q.d0_2)player).q();
        active = id; token = playToken; source = sourceUrl; actualSource = nativeUrl; prepared = false;
        firstFrame = false; detached = false; handoffUntil = 0; nativeSmooth = smooth;
        // sourceDuration stands in when the player reports an unknown duration; preferredAudio is
        // applied once, by publishTracks.
        sourceDuration = stream == null ? 0 : stream.optDouble("duration", 0);
        preferredAudio = stream == null ? 0 : stream.optInt("audioTrack");
        ((q.d0_2)player).J0(muted ? 0 : (float)volume); viewport.setAlpha(0); viewport.setVisibility(View.VISIBLE);
        try {
            Map<String, String> headers = new HashMap<>();
            JSONObject headersJson = stream == null ? null : stream.optJSONObject("headers");
            if (headersJson != null) for (Iterator<String> keys = headersJson.keys(); keys.hasNext();) {
                String name = keys.next(); headers.put(name, headersJson.optString(name));
            }
            // The viewport's context must be a MainActivity, or this cast throws and the catch
            // below reports error 4.
            MainActivity activity = (MainActivity) viewport.getContext();
            y1.w_2 mediaHttp = new y1.w_2(activity.network.mediaClient());
            // Replace the default request headers with the stream's own.
            y1.w_2 requestProperties = (y1.w_2) mediaHttp.i;
            synchronized (requestProperties) {
                requestProperties.j = null;
                ((HashMap) requestProperties.i).clear();
                ((HashMap) requestProperties.i).putAll(headers);
            }
            n0.l_2 extractors = new n0.l_2();
            extractors.d();
            e0.s_2 mediaSource = new e0.s_2(new y1.w_2(viewport.getContext(), mediaHttp),
                new StreamExtractorsFactory(extractors));
            i.c0_2 item = new i.c0_2();
            item.a = Uri.parse(nativeUrl);
            String mime = stream == null ? "" : stream.optString("mime");
            if (!mime.isEmpty()) item.b = mime;
            // Rebuilds selector parameters for this load: smooth mode caps video at 1280x720,
            // otherwise no cap, and text tracks are disabled again.
            h0.j_2 parameters = new h0.j_2(selector.e);
            parameters.f();
            parameters.a = smooth ? 1280 : Integer.MAX_VALUE;
            parameters.b = smooth ? 720 : Integer.MAX_VALUE;
            parameters.F = smooth;
            parameters.g(3, true);
            selector.m(new h0.k_2(parameters));
            // rtsp URLs go straight to the player, so stream headers and the custom extractor
            // factory built above do not apply to them.
            if (nativeUrl.startsWith("rtsp:")) {
                ((h_2)player).k0(item.a());
            } else {
                e0.a_2 prepared = mediaSource.e(item.a());
                q.d0_2 exoPlayer = (q.d0_2) player;
                exoPlayer.t1();
                List sources = Collections.singletonList(prepared);
                exoPlayer.t1();
                exoPlayer.t1();
                // -9223372036854775807L is the unset start position.
                exoPlayer.m1(sources, -1, -9223372036854775807L, true);
            }
            ((q.d0_2)player).c(); ((q.d0_2)player).i(!background); if (background) resumeAfterBackground = true; send("loadstart");
            send("play"); armFrameDeadline();
        } catch (Exception error) {
            try { JSONObject event = state("error"); event.put("error", 4).put("message", error.getMessage()); events.emit(event); }
            catch (Exception ignored) {}
        }
    }

    public boolean matches(String id, int playToken) { return active.equals(id) && playToken == token; }

    /**
     * Unlike matches, any token at least equal to the current one is accepted. detached is set at
     * once, and the hide and clear runnables act only if detached is still set and the source has
     * not changed, so a new load cancels them.
     */
    public void stop(String id, int playToken) {
        if (!active.equals(id) || playToken < token) return;
        final String stoppingSource = source; detached = true;
        // During a handoff the hide waits 50 ms, and the clear waits until the handoff ends but at
        // least 350 ms: 2000 ms left gives 2000, while 100 ms left gives 350.
        final boolean transition = handoffUntil > SystemClock.uptimeMillis();
        main.removeCallbacks(pendingStop); main.removeCallbacks(pendingHide);
        pendingHide = () -> { if (detached && source.equals(stoppingSource)) {
            viewport.setAlpha(0); viewport.setVisibility(View.INVISIBLE); ((h_2)player).h0();
        }};
        if (transition) main.postDelayed(pendingHide, 50); else pendingHide.run();
        pendingStop = () -> { if (detached && source.equals(stoppingSource)) clear(); };
        main.postDelayed(pendingStop, transition
            ? Math.max(350, handoffUntil - SystemClock.uptimeMillis()) : 350);
    }

    public void play(String id, int playToken) {
        if (!matches(id, playToken)) return;
        String command;
        // In the background nothing starts; the wish is recorded and the page is told pause so its
        // state matches the player.
        if (background) { resumeAfterBackground = true; command = "pause"; }
        else { ((h_2)player).P(); command = "play"; }
        send(command);
    }

    public void pause(String id, int playToken) {
        // Ignored during a handoff so the outgoing owner's pause cannot stop playback the next
        // owner is taking over.
        if (!matches(id, playToken) || handoffUntil > SystemClock.uptimeMillis()) return;
        ((h_2)player).h0(); send("pause");
    }

    public void seek(String id, int playToken, double value) {
        if (!matches(id, playToken)) return;
        // Seconds become milliseconds and are clamped to one second before a known end: value
        // 125.4 with a duration of 120000 gives min(125400, 119000) = 119000.
        long duration = ((q.d0_2)player).getDuration(); long target = Math.max(0, (long)(value * 1000));
        // -9223372036854775807L marks an unknown duration.
        if (duration != -9223372036854775807L && duration > 0) target = Math.min(target, Math.max(0, duration - 1000));
        long diff = target - ((q.d0_2)player).N0();
        // Once a frame has been shown, a move of under 250 ms is answered with seeking and seeked
        // without a real seek.
        if (firstFrame && !seekingFrame && Math.abs(diff) < 250) {
            send("seeking");
            send("seeked");
            return;
        }
        // seekingFrame makes state report ready 2 and arms the seek deadline until a frame
        // arrives.
        seekingFrame = true;
        send("seeking");
        ((h_2)player).T0(((q.d0_2)player).U(), target, false);
        armSeekDeadline();
    }

    public void volume(String id, int playToken, double volume, boolean muted) {
        // Muted forces a volume of 0 while the requested volume is ignored.
        if (matches(id, playToken)) { ((q.d0_2)player).J0(muted ? 0 : (float)volume); send("volumechange"); }
    }

    public void rect(String id, int playToken, JSONObject rect) {
        if (!matches(id, playToken) || detached) return;
        boolean visible = rect.optBoolean("visible");
        // Alpha is 1 only when the rect is visible and a first frame has been shown, so no black
        // box appears before the picture does.
        viewport.setVisibility(View.VISIBLE); viewport.setAlpha(visible && firstFrame ? 1 : 0);
        if (!visible) return;
        // Page units are scaled by web width over the page viewport width (default 1280): a 1920
        // px web view gives 1.5, so w 640 becomes 960.
        float scale = (float)((MainActivity)viewport.getContext()).web.getWidth() / (float)Math.max(1.0, rect.optDouble("viewport", 1280.0));
        int width = Math.max(1, Math.round((float)rect.optDouble("w") * scale));
        int height = Math.max(1, Math.round((float)rect.optDouble("h") * scale));
        // For -90 the layout takes swapped sizes and the rotation turns about the centre, so the
        // offsets re-centre it: 960x540 is laid out 540x960 with x shifted by 210 and y by -210.
        int rotation = rect.optInt("rotation") == -90 ? -90 : 0;
        int staticWidth = rotation == 0 ? width : height;
        int staticHeight = rotation == 0 ? height : width;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)viewport.getLayoutParams();
        boolean resize = params.width != staticWidth || params.height != staticHeight;
        if (resize) { params.width = staticWidth; params.height = staticHeight; viewport.setLayoutParams(params); }
        viewport.setRotation(rotation); viewport.setTranslationX((float)rect.optDouble("x") * scale + (rotation == 0 ? 0 : (width - height) / 2f));
        viewport.setTranslationY((float)rect.optDouble("y") * scale + (rotation == 0 ? 0 : (height - width) / 2f));
        float nextCorner = (float)rect.optDouble("radius") * scale;
        if (corner != nextCorner) { corner = nextCorner; viewport.invalidateOutline(); }
        String nextFit = rect.optString("fit", "contain"); boolean sameFit = nextFit.equals(fit); fit = nextFit;
        // The matrix is recomputed only when the size or fit changed; a resize also triggers it
        // again through the layout listener.
        if (resize || !sameFit) updateMatrix();
    }

    /**
     * Type codes follow publishTracks: 1 audio, 2 video, 3 text; a negative subtitle index
     * disables text tracks instead.
     */
    public void selectAudio(int index) { selectTrack(index, audioTracks, 1); }
    public void selectSubtitle(int index) {
        if (index < 0) {
            h0.j_2 parameters = new h0.j_2(selector.e);
            parameters.g(3, true);
            selector.m(new h0.k_2(parameters));
            return;
        }
        selectTrack(index, textTracks, 3);
    }
    public void selectVideo(int index) { selectTrack(index, videoTracks, 2); }

    /**
     * index refers to the lists from the last publishTracks; a stale group index is ignored if the
     * player now has fewer groups.
     */
    public void selectTrack(int index, ArrayList<int[]> tracks, int type) {
        if (index < 0 || index >= tracks.size()) return;
        int[] selected = tracks.get(index);
        List groups = ((q.d0_2)player).D().a;
        if (selected[0] >= groups.size()) return;
        h0.j_2 parameters = new h0.j_2(selector.e);
        // Enables the type, then keeps one override per type by removing the old ones, and selects
        // the single track selected[1] of the chosen group.
        parameters.g(type, false);
        // Drop existing overrides of this track type before adding the new one.
        for (Iterator iterator = parameters.H.values().iterator(); iterator.hasNext();)
            if (((r1_2) iterator.next()).a.c_3 == type) iterator.remove();
        r1_2 override = new r1_2(((i.w1) groups.get(selected[0])).b, e2.m0_2.n(selected[1]));
        parameters.H.put(override.a, override);
        selector.m(new h0.k_2(parameters));
    }

    public void retain(String id, int playToken) {
        if (!matches(id, playToken)) return;
        ((q.d0_2)player).t1();
        // A handoff window opens only if the player has no error; otherwise pause and stop act at
        // once.
        if (((q.d0_2)player).o0.f == null) handoffUntil = SystemClock.uptimeMillis() + 5000;
    }

    public String register(JSONObject stream) throws JSONException {
        // Each call makes a new random URL ending in .m3u8 when isHls is set, else .mp4; the
        // string round trip stores an independent copy, so later changes to the caller's object do
        // not reach it.
        String suffix = stream.optBoolean("isHls") ? ".m3u8" : ".mp4";
        String url = "https://app.player.example/media/" + UUID.randomUUID() + "/stream" + suffix;
        streams.put(url, new JSONObject(stream.toString()));
        return url;
    }

    public void release() {
        // Removing all callbacks also stops the ticker; the session is removed from the shared map
        // under its lock before release, and any failure there is swallowed so the player is still
        // released.
        cancelPending(); main.removeCallbacksAndMessages(null);
        // Unregister and release the media session.
        try {
            synchronized (y_2.c) {
                y_2.d.remove(session.a.i_3);
            }
            session.a.q();
        } catch (Exception ignored) {}
        q.d0_2 exoPlayer = (q.d0_2) player;
        l.a_2.g("ExoPlayerImpl",
                "Release " + Integer.toHexString(System.identityHashCode(exoPlayer)) + " [AndroidXMedia3/1.11.1] ["
                + l.p0_2.a + "] [" + q0_2.b() + "]");
        exoPlayer.t1();
        exoPlayer.y.h(false);
        exoPlayer.z.c(false);
        exoPlayer.A.c(false);
        q.c0_2 audioOutput = exoPlayer.E;
        if (audioOutput != null && Build.VERSION.SDK_INT >= 34) {
            q.c0_2.a(audioOutput);
        }
        l.g0_2 listenerHolder = exoPlayer.D;
        listenerHolder.f.f();
        listenerHolder.a.m(listenerHolder.b);
        m0_2 internalPlayer = exoPlayer.l_3;
        boolean released;
        // Releases the internal player once and waits up to A for the condition; if it is not
        // confirmed, an event with code 10 is sent to listeners.
        if (!internalPlayer.Q && internalPlayer.p.getThread().isAlive()) {
            internalPlayer.Q = true;
            l.h_2 releaseCondition = new l.h_2(internalPlayer.v);
            internalPlayer.n.c(7, releaseCondition).b();
            released = releaseCondition.c(internalPlayer.A);
        } else {
            released = true;
        }
        if (!released) {
            exoPlayer.m.e(10, new org.mozilla.javascript.typedarrays.d_2(17));
        }
        exoPlayer.m.d();
        exoPlayer.j.f();
        exoPlayer.u.d(exoPlayer.s);
        g1_2 playbackInfo = exoPlayer.o0;
        if (playbackInfo.p) {
            exoPlayer.o0 = playbackInfo.a();
        }
        g1_2 idleInfo = q.d0_2.f1(exoPlayer.o0, 1);
        exoPlayer.o0 = idleInfo;
        g1_2 resetInfo = idleInfo.c(idleInfo.b);
        exoPlayer.o0 = resetInfo;
        resetInfo.q = resetInfo.s;
        exoPlayer.o0.r = 0L;
        r.e_2 analytics = exoPlayer.s;
        l.k0_2 analyticsHandler = analytics.h;
        analyticsHandler.e(new c0.e0_2(analytics, 10));
        exoPlayer.k1();
        // The surface made in the constructor is released and cleared here.
        Surface surface = exoPlayer.S;
        if (surface != null) {
            surface.release();
            exoPlayer.S = null;
        }
        exoPlayer.d0 = k.c_2.d;
        exoPlayer.h0 = true;
        if (!exoPlayer.o0.a.p()) {
            g1_2 finalInfo = exoPlayer.o0;
            boolean periodFound = finalInfo.a.b(finalInfo.b.a) != -1;
            f3.l_2.y(String.format(Locale.US, "periodUid %s not found in timeline %s with size %d", finalInfo.b.a,
                    finalInfo.a.getClass().getName(), Integer.valueOf(exoPlayer.o0.a.o())), periodFound);
        }
    }

    public JSONObject state(String event) throws JSONException {
        long duration = ((q.d0_2)player).getDuration();
        // ready is 2 while seeking, 4 when the player state is 3 or 4, 2 once prepared, otherwise
        // 0.
        int ready = seekingFrame ? 2 : (((q.d0_2)player).B() == 3 || ((q.d0_2)player).B() == 4 ? 4 : prepared ? 2 : 0);
        return new JSONObject().put("id", active).put("token", token).put("event", event)
            .put("time", ((q.d0_2)player).N0() / 1000.0)
            .put("duration", duration == -9223372036854775807L ? sourceDuration : duration / 1000.0)
            .put("buffered", ((q.d0_2)player).u() / 1000.0)
            .put("paused", !((q.d0_2)player).v() || ((q.d0_2)player).B() == 4)
            .put("ready", ready).put("firstFrame", firstFrame).put("width", vw).put("height", vh);
    }

    /**
     * Does nothing with no owner; failures are swallowed so an event never throws into the caller.
     */
    public void send(String event) { if (!active.isEmpty()) { try { events.emit(state(event)); } catch (Exception ignored) {} } }

    public boolean wantsPlay() { return ((q.d0_2)player).v(); }

    /**
     * Gives 0 until the player has counters.
     */
    public int renderedFrameCount() {
        ((q.d0_2)player).t1();
        var counters = ((q.d0_2)player).Y;
        if (counters == null) return 0;
        synchronized (counters) {}
        return counters.e;
    }

    public long playbackDuration() { return ((q.d0_2)player).getDuration(); }

    public long playbackPosition() { return ((q.d0_2)player).N0(); }

    public int playbackState() { return ((q.d0_2)player).B(); }

    /**
     * Gives an empty string when the player has no error.
     */
    public String playbackErrorName() {
        ((q.d0_2)player).t1();
        if (((q.d0_2)player).o0.f == null) return "";
        ((q.d0_2)player).t1();
        return ((q.d0_2)player).o0.f.a();
    }

    public Object currentMediaItem() { return ((h_2)player).y(); }

    /**
     * Shares the frameDeadline field with armFrameDeadline, so only one deadline is pending. After
     * 30 s, if still seeking for the same source and token, attached and in the foreground, it
     * pauses, hides and resets firstFrame so rect keeps the view hidden, then emits error 4 with a
     * Spanish message.
     */
    public void armSeekDeadline() {
        main.removeCallbacks(frameDeadline);
        String expected = source; int expectedToken = token;
        frameDeadline = () -> {
            if (!seekingFrame || detached || background || token != expectedToken || !source.equals(expected)) return;
            seekingFrame = false; firstFrame = false; ((h_2)player).h0(); viewport.setAlpha(0);
            try { JSONObject event = state("error");
                event.put("error", 4).put("message", "No se recibio imagen en ese punto. Vuelve atras y vuelve a intentarlo.");
                events.emit(event); } catch (Exception ignored) {}
        };
        main.postDelayed(frameDeadline, 30_000);
    }

    /**
     * Nothing to wait for once a frame was shown. Otherwise, after 30 s without a frame for the
     * same source, it pauses, hides and emits error 4; unlike the seek deadline it does not
     * compare tokens.
     */
    public void armFrameDeadline() {
        main.removeCallbacks(frameDeadline);
        if (firstFrame) {
            frameDeadline = null;
            return;
        }
        String expected = source;
        frameDeadline = () -> {
            if (firstFrame || detached || background || !source.equals(expected) || active.isEmpty()) return;
            ((h_2)player).h0(); viewport.setAlpha(0);
            try { JSONObject event = state("error");
                event.put("error", 4).put("message", "El video no envio imagen. Vuelve atras y vuelve a intentarlo.");
                events.emit(event); } catch (Exception ignored) {}
        };
        main.postDelayed(frameDeadline, 30_000);
    }

    /**
     * TextureView stretches the video to fill the view, so the scale restores the aspect. Contain
     * with 16:9 video in a 4:3 view gives sy = 1.333 / 1.778 = 0.75, cover gives sx = 1.333, and
     * 16:9 or 4:3 fits that ratio whatever the video is; a view with no size is skipped.
     */
    public void updateMatrix() {
        float width = texture.getWidth(), height = texture.getHeight();
        if (width < 1 || height < 1) return; float sx = 1, sy = 1;
        float videoAspect = vw / vh, viewAspect = width / height;
        if (fit.equals("cover")) { if (videoAspect > viewAspect) sx = videoAspect / viewAspect; else sy = viewAspect / videoAspect; }
        else if (fit.equals("16:9") || fit.equals("4:3")) {
            float aspect = fit.equals("4:3") ? 4f / 3f : 16f / 9f;
            if (aspect > viewAspect) sy = viewAspect / aspect; else sx = aspect / viewAspect;
        } else if (videoAspect > viewAspect) sy = viewAspect / videoAspect; else sx = videoAspect / viewAspect;
        Matrix matrix = new Matrix(); matrix.setScale(sx, sy, width / 2f, height / 2f); texture.setTransform(matrix);
    }

    public void publishTracks(x1_2 tracks) {
        // Lists are rebuilt in the same order as the JSON arrays, so page indexes line up with
        // selectTrack.
        audioTracks.clear(); textTracks.clear(); videoTracks.clear();
        JSONArray audio = new JSONArray(), subtitles = new JSONArray(), video = new JSONArray();
        List groups = tracks.a;
        for (int group = 0; group < groups.size(); group++) {
            i.w1 track = (i.w1)groups.get(group);
            for (int index = 0; index < track.a; index++) {
                // Only tracks the device can handle.
                if (track.d[index] != 4) continue;
                i.w_2 format = track.b.d[index];
                try {
                    // The label falls back to the language, then to "Pista"; video entries add
                    // width, height and bitrate, with negative values sent as 0.
                    JSONObject entry = new JSONObject().put("language", format.d == null ? "" : format.d)
                        .put("label", format.b != null ? format.b : format.d != null ? format.d : "Pista")
                        .put("enabled", track.e[index]);
                    switch (track.b.c_3) {
                        case 1 -> { audioTracks.add(new int[] { group, index }); audio.put(entry); }
                        case 3 -> { textTracks.add(new int[] { group, index }); subtitles.put(entry); }
                        case 2 -> { videoTracks.add(new int[] { group, index });
                            video.put(entry.put("width", Math.max(0, format.w)).put("height", Math.max(0, format.x)).put("bitrate", Math.max(0, format.k))); }
                    }
                } catch (Exception ignored) {}
            }
        }
        try { events.emit(state("tracks").put("audio", audio).put("subtitles", subtitles).put("video", video)); } catch (Exception ignored) {}
        // The preferred audio index is applied once and cleared first; index 0 or one out of range
        // leaves the selector's choice in place.
        if (preferredAudio > 0 && preferredAudio < audioTracks.size()) { int copy = preferredAudio; preferredAudio = 0; selectAudio(copy); }
    }
}
