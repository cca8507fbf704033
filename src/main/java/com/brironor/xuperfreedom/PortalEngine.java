package com.brironor.xuperfreedom;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

final class PortalEngine implements AutoCloseable {
    final Context app;
    final Network network;
    final EventSink reply;
    final ScheduledExecutorService worker = Executors
        .newSingleThreadScheduledExecutor(new EngineThreadFactory(0));
    final ExecutorService io = Executors
        .newFixedThreadPool(3, new EngineThreadFactory(1));
    final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();
    Scriptable scope;
    int timerId = 0;
    volatile boolean closed;

    public PortalEngine(Context app, Network network, EventSink reply) {
        this.app = app;
        this.network = network;
        this.reply = reply;
        worker.execute(new ActivityAction(this, 3));
    }

    public static Thread createProtocolThread(Runnable r) {
        return new Thread(r, "portal-protocol");
    }

    public static Thread createHttpThread(Runnable r) {
        return new Thread(r, "portal-http");
    }

    public void request(String id, String method, String params) {
        if (closed) return;
        worker.execute(new PortalCallTask(this, id, method, params));
    }

    public static void performRequest(PortalEngine p, JSONObject options,
                                      Function cb) {
        String error = null;
        String response;
        try {
            response = p.network.request(options).toString();
        }
        catch (Exception e) {
            error = e.getMessage();
            response = null;
        }
        // The script callback has to run on the single script thread.
        if (!p.closed) p.worker.execute(new PortalCallTask(p, cb, error, response));
    }

    public static void deliverResponse(PortalEngine p, Function cb,
                                       String error, String response) {
        p.invoke(cb, new Object[] { error, response });
    }

    public static void fireTimer(PortalEngine p, int timerKey,
                                 Function callback) {
        p.timers.remove(timerKey);
        p.invoke(callback, new Object[0]);
    }

    public void bind(Scriptable scope, String name, ScriptCallable callback) {
        ScriptableObject.putProperty(scope, name, new ScriptFunctionAdapter(callback));
    }

    @Override
    public void close() {
        closed = true;
        worker.shutdownNow();
        io.shutdownNow();
    }

    public static Object cancelTimer(PortalEngine p, Object[] a) {
        ScheduledFuture<?> f = p.timers.remove((int)org.mozilla.javascript.Context.toNumber(a[0]));
        if (f != null) f.cancel(false);
        return null;
    }

    public static void callService(PortalEngine p, String id,
                                   String serviceMethod, String params) {
        Scriptable scope = p.scope;
        if (scope == null) {
            MainActivity.sendReply(((PlayerEventBridge)p.reply).activity, id,
                        "{\"returnValue\":false,\"errorText\":\"No se pudo iniciar el servicio Android\"}");
            return;
        }
        Function service = (Function)ScriptableObject.getProperty(scope, "service");
        p.invoke(service, new Object[] { id, serviceMethod, params });
    }

    public static Object replyToPage(PortalEngine p, Object[] a) {
        MainActivity.sendReply(((PlayerEventBridge)p.reply).activity, str(a, 0), str(a, 1));
        return null;
    }

    public static Object httpRequest(PortalEngine p, Object[] a) throws JSONException {
        JSONObject options = new JSONObject(str(a, 0));
        Function cb = (Function)a[1];
        p.io.execute(new PortalTask(p, options, cb, 2));
        return null;
    }

    public static byte[] decode(String input, String enc) {
        switch (enc.toLowerCase(Locale.ROOT)) {
            case "ascii":
            case "binary":
            case "latin1":
                return input.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            case "hex": {
                byte[] r = new byte[input.length() / 2];
                for (int i = 0; i < r.length; i++) {
                    int p = i * 2;
                    r[i] = (byte)Integer
                        .parseInt(input.substring(p, p + 2), 16);
                }
                return r;
            }
            case "base64":
                return Base64.decode(input, Base64.DEFAULT);
            default:
                return input.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    // Scripts are not allowed to reach any Java class.
    public static boolean isClassAllowed(String name) {
        return false;
    }

    public static Object noop(Object[] a) {
        return null;
    }

    public static Object scheduleTimer(PortalEngine p,
                                       Object[] a) {
        Function cb = (Function)a[0];
        int id = ++p.timerId;
        long delay = Math.max(0, (long)org.mozilla.javascript.Context
                              .toNumber(a[1]));
        p.timers.put(id, p.worker.schedule(new DispatchTask(p, id, cb, 1),
                                         delay, TimeUnit.MILLISECONDS));
        return id;
    }

    public static Object transcode(Object[] a) {
        return encode(decode(str(a, 0), str(a, 1)), str(a, 2));
    }

    public static String str(Object[] a, int i) {
        return i < a.length ?
            org.mozilla.javascript.Context.toString(a[i]) : "";
    }

    public static String encode(byte[] input, String enc) {
        switch (enc.toLowerCase(Locale.ROOT)) {
            case "ascii":
            case "binary":
            case "latin1":
                return new String(input, java.nio.charset.StandardCharsets.ISO_8859_1);
            case "base64":
                return Base64.encodeToString(input, Base64.NO_WRAP);
            case "hex": {
                char[] hex = new char[input.length * 2];
                char[] alphabet = "0123456789abcdef".toCharArray();
                for (int i = 0; i < input.length; i++) {
                    int value = input[i] & 255;
                    hex[i * 2] = alphabet[value >>> 4];
                    hex[i * 2 + 1] = alphabet[value & 15];
                }
                return new String(hex);
            }
            default:
                return new String(input, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public static Object tripleDesCrypt(Object[] a)
        throws InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException,
               NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        int mode = str(a, 0).equals("encrypt") ? Cipher.ENCRYPT_MODE :
            Cipher.DECRYPT_MODE;
        cipher.init(mode,
                    new SecretKeySpec(decode(str(a, 1), "hex"), "DESede"));
        return encode(cipher.doFinal(decode(str(a, 2), "hex")),
                      "hex");
    }

    public static Object hash(Object[] a)
        throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance(str(a, 0));
        return encode(d.digest(decode(str(a, 1), "hex")),
                      "hex");
    }

    public static Object diagnoseAsync(PortalEngine p, Object[] a) {
        String id = str(a, 0);
        Function cb = (Function)a[1];
        p.io.execute(new PortalTask(p, id, cb, 1));
        return null;
    }

    public static void runDiagnosis(PortalEngine p, String target,
                                    Function cb) {
        String result = "{\"returnValue\":false,\"errorText\":\"No se pudo completar el diagn\u00f3stico\"}";
        try {
            result = p.network.diagnose(target).toString();
        }
        catch (Exception ignored) {
        }
        if (!p.closed) p.worker.execute(new PortalTask(p, result, cb));
    }

    public static void invokeWithString(PortalEngine p, String result,
                                        Function cb) {
        p.invoke(cb, new Object[] { result });
    }

    public static Object randomHex(Object[] a) {
        byte[] r = new byte[(int)org.mozilla.javascript.Context
                            .toNumber(a[0])];
        new SecureRandom().nextBytes(r);
        return encode(r, "hex");
    }

    public static Object parseUrl(Object[] a)
        throws URISyntaxException, JSONException {
        URI url = new URI(str(a, 0));
        return new JSONObject()
            .put("protocol", url.getScheme() + ":")
            .put("hostname", url.getHost())
            .put("host", url.getHost())
            .put("port", url.getPort() < 0 ? "" :
                 String.valueOf(url.getPort()))
            .put("path", (url.getRawPath() == null ||
                          url.getRawPath().isEmpty() ? "/" :
                          url.getRawPath()) +
                 (url.getRawQuery() == null ? "" :
                  "?" + url.getRawQuery()))
            .toString();
    }

    public static Object resolveUrl(Object[] a) throws URISyntaxException {
        return new URI(str(a, 0)).resolve(str(a, 1)).toString();
    }

    public void initialize() {
        org.mozilla.javascript.Context c = enter();
        try {
            scope = c.initSafeStandardObjects();
            Scriptable n = c.newObject(scope);
            ScriptableObject.putProperty(scope, "Native", n);
            bind(n, "transcode", new ScriptBridge(0));
            bind(n, "random", new ScriptBridge(1));
            bind(n, "crypt", new ScriptBridge(2));
            bind(n, "hash", new ScriptBridge(3));
            bind(n, "url", new ScriptBridge(4));
            bind(n, "resolveUrl", new ScriptBridge(5));
            bind(n, "log", new ScriptBridge(7));
            bind(n, "later", new BindingDispatcher(this, 1));
            bind(n, "cancel", new BindingDispatcher(this, 2));
            bind(n, "http", new BindingDispatcher(this, 3));
            bind(n, "reply", new BindingDispatcher(this, 4));
            bind(n, "diagnose", new BindingDispatcher(this, 0));
            c.evaluateString(scope, read("backend/node-runtime.js"),
                             "node-runtime.js", 1, null);
            c.evaluateString(scope,
                             "var module={exports:{}};" +
                             read("backend/portal-core.js") +
                             ";var portal=module.exports;",
                             "portal-core.js", 1, null);
            c.evaluateString(scope, read("backend/service.js"),
                             "service.js", 1, null);
            Log.i("XuperPortal", "Portal runtime ready; original provider hosts retained");
        }
        catch (Exception e) {
            Log.e("XuperPortal", "Initialization failed", e);
            scope = null;
        }
        finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context c = org.mozilla.javascript.Context.enter();
        c.setOptimizationLevel(-1);
        c.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        c.setClassShutter(new ScriptBridge(6));
        return c;
    }

    public void invoke(Function function, Object[] args) {
        if (closed) return;
        org.mozilla.javascript.Context c = enter();
        try {
            function.call(c, scope, scope, args);
        }
        catch (Exception e) {
            Log.e("XuperPortal", "Protocol callback failed", e);
        }
        finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public String read(String path) throws IOException {
        InputStream input = app.getAssets().open(path);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
        finally {
            input.close();
        }
    }
}
