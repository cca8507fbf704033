/*
 * Adapts PortalEngine's static script helpers to one callable type: the variant fixed at
 * construction picks which helper invoke runs, and a ScriptFunctionAdapter exposes each instance
 * to Rhino. The same object acts as Rhino's ClassShutter, leaving class visibility to
 * PortalEngine.isClassAllowed.
 */
package com.brironor.xuperfreedom;

import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.mozilla.javascript.ClassShutter;

public final class ScriptBridge implements ScriptCallable, ClassShutter {
    public final int variant;

    public ScriptBridge(int variant) {
        this.variant = variant;
    }

    @Override
    public Object invoke(Object[] arguments) throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Variants 0 to 5 map to fixed helpers; any other value, negative included, falls to noop.
        return switch (variant) {
            case 0 -> PortalEngine.transcode(arguments);
            case 1 -> PortalEngine.randomHex(arguments);
            case 2 -> PortalEngine.tripleDesCrypt(arguments);
            case 3 -> PortalEngine.hash(arguments);
            case 4 -> PortalEngine.parseUrl(arguments);
            case 5 -> PortalEngine.resolveUrl(arguments);
            default -> PortalEngine.noop(arguments);
        };
    }
    @Override public boolean visibleToScripts(String className) { return PortalEngine.isClassAllowed(className); }

    /**
     * Returns the field as is; AppUpdater's API 28+ check treats null here as an unverifiable
     * signature.
     */
    public static SigningInfo defaultSigningInfo(PackageInfo packageInfo) {
        return packageInfo.signingInfo;
    }

}
