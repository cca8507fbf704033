/*
 * Carries one player command from the JS bridge, with its JSON arguments, player id and token.
 * When run, it dispatches the command to the matching method on the activity's media controller.
 * It does nothing once the activity is destroyed. Subtitle, audio and video track choices pass
 * only an index, while the other commands also pass the player id and token. Malformed JSON or any
 * exception from the controller is logged and swallowed, and an unknown command is ignored.
 */
package com.brironor.xuperfreedom;

import android.util.Log;

import org.json.JSONObject;

public final class PlayerCommandTask implements Runnable {
    public final JsBridge owner;

    public final String json;
    public final String playerId;

    public PlayerCommandTask(JsBridge owner, String json, String command, String playerId, int token) {
        this.owner = owner;
        this.json = json;
        this.command = command;
        this.playerId = playerId;
        this.token = token;
    }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        // The check happens at run time, so a task that executes after teardown has no effect.
        if (activity.destroyed) return;
        try {
            JSONObject args = new JSONObject(json);
            switch (command) {
                case "subtitle":
                    // A missing subtitle index becomes -1, whereas audio and video indexes default
                    // to 0 through optInt.
                    activity.media.selectSubtitle(args.optInt("index", -1));
                    break;
                case "retain":
                    activity.media.retain(playerId, token);
                    break;
                case "volume":
                    // Volume defaults to 1.0 and muted to false when absent.
                    activity.media.volume(playerId, token, args.optDouble("volume", 1.0), args.optBoolean("muted"));
                    break;
                case "load":
                    activity.media.load(playerId, token, args.optString("url"), args.optDouble("volume", 1.0),
                            args.optBoolean("muted"));
                    break;
                case "play":
                    activity.media.play(playerId, token);
                    break;
                case "rect":
                    activity.media.rect(playerId, token, args);
                    break;
                case "seek":
                    // A missing time reaches seek as NaN, the optDouble default.
                    activity.media.seek(playerId, token, args.optDouble("time"));
                    break;
                case "stop":
                    activity.media.stop(playerId, token);
                    break;
                case "audio":
                    activity.media.selectAudio(args.optInt("index"));
                    break;
                case "pause":
                    activity.media.pause(playerId, token);
                    break;
                case "video":
                    activity.media.selectVideo(args.optInt("index"));
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            Log.e("XuperPlayer", "Player command failed", exception);
        }
    }

    public final String command;
    public final int token;
}
