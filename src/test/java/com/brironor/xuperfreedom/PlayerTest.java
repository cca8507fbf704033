/*
 * Drives NativePlayer through JsBridge.player commands as the page would, and reads the
 * AndroidReceiver.player scripts the activity queues for the page, under Robolectric's fake main
 * looper. Each test first gets a stream URL from the portal's stream reply through bridge.service,
 * then loads it with a token. Every command targets player id "p", and events echo the id and
 * token back. Two tests first register H.264 and AAC decoders through the codec shadows, because
 * they need track lists, cues or decoder counters.
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.Outline;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Harness {
    /**
     * The prefix of every script that carries a player event.
     */
    private static final String EVENT = "AndroidReceiver.player(";

    private NativePlayer media;

    @Before
    public void prepare() {
        // Clears MediaCodecUtil's cached decoder lists so this test's lookups see the current
        // shadow codec list.
        MediaCodecUtil.clearDecoderInfoCache();
        media = activity.media;
    }

    /**
     * The device's decoders: stand-ins that Robolectric's codec shadows run, so H.264 and AAC count
     * as playable. AAC frames come out as 1024 silent mono samples.
     */
    private static void installDecoders() {
        // The video decoder advertises the AVC Baseline profile at level 4.
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        // The video decoder copies each input buffer straight to its output.
        decoder(MediaFormat.createVideoFormat("video/avc", 1920, 1080), new MediaCodecInfo.CodecProfileLevel[] { baseline },
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // The audio decoder declares no profile levels. Moving position to limit marks the whole
        // input as consumed.
        decoder(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new MediaCodecInfo.CodecProfileLevel[0],
                new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[2048]);
                }));
    }

    /**
     * Registers a decoder, not an encoder, named after the MIME type, with the format's
     * capabilities. Only video formats get a color format, YUV420Flexible; audio gets null.
     */
    private static void decoder(MediaFormat format, MediaCodecInfo.CodecProfileLevel[] levels, ShadowMediaCodec.CodecConfig codec) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        String name = "stand-in." + mime;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(mime.startsWith("video/")
                                ? new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible } : null)
                        .build())
                .build());
        // addDecoder ties the registered name to the codec behavior. The cache is then cleared
        // again, so decoders added after prepare are also found.
        ShadowMediaCodec.addDecoder(name, codec);
        MediaCodecUtil.clearDecoderInfoCache();
    }

    /** The player URL the page gets in the portal's stream reply. */
    private String stream(String id) throws Exception {
        // The request id is s- plus the stream id, and the reply is matched on that same id in the
        // prefix below.
        bridge.service("s-" + id, "stream", new JSONObject().put("id", id).toString());
        // payload cuts the JSON object out of the reply script, and its stream field is the URL
        // the player loads.
        return Harness.payload(Harness.next(activity, "AndroidReceiver.service(\"s-" + id + "\",")).getString("stream");
    }

    private void command(String command, int token, JSONObject data) {
        bridge.player(command, "p", token, data.toString());
    }

    private void load(String url, int token) throws Exception {
        // Every load asks for full volume with sound on.
        command("load", token, new JSONObject().put("url", url).put("volume", 1).put("muted", false));
    }

    /**
     * Matches an event by its "event":"name" text. next removes the match from the queue, so
     * asking for the same name again waits for a new event.
     */
    private JSONObject event(String name) throws Exception {
        return Harness.payload(Harness.next(activity, EVENT, "\"event\":\"" + name + "\""));
    }

    @Test
    public void aRegisteredStreamLoadsAndPlaysToTheEnd() throws Exception {
        load(stream("m1"), 1);
        JSONObject loadstart = event("loadstart");
        assertEquals("p", loadstart.getString("id"));
        assertEquals(1, loadstart.getInt("token"));
        // loadstart already reports 30 seconds, while loadedmetadata below reports about 29.9
        // seconds.
        assertEquals(30, loadstart.getDouble("duration"), 0.001);
        event("play");
        event("waiting");
        assertEquals(29.9, event("loadedmetadata").getDouble("duration"), 0.1);
        event("loadeddata");
        assertEquals(4, event("canplay").getInt("ready"));
        // The loaded media item carries the MPEG transport stream MIME type.
        assertEquals("video/mp2t", media.player.getCurrentMediaItem().localConfiguration.mimeType);
        assertTrue(event("timeupdate").getDouble("time") >= 0);

        // Seeking to 27 of about 30 seconds lets the end arrive quickly. ended then reports
        // paused, with time equal to duration within 0.1 second.
        command("seek", 1, new JSONObject().put("time", 27));
        event("seeking");
        JSONObject ended = event("ended");
        assertTrue(ended.getBoolean("paused"));
        assertEquals(ended.getDouble("duration"), ended.getDouble("time"), 0.1);
    }

    @Test
    public void otherSchemesAreIgnoredTheIntroIsBundledAndAFailedStreamIsAnError() throws Exception {
        // A file: URL is ignored: after 100 ms there is no active player and no player event has
        // been queued.
        load("file:///etc/hosts", 1);
        Harness.idle(100);
        assertEquals("", media.active);
        assertFalse(activity.deferred.stream().anyMatch(script -> script.startsWith(EVENT)));

        // The intro URL on another host is served from the bundled asset, as actualSource shows,
        // and it lasts about 2 seconds.
        load("https://app.player.example/assets/intro.mp4", 2);
        assertEquals(2, event("loadedmetadata").getDouble("duration"), 0.1);
        assertEquals("asset:///web/assets/freedom/intro.mp4", media.actualSource);

        // The provider answers this media path with an HTTP error, which reaches the page as error
        // 2 with the player's error code name.
        load("https://provider.example/media/clip.ts", 3);
        JSONObject error = event("error");
        assertEquals(2, error.getInt("error"));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("message"));
    }

    @Test
    public void noFrameWithinThirtySecondsIsError4() throws Exception {
        load(stream("m1"), 1);
        event("canplay");
        // 300 steps of 100 ms move the fake clock 30 seconds. The real 1 ms sleep lets player
        // threads run between steps.
        for (int step = 0; step < 300; step++) {
            Harness.idle(100);
            Harness.sleep(1);
        }
        JSONObject error = event("error");
        assertEquals(4, error.getInt("error"));
        assertEquals("El video no envio imagen. Vuelve atras y vuelve a intentarlo.", error.getString("message"));
        // After error 4 the player no longer wants to play.
        assertFalse(media.wantsPlay());
    }

    @Test
    public void tracksAreListedAndSelectedAndCuesReachThePage() throws Exception {
        installDecoders();
        load(stream("m2"), 1);
        // The tracks event lists one audio track, a Spanish subtitle and a video track 320 wide.
        JSONObject tracks = event("tracks");
        assertEquals(1, tracks.getJSONArray("audio").length());
        assertEquals("es", tracks.getJSONArray("subtitles").getJSONObject(0).getString("language"));
        assertEquals(320, tracks.getJSONArray("video").getJSONObject(0).getInt("width"));

        command("subtitle", 1, new JSONObject().put("index", 0));
        // After subtitle 0 is selected, the first cue's text reaches the page.
        assertEquals("Primer subtítulo", Harness.payload(Harness.next(activity, EVENT, "\"cue\":\"Primer")).getString("cue"));
        command("audio", 1, new JSONObject().put("index", 0));
        command("video", 1, new JSONObject().put("index", 0));
        Harness.idle(10);
        List<Integer> overridden = new ArrayList<>();
        // Collects the track type of every override group, so the check covers text, audio and
        // video together.
        media.selector.getParameters().overrides.keySet().forEach(group -> overridden.add(group.type));
        assertTrue(overridden.containsAll(List.of(C.TRACK_TYPE_TEXT, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO)));
        // Index -1 disables the text track type rather than adding an override.
        command("subtitle", 1, new JSONObject().put("index", -1));
        Harness.idle(10);
        assertTrue(media.selector.getParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test
    public void playPauseSeekAndVolumeActForTheOwner() throws Exception {
        load(stream("m1"), 1);
        event("canplay");
        // Token 2 is not the token the stream was loaded with, so this pause is ignored and
        // playback is still wanted.
        command("pause", 2, new JSONObject());
        Harness.idle(10);
        assertTrue(media.wantsPlay());
        command("pause", 1, new JSONObject());
        event("pause");
        assertFalse(media.wantsPlay());
        command("play", 1, new JSONObject());
        event("play");
        assertTrue(media.wantsPlay());

        command("volume", 1, new JSONObject().put("volume", 0.5).put("muted", true));
        event("volumechange");
        // While muted, the player's volume is 0 even though the command sends 0.5. Unmuting
        // restores 0.5.
        assertEquals(0f, media.player.getVolume(), 0f);
        command("volume", 1, new JSONObject().put("volume", 0.5).put("muted", false));
        event("volumechange");
        assertEquals(0.5f, media.player.getVolume(), 0f);

        // 500 seconds is past the roughly 30 second duration, and the asserts expect a position
        // one second before the end, with ready 2 on seeking.
        command("seek", 1, new JSONObject().put("time", 500));
        assertEquals(2, event("seeking").getInt("ready"));
        assertEquals(media.playbackDuration() - 1000, media.playbackPosition(), 100);
        // Marks a frame as already shown with no seek frame awaited, so a seek 0.1 second ahead
        // completes with seeked and leaves seekingFrame false.
        media.seekingFrame = false;
        media.firstFrame = true;
        long position = media.playbackPosition();
        command("seek", 1, new JSONObject().put("time", position / 1000.0 + 0.1));
        event("seeking");
        event("seeked");
        assertFalse(media.seekingFrame);
    }

    @Test
    public void stopIgnoresOlderTokensAndWaitsForAHandoff() throws Exception {
        load(stream("m1"), 5);
        event("canplay");
        // Token 4 is older than the load's token 5, so even after 400 ms the player stays active.
        command("stop", 4, new JSONObject());
        Harness.idle(400);
        assertEquals("p", media.active);

        // After retain, pause and stop with the current token leave playback wanted and the
        // viewport visible for 10 ms. The viewport is hidden after 50 ms more, and the player
        // stays active for a further 1000 ms before emptied clears it.
        command("retain", 5, new JSONObject());
        command("pause", 5, new JSONObject());
        command("stop", 5, new JSONObject());
        Harness.idle(10);
        assertTrue(media.wantsPlay());
        assertEquals(View.VISIBLE, media.viewport.getVisibility());
        Harness.idle(50);
        assertEquals(View.INVISIBLE, media.viewport.getVisibility());
        Harness.idle(1000);
        assertEquals("p", media.active);
        event("emptied");
        assertEquals("", media.active);

        load(stream("m1"), 6);
        event("canplay");
        // Without retain, the same stop hides the viewport within 10 ms.
        command("stop", 6, new JSONObject());
        Harness.idle(10);
        assertEquals(View.INVISIBLE, media.viewport.getVisibility());
        event("emptied");
    }

    @Test
    public void rectPlacesScalesRotatesAndRoundsTheViewport() throws Exception {
        load(stream("m1"), 1);
        event("canplay");
        // The host's WebView is never laid out; on a device it has the screen's width.
        activity.web.setRight(1280);
        // The page is 640 wide and the WebView 1280, a factor of 2, so the 400x300 box at 10,20
        // becomes 800x600 at 20,40, and radius 8 becomes 16. The asserts also expect alpha 0.
        JSONObject rect = new JSONObject().put("visible", true).put("x", 10).put("y", 20).put("w", 400).put("h", 300)
                .put("viewport", 640).put("radius", 8).put("fit", "contain");
        command("rect", 1, rect);
        Harness.idle(10);
        assertEquals(800, media.viewport.getLayoutParams().width);
        assertEquals(600, media.viewport.getLayoutParams().height);
        assertEquals(20f, media.viewport.getTranslationX(), 0.01f);
        assertEquals(40f, media.viewport.getTranslationY(), 0.01f);
        assertEquals(0f, media.viewport.getAlpha(), 0f);
        Outline outline = new Outline();
        media.viewport.getOutlineProvider().getOutline(media.viewport, outline);
        assertEquals(16f, outline.getRadius(), 0.01f);
        float[] scale = new float[9];
        media.texture.getTransform(new Matrix()).getValues(scale);
        // contain fits the 16:9 picture (1.778) inside an 800x600 box (1.333): the height shrinks
        // to 1.333/1.778 = 0.75.
        assertEquals(0.75f, scale[Matrix.MSCALE_Y], 0.01f);

        // With rotation -90 the box is 600 wide, and its X shift grows by (800-600)/2 = 100. cover
        // on the turned box, aspect 0.75, widens X by 1.778/0.75, about 2.37.
        command("rect", 1, rect.put("rotation", -90).put("fit", "cover"));
        Harness.idle(10);
        assertEquals(600, media.viewport.getLayoutParams().width);
        assertEquals(-90f, media.viewport.getRotation(), 0f);
        assertEquals(20f + 100f, media.viewport.getTranslationX(), 0.01f);
        media.texture.getTransform(new Matrix()).getValues(scale);
        assertEquals(1.778f / 0.75f, scale[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void theActivityInTheBackgroundPausesAndResumesOnlyWhatWasPlaying() throws Exception {
        load(stream("m1"), 1);
        event("canplay");
        // Going to the background stops a stream that was playing, and resume starts it again.
        controller.pause();
        assertFalse(media.wantsPlay());
        controller.resume();
        assertTrue(media.wantsPlay());

        command("pause", 1, new JSONObject());
        event("pause");
        // A stream the page had paused stays paused after a background-and-resume cycle.
        controller.pause();
        controller.resume();
        assertFalse(media.wantsPlay());
    }

    @Test
    public void seekingATransportStreamFetchesFromUpToFifteenSecondsEarlier() throws Exception {
        installDecoders();
        load(stream("m1"), 1);
        event("canplay");
        command("seek", 1, new JSONObject().put("time", 25));
        event("seeking");
        // The first seek's own canplay: the next one then belongs to the second seek.
        event("canplay");
        // Counts only the input buffers queued since the first seek settled.
        int before = media.player.getVideoDecoderCounters().queuedInputBufferCount;
        command("seek", 1, new JSONObject().put("time", 20));
        event("seeking");
        event("canplay");
        // 25 frames a second: reading from 5 s gives the decoder some 375 frames to reach 20 s.
        int decoded = media.player.getVideoDecoderCounters().queuedInputBufferCount - before;
        // The assert asks for more than 250 buffers, below the roughly 375 expected from reading
        // 15 seconds earlier.
        assertTrue("decoded " + decoded, decoded > 250);
    }
}
