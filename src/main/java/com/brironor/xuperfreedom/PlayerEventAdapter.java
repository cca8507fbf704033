/*
 * Receives playback callbacks for one NativePlayer and turns the relevant ones into page-facing
 * events: named events through player.send and JSON messages through the Events sink. It keeps the
 * player's prepared, firstFrame and seekingFrame flags consistent with the pending frameDeadline
 * callback on player.main. It also recomputes the matrix when a new video size arrives. Most
 * callbacks are left empty.
 */
package com.brironor.xuperfreedom;

import i.a1_2;
import i.b2_2;
import i.c1_2;
import i.d1_2;
import i.e1_2;
import i.f1_2;
import i.p0_2;
import i.p1_2;
import i.s0_2;
import i.u0_2;
import i.v1_2;
import i.x1_2;
import i.z0_2;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class PlayerEventAdapter implements e1_2 {
    public final NativePlayer player;
    public final NativePlayer.Events events;

    public PlayerEventAdapter(NativePlayer player, NativePlayer.Events events) {
        this.player = player;
        this.events = events;
    }

    @Override
    public void A(i.f_2 metadata) {
    }

    @Override
    public void Q(boolean playing) {
        // The screen stays awake only while playing, and the event is sent only when player.active
        // is not empty.
        player.viewport.setKeepScreenOn(playing);
        if (!player.active.isEmpty()) player.send(playing ? "playing" : "pause");
    }

    @Override
    public void b(b2_2 size) {
        // Width is the product of the size's a and c fields, and both dimensions are clamped to at
        // least 1 before updateMatrix runs.
        player.vw = Math.max(1f, size.a * size.c);
        player.vh = Math.max(1, size.b);
        player.updateMatrix();
    }

    @Override
    public void c(int trackType) {
    }

    @Override
    public void z(int state) {
        if (player.active.isEmpty()) return;
        if (state == 2) player.send("waiting");
        if (state == 3) {
            // loadedmetadata and loadeddata go out once per preparation, guarded by prepared,
            // while canplay is sent on every state 3; B clears prepared, so a later state 3 sends
            // them again.
            if (!player.prepared) {
                player.prepared = true;
                player.send("loadedmetadata");
                player.send("loadeddata");
            }
            player.send("canplay");
        }
        if (state == 4) player.send("ended");
    }

    @Override
    public void I(u0_2 playbackParameters) {
    }

    @Override
    public void L(z0_2 error) {
    }

    @Override
    public void f(int reason, f1_2 oldPosition, f1_2 newPosition) {
        // While a frame seek is pending, seeked is held back here and sent by r once the frame
        // arrives, so it is not reported twice.
        if (!player.seekingFrame
            && (reason == 1
            || reason == 2)) {
            player.send("seeked");
        }
    }

    @Override
    public void t(x1_2 tracks) {
        player.publishTracks(tracks);
    }

    @Override
    public void y(int colorSpace) {
    }

    @Override
    public void d(int colorRange) {
    }

    @Override
    public void v(int trackType, boolean enabled) {
    }

    @Override
    public void g(v1_2 trackSelectionParameters) {
    }

    @Override
    public void u(List cues) {
    }

    @Override
    public void P(k.c_2 cueGroup) {
        StringBuilder text = new StringBuilder();
        // Non-null cue texts are joined with newlines, and an empty group emits an empty cue
        // string.
        Iterator cues = cueGroup.a.listIterator(0);
        while (cues.hasNext()) {
            k.b_2 cue = (k.b_2) cues.next();
            if (cue.a == null) continue;
            if (text.length() > 0) text.append('\n');
            text.append(cue.a);
        }
        try {
            JSONObject message = player.state("cue");
            message.put("cue", text.toString());
            events.emit(message);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void O(p1_2 timeline, int reason) {
    }

    @Override
    public void l(int reason, p0_2 oldMediaItem) {
    }

    @Override
    public void x(float playbackSpeed) {
    }

    @Override
    public void s(boolean skipSilenceEnabled) {
    }

    @Override
    public void h(boolean loading) {
    }

    @Override
    public void p(boolean shuffleModeEnabled) {
    }

    @Override
    public void r() {
        // A new frame finishes any pending frame seek and cancels and forgets the pending
        // frameDeadline callback before firstframe is sent.
        player.firstFrame = true;
        if (player.seekingFrame) {
            player.seekingFrame = false;
            player.send("seeked");
        }
        if (player.frameDeadline != null) {
            player.main.removeCallbacks(player.frameDeadline);
        }
        player.frameDeadline = null;
        player.send("firstframe");
    }

    @Override
    public void i(int reason) {
    }

    @Override
    public void e(s0_2 playerError) {
    }

    @Override
    public void B(z0_2 summary) {
        // On error every frame flag is reset, the deadline is cancelled and the viewport becomes
        // fully transparent.
        player.seekingFrame = false;
        if (player.frameDeadline != null) {
            player.main.removeCallbacks(player.frameDeadline);
        }
        player.frameDeadline = null;
        player.firstFrame = false;
        player.prepared = false;
        player.viewport.setAlpha(0f);
        try {
            JSONObject message = player.state("error");
            // The error code is 3 when the summary's h value is at least 4000 and 2 otherwise; the
            // message comes from its a method.
            message.put("error", summary.h >= 4000 ? 3 : 2)
                .put("message", summary.a());
            events.emit(message);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void E(boolean canAdvance) {
    }

    @Override
    public void w(int trackType, boolean enabled) {
    }

    @Override
    public void j(d1_2 exception) {
    }

    @Override
    public void J(a1_2 error) {
    }

    @Override
    public void n(c1_2 metadata) {
    }

    @Override
    public void m(s0_2 mediaMetadata) {
    }

    @Override
    public void F(int width, int height) {
    }

}
