/*
 * Implemented by ScriptBridge and called by ScriptFunctionAdapter; the throws clause lets helper
 * exceptions pass through so the adapter can turn them into script errors.
 */
package com.brironor.xuperfreedom;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

@FunctionalInterface
public interface ScriptCallable {
    Object invoke(Object[] arguments) throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
}
