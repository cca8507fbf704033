/*
 * Defers one PortalEngine operation with its engine, argument and script callback Function. kind 0
 * passes a String to invokeWithString, kind 1 passes a String to runDiagnosis, and any other kind
 * passes a JSONObject to performRequest.
 */
package com.brironor.xuperfreedom;

import org.json.JSONObject;
import org.mozilla.javascript.Function;

public final class PortalTask implements Runnable {
    public final int kind;
    public final Function callback;
    public final PortalEngine engine;
    public final Object argument;

    public PortalTask(PortalEngine engine, Object argument, Function callback, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.argument = argument;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> PortalEngine.invokeWithString(engine, (String) argument, callback);
            case 1 -> PortalEngine.runDiagnosis(engine, (String) argument, callback);
            default -> PortalEngine.performRequest(engine, (JSONObject) argument, callback);
        }
    }

    /**
     * Shortcut that always builds the kind 0 task with a String argument.
     */
    public PortalTask(PortalEngine engine, String argument, Function callback) {
        this.kind = 0;
        this.engine = engine;
        this.callback = callback;
        this.argument = argument;
    }
}
