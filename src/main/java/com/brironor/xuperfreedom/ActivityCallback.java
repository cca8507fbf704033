/*
 * Routes JSON values back to MainActivity: kind 0 sends them to deliverEvent, any other kind to
 * deliverResult. AppUpdater's two listener fields share this type and differ only by kind.
 */
package com.brironor.xuperfreedom;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ActivityCallback implements Consumer<JSONObject> {
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(JSONObject value) {
        switch (kind) {
            default -> {
                MainActivity.deliverResult(activity, value);
                return;
            }
            case 0 -> {
                MainActivity.deliverEvent(activity, value);
                return;
            }
        }
    }
}
