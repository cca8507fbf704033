/*
 * Exposes a ScriptCallable to Rhino as a function: script arguments go straight to invoke, while
 * context, scope and this are ignored.
 */
package com.brironor.xuperfreedom;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class ScriptFunctionAdapter extends BaseFunction {
    public final ScriptCallable target;

    public ScriptFunctionAdapter(ScriptCallable target) {
        this.target = target;
    }

    @Override
    public final Object call(Context context, Scriptable scope, Scriptable thisObject, Object[] arguments) {
        try {
            return target.invoke(arguments);
        } catch (Exception e) {
            // Any Exception becomes a script runtime error, using toString when the message is
            // null.
            throw Context.reportRuntimeError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
