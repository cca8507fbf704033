/*
 * Defers one of two PortalEngine calls that take two Strings; the constructor used fixes kind, so
 * the payload cast in run always matches.
 */
package com.brironor.xuperfreedom;

import org.mozilla.javascript.Function;

public final class PortalCallTask implements Runnable {
    public final int kind;
    public final String firstArg;
    public final String secondArg;
    public final Object payload;
    public final PortalEngine engine;

    @Override
    public final void run() {
        // kind 0 comes only from the String-payload constructor, kind 1 only from the
        // Function-payload one.
        switch (kind) {
            case 0 -> PortalEngine.callService(engine, firstArg, secondArg, (String) payload);
            default -> PortalEngine.deliverResponse(engine, (Function) payload, firstArg, secondArg);
        }
    }

    public PortalCallTask(PortalEngine engine, String firstArg, String secondArg, String payload) {
        this.kind = 0;
        this.engine = engine;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.payload = payload;
    }

    /**
     * Argument order differs from the call made in run, where the Function comes before both
     * Strings.
     */
    public PortalCallTask(PortalEngine engine, Function payload, String firstArg, String secondArg) {
        this.kind = 1;
        this.engine = engine;
        this.payload = payload;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
