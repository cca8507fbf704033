/*
 * Forwards a view's layout changes, with the view and all eight coordinates, to a NativePlayer
 * static handler chosen by kind: kind 0 updates the matrix, and any other kind invalidates the
 * outline.
 */
package com.brironor.xuperfreedom;

import android.view.View;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    static final int KIND_UPDATE_MATRIX = 0;

    public final int kind;
    public final NativePlayer player;

    /**
     * Arguments come player first and kind second, the reverse of NativePlayerTask.
     */
    public LayoutChangeListener(NativePlayer player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public void onLayoutChange(
        View view,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    ) {
        switch (kind) {
            case KIND_UPDATE_MATRIX -> NativePlayer.updateMatrixOnLayout(
                player, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
            );
            default -> NativePlayer.invalidateOutlineOnLayout(
                player, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom
            );
        }
    }
}
