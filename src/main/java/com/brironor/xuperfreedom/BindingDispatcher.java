/*
 * Routes a script call to one PortalEngine static handler chosen by the fixed kind number, passing
 * the engine and the raw script arguments through unchanged.
 */
package com.brironor.xuperfreedom;

import org.json.JSONException;

public final class BindingDispatcher implements ScriptCallable {
    public final int kind;
    public final PortalEngine engine;

    public BindingDispatcher(PortalEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final Object invoke(Object[] args) throws JSONException {
        switch (kind) {
            case 0:
                return PortalEngine.diagnoseAsync(engine, args);
            case 1:
                return PortalEngine.scheduleTimer(engine, args);
            case 2:
                return PortalEngine.cancelTimer(engine, args);
            case 3:
                return PortalEngine.httpRequest(engine, args);
            // Any kind other than 0 to 3 lands here; PortalEngine binds reply with kind 4.
            default:
                return PortalEngine.replyToPage(engine, args);
        }
    }
}
