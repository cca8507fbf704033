/*
 * Receives playback callbacks for one NativePlayer and turns the relevant ones into page-facing
 * events: named events through player.send and JSON messages through the Events sink. It keeps the
 * player's prepared, firstFrame and seekingFrame flags consistent with the pending frameDeadline
 * callback on player.main. It also recomputes the matrix when a new video size arrives. Most
 * callbacks are left empty.
 */
package com.brironor.xuperfreedom;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class PlayerEventAdapter implements Player.Listener {
    public final NativePlayer player;
    public final NativePlayer.Events events;

    public PlayerEventAdapter(NativePlayer player, NativePlayer.Events events) {
        this.player = player;
        this.events = events;
    }

    @Override
    public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        // The screen stays awake only while playing, and the event is sent only when player.active
        // is not empty.
        player.viewport.setKeepScreenOn(playing);
        if (!player.active.isEmpty()) player.send(playing ? "playing" : "pause");
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        // Width is the product of the size's width and pixel ratio, and both dimensions are clamped to at
        // least 1 before updateMatrix runs.
        player.vw = Math.max(1f, size.width * size.pixelWidthHeightRatio);
        player.vh = Math.max(1, size.height);
        player.updateMatrix();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (player.active.isEmpty()) return;
        if (state == Player.STATE_BUFFERING) player.send("waiting");
        if (state == Player.STATE_READY) {
            // loadedmetadata and loadeddata go out once per preparation, guarded by prepared,
            // while canplay is sent on every STATE_READY; onPlayerError clears prepared, so a later
            // STATE_READY sends them again.
            if (!player.prepared) {
                player.prepared = true;
                player.send("loadedmetadata");
                player.send("loadeddata");
            }
            player.send("canplay");
        }
        if (state == Player.STATE_ENDED) player.send("ended");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // While a frame seek is pending, seeked is held back here and sent by onRenderedFirstFrame once the frame
        // arrives, so it is not reported twice.
        if (!player.seekingFrame
            && (reason == Player.DISCONTINUITY_REASON_SEEK
            || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT)) {
            player.send("seeked");
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        player.publishTracks(tracks);
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
    }

    @Override
    public void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public void onTrackSelectionParametersChanged(TrackSelectionParameters trackSelectionParameters) {
    }

    @Override
    public void onCues(List<Cue> cues) {
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        StringBuilder text = new StringBuilder();
        // Non-null cue texts are joined with newlines, and an empty group emits an empty cue
        // string.
        Iterator<Cue> cues = cueGroup.cues.listIterator(0);
        while (cues.hasNext()) {
            Cue cue = cues.next();
            if (cue.text == null) continue;
            if (text.length() > 0) text.append('\n');
            text.append(cue.text);
        }
        try {
            JSONObject message = player.state("cue");
            message.put("cue", text.toString());
            events.emit(message);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public void onVolumeChanged(float volume) {
    }

    @Override
    public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public void onIsLoadingChanged(boolean loading) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onRenderedFirstFrame() {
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
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaylistMetadataChanged(MediaMetadata playlistMetadata) {
    }

    @Override
    public void onPlayerError(PlaybackException error) {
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
            // The error code is 3 when the error's errorCode is at least 4000 and 2 otherwise; the
            // message comes from its getErrorCodeName method.
            message.put("error", error.errorCode >= 4000 ? 3 : 2)
                .put("message", error.getErrorCodeName());
            events.emit(message);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public void onMetadata(Metadata metadata) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

}
