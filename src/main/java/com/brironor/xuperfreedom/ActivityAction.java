/*
 * Runs one of four UI actions chosen by an integer code, so it can be posted as a Runnable. Codes
 * 0–2 act on the activity held by a JsBridge target, and any other code initializes a PortalEngine
 * target.
 */
package com.brironor.xuperfreedom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

public final class ActivityAction implements Runnable {
    public final Object target;
    public final int action;

    public ActivityAction(Object target, int action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public void run() {
        // Each branch casts target without a check, so a code paired with the wrong target type
        // throws ClassCastException.
        switch (action) {
            case 0:
                focusSearch(((JsBridge) target).activity);
                break;
            case 1:
                openSupport(((JsBridge) target).activity);
                break;
            case 2:
                exitApp(((JsBridge) target).activity);
                break;
            default:
                ((PortalEngine) target).initialize();
                break;
        }
    }

    private void focusSearch(MainActivity activity) {
        activity.web.requestFocus();
        // The WebView is focused first because showSoftInput acts on the view that holds focus.
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(activity.web, InputMethodManager.SHOW_IMPLICIT);
    }

    private void openSupport(MainActivity activity) {
        try {
            Intent email = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:support@helpdesk.example"));
            email.putExtra(Intent.EXTRA_SUBJECT, "Ayuda con Xuper Freedom");
            activity.startActivity(email);
        } catch (ActivityNotFoundException exception) {
            activity.javascript("window.XuperUpdates&&XuperUpdates.onSupport(false)");
        }
    }

    private void exitApp(MainActivity activity) {
        activity.finish();
    }
}
