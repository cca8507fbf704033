/*
 * Defers one call as a Runnable: kind 0 passes a File to AppUpdater.launchInstaller, any other
 * kind passes a String to MainActivity.handleDeferredText.
 */
package com.brironor.xuperfreedom;

import java.io.File;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DeferredAction(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // target and argument are cast per kind, so a mismatched pair fails with
        // ClassCastException when run, not when built.
        switch (kind) {
            case 0 -> AppUpdater.launchInstaller((AppUpdater) target, (File) argument);
            default -> MainActivity.handleDeferredText((MainActivity) target, (String) argument);
        }
    }
}
