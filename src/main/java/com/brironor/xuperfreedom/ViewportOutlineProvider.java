/*
 * Clips the player's viewport to a rectangle of its own size with rounded corners of the player's
 * current corner radius.
 */
package com.brironor.xuperfreedom;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ViewportOutlineProvider extends ViewOutlineProvider {
    public final NativePlayer player;

    public ViewportOutlineProvider(NativePlayer player) {
        this.player = player;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), player.corner);
    }
}
