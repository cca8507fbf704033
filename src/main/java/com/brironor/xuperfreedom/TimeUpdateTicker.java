package com.brironor.xuperfreedom;

public final class TimeUpdateTicker implements Runnable {
    public final NativePlayer player;

    public TimeUpdateTicker(NativePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        // Reposts itself every 250 ms unconditionally, so only removing it from player.main stops
        // the loop.
        if (!player.background && !player.active.isEmpty()) player.send("timeupdate");
        player.main.postDelayed(this, 250);
    }
}
