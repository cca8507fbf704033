/*
 * Runnable that carries loosely typed arguments and, by kind, either runs a NativePlayer
 * seek-deadline handler or fires a PortalEngine timer with a Rhino Function.
 */
package com.brironor.xuperfreedom;

import org.mozilla.javascript.Function;

public final class DispatchTask implements Runnable {
    static final int KIND_SEEK_DEADLINE = 0;

    public final int kind;
    public final Object firstValue;
    public final int intValue;
    public final Object secondValue;

    public DispatchTask(Object firstValue, int intValue, Object secondValue, int kind) {
        this.kind = kind;
        this.firstValue = firstValue;
        this.intValue = intValue;
        this.secondValue = secondValue;
    }

    @Override
    public void run() {
        switch (kind) {
            // The casts rely on the constructor receiving values that match the kind; a mismatch
            // throws ClassCastException only when the task runs.
            case KIND_SEEK_DEADLINE -> NativePlayer.seekDeadlineExpired(
                intValue, (NativePlayer) firstValue, (String) secondValue
            );
            default -> PortalEngine.fireTimer(
                (PortalEngine) firstValue, intValue, (Function) secondValue
            );
        }
    }
}
