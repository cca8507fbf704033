/*
 * Runnable that defers one of three NativePlayer handlers, chosen by kind, until it is run,
 * passing the player and the playerId captured when it was created.
 */
package com.brironor.xuperfreedom;

public final class NativePlayerTask implements Runnable {
    static final int KIND_HIDE_IF_DETACHED = 0;
    static final int KIND_CLEAR_IF_DETACHED = 1;
    static final int KIND_FRAME_EXPIRED = 2;

    public final int kind;
    public final NativePlayer player;
    public final String playerId;

    public NativePlayerTask(int kind, NativePlayer player, String playerId) {
        this.kind = kind;
        this.player = player;
        this.playerId = playerId;
    }

    @Override
    public void run() {
        switch (kind) {
            case KIND_HIDE_IF_DETACHED -> NativePlayer.hideIfDetached(player, playerId);
            case KIND_CLEAR_IF_DETACHED -> NativePlayer.clearIfDetached(player, playerId);
            // Any kind other than 0 or 1 runs the frame-deadline handler.
            default -> NativePlayer.frameDeadlineExpired(player, playerId);
        }
    }
}
