/*
 * Forwards every player event JSON object to MainActivity.onPlayerEvent for the activity given at
 * construction, keeping no state.
 */
package com.brironor.xuperfreedom;

import org.json.JSONObject;

public final class PlayerEventBridge implements NativePlayer.Events, EventSink {
    public final MainActivity activity;

    public PlayerEventBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void emit(JSONObject event) {
        MainActivity.onPlayerEvent(activity, event);
    }
}
