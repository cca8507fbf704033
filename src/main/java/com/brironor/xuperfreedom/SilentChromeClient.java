/*
 * Returning true marks every WebView console message as handled, so none reaches default console
 * logging.
 */
package com.brironor.xuperfreedom;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public final class SilentChromeClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage message) {
        return true;
    }
}
