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

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
    final ExoPlayer player;
    final DefaultTrackSelector selector;
    final MediaSession session;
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
        viewport.addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(viewport, new FrameLayout.LayoutParams(1, 1));
        selector = new DefaultTrackSelector(context);
        // Prefer Spanish audio, then English; subtitles start disabled.
        DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters();
        parameters.setPreferredAudioLanguages(new String[] { "es", "spa", "en" });
        parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        selector.setParameters(parameters);
        // The load control's builder checks that the durations are in order and keeps its own
        // byte target for a preloading player beside the generic byte limit set here.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(6000, 24000, 250, 1000)
                .setTargetBufferBytes(25165824)
                .setPrioritizeTimeOverSizeThresholds(false)
                .build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        renderersFactory.setEnableDecoderFallback(true);
        DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(new OkHttpDataSource.Factory(network.client), new DefaultExtractorsFactory());
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context, renderersFactory);
        playerBuilder.setTrackSelector(selector);
        playerBuilder.setMediaSourceFactory(mediaFactory);
        playerBuilder.setLoadControl(loadControl);
        player = playerBuilder.build();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setVideoTextureView(texture);
        // Stores each decoded frame's presentation time and bumps the serial, so readers can tell
        // a new frame from a repeated position.
        VideoFrameMetadataListener frameListener = (presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            decodedPositionUs = presentationTimeUs;
            decodedFrameSerial++;
        };
        player.setVideoFrameMetadataListener(frameListener);
        // A random UUID gives each instance a distinct session id.
        session = new MediaSession.Builder(context, player).setId("xuper-" + UUID.randomUUID()).build();
        // Recomputes the video transform whenever the texture changes size, and refreshes the
        // outline so the rounded clip follows the viewport.
        texture.addOnLayoutChangeListener(new LayoutChangeListener(this, LayoutChangeListener.KIND_UPDATE_MATRIX));
        viewport.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        player.addListener(new PlayerEventAdapter(this, sink));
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
        player.stop(); player.clearMediaItems(); viewport.setAlpha(0); viewport.setVisibility(View.INVISIBLE);
    }

    /**
     * Remembers whether the player wanted to play before pausing, so foreground restarts only what
     * was playing.
     */
    public void background() {
        background = true; resumeAfterBackground = player.getPlayWhenReady();
        player.pause();
    }

    /**
     * Deadlines return early while in the background, so the matching one is armed again on
     * resume; nothing restarts if the owner left or stop detached it.
     */
    public void foreground() {
        background = false;
        if (resumeAfterBackground && !active.isEmpty() && !detached) {
            player.play(); if (seekingFrame) armSeekDeadline(); else armFrameDeadline();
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
            // Reuse the already loaded source when it has no error and is prepared or buffering.
            if (player.getPlayerError() == null && (prepared || player.getPlaybackState() == Player.STATE_BUFFERING)) {
                // Replays the lifecycle events for the new owner: a prepared source with a shown
                // frame gives loadedmetadata, loadeddata, canplay, firstframe, play, while an
                // unprepared one gives waiting, play.
                if (!active.equals(id)) send("emptied");
                active = id; token = playToken; source = sourceUrl; detached = false; handoffUntil = 0;
                player.setVolume(muted ? 0 : (float)volume); viewport.setVisibility(View.VISIBLE);
                send(prepared ? "loadedmetadata" : "waiting"); if (prepared) send("loadeddata");
                if (prepared) send("canplay"); if (firstFrame) send("firstframe");
                if (!background) player.play(); else resumeAfterBackground = true; send("play");
                armFrameDeadline(); return;
            }
        }
        // Fresh load: the player is stopped and all per-source state reset before the new media is
        // set.
        if (!active.isEmpty() && !active.equals(id)) send("emptied");
        player.stop();
        active = id; token = playToken; source = sourceUrl; actualSource = nativeUrl; prepared = false;
        firstFrame = false; detached = false; handoffUntil = 0; nativeSmooth = smooth;
        // sourceDuration stands in when the player reports an unknown duration; preferredAudio is
        // applied once, by publishTracks.
        sourceDuration = stream == null ? 0 : stream.optDouble("duration", 0);
        preferredAudio = stream == null ? 0 : stream.optInt("audioTrack");
        player.setVolume(muted ? 0 : (float)volume); viewport.setAlpha(0); viewport.setVisibility(View.VISIBLE);
        try {
            Map<String, String> headers = new HashMap<>();
            JSONObject headersJson = stream == null ? null : stream.optJSONObject("headers");
            if (headersJson != null) for (Iterator<String> keys = headersJson.keys(); keys.hasNext();) {
                String name = keys.next(); headers.put(name, headersJson.optString(name));
            }
            // The viewport's context must be a MainActivity, or this cast throws and the catch
            // below reports error 4.
            MainActivity activity = (MainActivity) viewport.getContext();
            OkHttpDataSource.Factory mediaHttp = new OkHttpDataSource.Factory(activity.network.mediaClient());
            // Replace the default request headers with the stream's own.
            mediaHttp.setDefaultRequestProperties(headers);
            DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
            extractors.setConstantBitrateSeekingEnabled(true);
            DefaultMediaSourceFactory mediaFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(viewport.getContext(), mediaHttp),
                new ExtractorFactoryWrapper(extractors));
            MediaItem.Builder item = new MediaItem.Builder();
            item.setUri(Uri.parse(nativeUrl));
            String mime = stream == null ? "" : stream.optString("mime");
            if (!mime.isEmpty()) item.setMimeType(mime);
            // Rebuilds selector parameters for this load: smooth mode caps video at 1280x720,
            // otherwise no cap, and text tracks are disabled again.
            DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters();
            parameters.clearOverrides();
            parameters.setMaxVideoSize(smooth ? 1280 : Integer.MAX_VALUE,
                smooth ? 720 : Integer.MAX_VALUE);
            parameters.setForceLowestBitrate(smooth);
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            selector.setParameters(parameters);
            // rtsp URLs go straight to the player, so stream headers and the custom extractor
            // factory built above do not apply to them.
            if (nativeUrl.startsWith("rtsp:")) {
                player.setMediaItem(item.build());
            } else {
                MediaSource mediaSource = mediaFactory.createMediaSource(item.build());
                player.setMediaSources(Collections.singletonList(mediaSource), true);
            }
            player.prepare(); player.setPlayWhenReady(!background); if (background) resumeAfterBackground = true; send("loadstart");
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
        pendingHide = new NativePlayerTask(NativePlayerTask.KIND_HIDE_IF_DETACHED, this, stoppingSource);
        if (transition) main.postDelayed(pendingHide, 50); else pendingHide.run();
        pendingStop = new NativePlayerTask(NativePlayerTask.KIND_CLEAR_IF_DETACHED, this, stoppingSource);
        main.postDelayed(pendingStop, transition
            ? Math.max(350, handoffUntil - SystemClock.uptimeMillis()) : 350);
    }

    public static void hideIfDetached(NativePlayer p, String stoppingSource) {
        if (p.detached && p.source.equals(stoppingSource)) {
            p.viewport.setAlpha(0); p.viewport.setVisibility(View.INVISIBLE); p.player.pause();
        }
    }

    public static void clearIfDetached(NativePlayer p, String stoppingSource) {
        if (p.detached && p.source.equals(stoppingSource)) p.clear();
    }

    public void play(String id, int playToken) {
        if (!matches(id, playToken)) return;
        String command;
        // In the background nothing starts; the wish is recorded and the page is told pause so its
        // state matches the player.
        if (background) { resumeAfterBackground = true; command = "pause"; }
        else { player.play(); command = "play"; }
        send(command);
    }

    public void pause(String id, int playToken) {
        // Ignored during a handoff so the outgoing owner's pause cannot stop playback the next
        // owner is taking over.
        if (!matches(id, playToken) || handoffUntil > SystemClock.uptimeMillis()) return;
        player.pause(); send("pause");
    }

    public void seek(String id, int playToken, double value) {
        if (!matches(id, playToken)) return;
        // Seconds become milliseconds and are clamped to one second before a known end: value
        // 125.4 with a duration of 120000 gives min(125400, 119000) = 119000.
        long duration = player.getDuration(); long target = Math.max(0, (long)(value * 1000));
        // C.TIME_UNSET marks an unknown duration.
        if (duration != C.TIME_UNSET && duration > 0) target = Math.min(target, Math.max(0, duration - 1000));
        long diff = target - player.getCurrentPosition();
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
        player.seekTo(player.getCurrentMediaItemIndex(), target);
        armSeekDeadline();
    }

    public void volume(String id, int playToken, double volume, boolean muted) {
        // Muted forces a volume of 0 while the requested volume is ignored.
        if (matches(id, playToken)) { player.setVolume(muted ? 0 : (float)volume); send("volumechange"); }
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
    public void selectAudio(int index) { selectTrack(index, audioTracks, C.TRACK_TYPE_AUDIO); }
    public void selectSubtitle(int index) {
        if (index < 0) {
            DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters();
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            selector.setParameters(parameters);
            return;
        }
        selectTrack(index, textTracks, C.TRACK_TYPE_TEXT);
    }
    public void selectVideo(int index) { selectTrack(index, videoTracks, C.TRACK_TYPE_VIDEO); }

    /**
     * index refers to the lists from the last publishTracks; a stale group index is ignored if the
     * player now has fewer groups.
     */
    public void selectTrack(int index, ArrayList<int[]> tracks, int type) {
        if (index < 0 || index >= tracks.size()) return;
        int[] selected = tracks.get(index);
        List<Tracks.Group> groups = player.getCurrentTracks().getGroups();
        if (selected[0] >= groups.size()) return;
        DefaultTrackSelector.Parameters.Builder parameters = selector.buildUponParameters();
        // Enables the type, then keeps one override per type by removing the old ones, and selects
        // the single track selected[1] of the chosen group.
        parameters.setTrackTypeDisabled(type, false);
        // Drop existing overrides of this track type before adding the new one.
        parameters.clearOverridesOfType(type);
        TrackSelectionOverride override = new TrackSelectionOverride(groups.get(selected[0]).getMediaTrackGroup(), ImmutableList.of(selected[1]));
        parameters.addOverride(override);
        selector.setParameters(parameters);
    }

    public void retain(String id, int playToken) {
        if (!matches(id, playToken)) return;
        // A handoff window opens only if the player has no error; otherwise pause and stop act at
        // once.
        if (player.getPlayerError() == null) handoffUntil = SystemClock.uptimeMillis() + 5000;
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
            session.release();
        } catch (Exception ignored) {}
        player.release();
    }

    public JSONObject state(String event) throws JSONException {
        long duration = player.getDuration();
        // ready is 2 while seeking, 4 when the player is ready or ended, 2 once prepared, otherwise
        // 0.
        int ready = seekingFrame ? 2 : (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED ? 4 : prepared ? 2 : 0);
        return new JSONObject().put("id", active).put("token", token).put("event", event)
            .put("time", player.getCurrentPosition() / 1000.0)
            .put("duration", duration == C.TIME_UNSET ? sourceDuration : duration / 1000.0)
            .put("buffered", player.getBufferedPosition() / 1000.0)
            .put("paused", !player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED)
            .put("ready", ready).put("firstFrame", firstFrame).put("width", vw).put("height", vh);
    }

    /**
     * Does nothing with no owner; failures are swallowed so an event never throws into the caller.
     */
    public void send(String event) { if (!active.isEmpty()) { try { events.emit(state(event)); } catch (Exception ignored) {} } }

    public boolean wantsPlay() { return player.getPlayWhenReady(); }

    /**
     * Gives 0 until the player has counters.
     */
    public int renderedFrameCount() {
        var counters = player.getVideoDecoderCounters();
        if (counters == null) return 0;
        counters.ensureUpdated();
        return counters.renderedOutputBufferCount;
    }

    public long playbackDuration() { return player.getDuration(); }

    public long playbackPosition() { return player.getCurrentPosition(); }

    public int playbackState() { return player.getPlaybackState(); }

    /**
     * Gives an empty string when the player has no error.
     */
    public String playbackErrorName() {
        if (player.getPlayerError() == null) return "";
        return player.getPlayerError().getErrorCodeName();
    }

    public Object currentMediaItem() { return player.getCurrentMediaItem(); }

    /**
     * Shares the frameDeadline field with armFrameDeadline, so only one deadline is pending. After
     * 30 s, if still seeking for the same source and token, attached and in the foreground, it
     * pauses, hides and resets firstFrame so rect keeps the view hidden, then emits error 4 with a
     * Spanish message.
     */
    public void armSeekDeadline() {
        main.removeCallbacks(frameDeadline);
        frameDeadline = new DispatchTask(this, token, source, DispatchTask.KIND_SEEK_DEADLINE);
        main.postDelayed(frameDeadline, 30_000);
    }

    public static void seekDeadlineExpired(int expectedToken, NativePlayer p, String expected) {
        if (!p.seekingFrame || p.detached || p.background || p.token != expectedToken || !p.source.equals(expected)) return;
        p.seekingFrame = false; p.firstFrame = false; p.player.pause(); p.viewport.setAlpha(0);
        try { JSONObject event = p.state("error");
            event.put("error", 4).put("message", "No se recibio imagen en ese punto. Vuelve atras y vuelve a intentarlo.");
            p.events.emit(event); } catch (Exception ignored) {}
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
        frameDeadline = new NativePlayerTask(NativePlayerTask.KIND_FRAME_EXPIRED, this, source);
        main.postDelayed(frameDeadline, 30_000);
    }

    public static void frameDeadlineExpired(NativePlayer p, String expected) {
        if (p.firstFrame || p.detached || p.background || !p.source.equals(expected) || p.active.isEmpty()) return;
        p.player.pause(); p.viewport.setAlpha(0);
        try { JSONObject event = p.state("error");
            event.put("error", 4).put("message", "El video no envio imagen. Vuelve atras y vuelve a intentarlo.");
            p.events.emit(event); } catch (Exception ignored) {}
    }

    public static void updateMatrixOnLayout(NativePlayer p, View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        p.updateMatrix();
    }

    public static void invalidateOutlineOnLayout(NativePlayer p, View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        p.viewport.invalidateOutline();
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

    public void publishTracks(Tracks tracks) {
        // Lists are rebuilt in the same order as the JSON arrays, so page indexes line up with
        // selectTrack.
        audioTracks.clear(); textTracks.clear(); videoTracks.clear();
        JSONArray audio = new JSONArray(), subtitles = new JSONArray(), video = new JSONArray();
        List<Tracks.Group> groups = tracks.getGroups();
        for (int group = 0; group < groups.size(); group++) {
            Tracks.Group track = groups.get(group);
            for (int index = 0; index < track.length; index++) {
                // Only tracks the device can handle.
                if (track.getTrackSupport(index) != C.FORMAT_HANDLED) continue;
                Format format = track.getTrackFormat(index);
                try {
                    // The label falls back to the language, then to "Pista"; video entries add
                    // width, height and bitrate, with negative values sent as 0.
                    JSONObject entry = new JSONObject().put("language", format.language == null ? "" : format.language)
                        .put("label", format.label != null ? format.label : format.language != null ? format.language : "Pista")
                        .put("enabled", track.isTrackSelected(index));
                    switch (track.getType()) {
                        case C.TRACK_TYPE_AUDIO -> { audioTracks.add(new int[] { group, index }); audio.put(entry); }
                        case C.TRACK_TYPE_TEXT -> { textTracks.add(new int[] { group, index }); subtitles.put(entry); }
                        case C.TRACK_TYPE_VIDEO -> { videoTracks.add(new int[] { group, index });
                            video.put(entry.put("width", Math.max(0, format.width)).put("height", Math.max(0, format.height)).put("bitrate", Math.max(0, format.bitrate))); }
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
