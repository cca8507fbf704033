/*
 * Hosts a Rhino JavaScript runtime loaded from app assets and connects it to Android: scripts see
 * a global Native object whose functions reach codecs, crypto, URL helpers, timers, HTTP,
 * diagnosis and page replies. Script callbacks are queued on the single worker thread, while
 * blocking network and diagnosis calls run on the three-thread io pool and post their results back
 * to worker. The constructor queues the first worker task, and request queues service calls behind
 * it. callService answers the page with an error whenever scope is null. The closed flag, set by
 * close, stops new work from being queued or invoked.
 */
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
    /**
     * Tasks queued here run one at a time in submission order, and timers are scheduled on it too.
     */
    final ScheduledExecutorService worker = Executors
        .newSingleThreadScheduledExecutor(new EngineThreadFactory(0));
    /**
     * Blocking HTTP and diagnosis work runs here, so a slow network call does not hold up script
     * callbacks on worker.
     */
    final ExecutorService io = Executors
        .newFixedThreadPool(3, new EngineThreadFactory(1));
    /**
     * Pending timer futures keyed by the id returned to scripts; a plain HashMap with no locking,
     * used by scheduleTimer, cancelTimer and fireTimer.
     */
    final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();
    /**
     * Null before initialize builds it and after initialize fails.
     */
    Scriptable scope;
    /**
     * Pre-incremented, so the first timer id is 1.
     */
    int timerId = 0;
    /**
     * volatile so a close on one thread is seen by io and worker threads that check it before
     * posting or invoking.
     */
    volatile boolean closed;

    public PortalEngine(Context app, Network network, EventSink reply) {
        this.app = app;
        this.network = network;
        this.reply = reply;
        // Queued before any request can be, so on this single-thread executor it runs ahead of
        // every later task.
        worker.execute(new ActivityAction(this, 3));
    }

    public static Thread createProtocolThread(Runnable task) {
        return new Thread(task, "portal-protocol");
    }

    public static Thread createHttpThread(Runnable task) {
        return new Thread(task, "portal-http");
    }

    public void request(String id, String method, String params) {
        // Dropped silently after close, because execute on a shut-down executor throws
        // RejectedExecutionException.
        if (closed) return;
        worker.execute(new PortalCallTask(this, id, method, params));
    }

    /**
     * Runs on an io thread; on success error stays null, on failure response is null and error
     * holds the exception message, which may itself be null.
     */
    public static void performRequest(PortalEngine engine, JSONObject options,
                                      Function callback) {
        String error = null;
        String response;
        try {
            response = engine.network.request(options).toString();
        }
        catch (Exception e) {
            error = e.getMessage();
            response = null;
        }
        // The script callback has to run on the single script thread.
        if (!engine.closed) engine.worker.execute(new PortalCallTask(engine, callback, error, response));
    }

    public static void deliverResponse(PortalEngine engine, Function callback,
                                       String error, String response) {
        engine.invoke(callback, new Object[] { error, response });
    }

    public static void fireTimer(PortalEngine engine, int timerKey,
                                 Function callback) {
        // Removing the entry first keeps fired one-shot timers out of the map and makes a later
        // cancel with this id a no-op.
        engine.timers.remove(timerKey);
        engine.invoke(callback, new Object[0]);
    }

    public void bind(Scriptable scope, String name, ScriptCallable callback) {
        ScriptableObject.putProperty(scope, name, new ScriptFunctionAdapter(callback));
    }

    @Override
    public void close() {
        // Set before shutdown so tasks still running see it and skip posting; shutdownNow tries to
        // interrupt running tasks and discards queued ones.
        closed = true;
        worker.shutdownNow();
        io.shutdownNow();
    }

    public static Object cancelTimer(PortalEngine engine, Object[] args) {
        // The id goes through toNumber and is truncated to int; an unknown or already fired id
        // removes nothing, and cancel(false) lets a running callback finish.
        ScheduledFuture<?> timer = engine.timers.remove((int)org.mozilla.javascript.Context.toNumber(args[0]));
        if (timer != null) timer.cancel(false);
        return null;
    }

    public static void callService(PortalEngine engine, String id,
                                   String serviceMethod, String params) {
        Scriptable scope = engine.scope;
        // The page still gets an error reply for this id rather than no answer.
        if (scope == null) {
            MainActivity.sendReply(((PlayerEventBridge)engine.reply).activity, id,
                        "{\"returnValue\":false,\"errorText\":\"No se pudo iniciar el servicio Android\"}");
            return;
        }
        // The scripts are expected to define a global service function, which receives the request
        // id, method name and raw params string.
        Function service = (Function)ScriptableObject.getProperty(scope, "service");
        engine.invoke(service, new Object[] { id, serviceMethod, params });
    }

    public static Object replyToPage(PortalEngine engine, Object[] args) {
        // Argument 0 is the request id and argument 1 the payload; the reply sink must be a
        // PlayerEventBridge for the cast to succeed.
        MainActivity.sendReply(((PlayerEventBridge)engine.reply).activity, str(args, 0), str(args, 1));
        return null;
    }

    public static Object httpRequest(PortalEngine engine, Object[] args) throws JSONException {
        // Malformed JSON in argument 0 throws JSONException back into the calling script.
        JSONObject options = new JSONObject(str(args, 0));
        Function callback = (Function)args[1];
        // The script thread returns at once; the callback later gets (error, response) on worker.
        engine.io.execute(new PortalTask(engine, options, callback, 2));
        return null;
    }

    public static byte[] decode(String input, String enc) {
        // Encoding names are matched case-insensitively; unrecognized ones, such as utf8, fall
        // back to UTF-8.
        switch (enc.toLowerCase(Locale.ROOT)) {
            case "ascii":
            case "binary":
            case "latin1":
                return input.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            case "hex": {
                // Two hex digits per byte; an odd trailing digit is ignored, so "abc" yields one
                // byte 0xab, and non-hex characters throw NumberFormatException.
                byte[] bytes = new byte[input.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    int offset = i * 2;
                    bytes[i] = (byte)Integer
                        .parseInt(input.substring(offset, offset + 2), 16);
                }
                return bytes;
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

    public static Object noop(Object[] args) {
        return null;
    }

    public static Object scheduleTimer(PortalEngine engine,
                                       Object[] args) {
        Function callback = (Function)args[0];
        int id = ++engine.timerId;
        // Negative delays clamp to 0, so a delay of -50 runs the callback as soon as worker is
        // free.
        long delay = Math.max(0, (long)org.mozilla.javascript.Context
                              .toNumber(args[1]));
        engine.timers.put(id, engine.worker.schedule(new DispatchTask(engine, id, callback, 1),
                                         delay, TimeUnit.MILLISECONDS));
        // Returned as an Integer, which the script sees as a number it can pass to cancel.
        return id;
    }

    public static Object transcode(Object[] args) {
        // Arguments are the data, its encoding and the target encoding; ("ff", "hex", "base64")
        // gives "/w==".
        return encode(decode(str(args, 0), str(args, 1)), str(args, 2));
    }

    public static String str(Object[] args, int i) {
        // Missing trailing arguments read as an empty string instead of throwing an index error.
        return i < args.length ?
            org.mozilla.javascript.Context.toString(args[i]) : "";
    }

    public static String encode(byte[] input, String enc) {
        switch (enc.toLowerCase(Locale.ROOT)) {
            case "ascii":
            case "binary":
            case "latin1":
                return new String(input, java.nio.charset.StandardCharsets.ISO_8859_1);
            case "base64":
                // NO_WRAP keeps the output on one line with no trailing newline.
                return Base64.encodeToString(input, Base64.NO_WRAP);
            case "hex": {
                char[] hex = new char[input.length * 2];
                char[] alphabet = "0123456789abcdef".toCharArray();
                for (int i = 0; i < input.length; i++) {
                    // Masking with 255 undoes sign extension, so byte -1 becomes 255 and prints as
                    // "ff".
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

    public static Object tripleDesCrypt(Object[] args)
        throws InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException,
               NoSuchPaddingException {
        // PKCS5 padding makes the output a whole number of 8-byte blocks, so encrypting 8 bytes
        // yields 16.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // Any mode string other than exactly "encrypt" decrypts.
        int mode = str(args, 0).equals("encrypt") ? Cipher.ENCRYPT_MODE :
            Cipher.DECRYPT_MODE;
        cipher.init(mode,
                    new SecretKeySpec(decode(str(args, 1), "hex"), "DESede"));
        return encode(cipher.doFinal(decode(str(args, 2), "hex")),
                      "hex");
    }

    public static Object hash(Object[] args)
        throws NoSuchAlgorithmException {
        // An unknown algorithm name from the script throws NoSuchAlgorithmException.
        MessageDigest digest = MessageDigest.getInstance(str(args, 0));
        // Input must be hex; SHA-256 returns 32 bytes, which encode to 64 hex characters.
        return encode(digest.digest(decode(str(args, 1), "hex")),
                      "hex");
    }

    public static Object diagnoseAsync(PortalEngine engine, Object[] args) {
        String id = str(args, 0);
        Function callback = (Function)args[1];
        engine.io.execute(new PortalTask(engine, id, callback, 1));
        return null;
    }

    public static void runDiagnosis(PortalEngine engine, String target,
                                    Function callback) {
        // Stays in place if diagnose throws, so the callback still receives a JSON string.
        String result = "{\"returnValue\":false,\"errorText\":\"No se pudo completar el diagn\u00f3stico\"}";
        try {
            result = engine.network.diagnose(target).toString();
        }
        catch (Exception ignored) {
        }
        // Checked before posting because execute on a shut-down worker would throw.
        if (!engine.closed) engine.worker.execute(new PortalTask(engine, result, callback));
    }

    public static void invokeWithString(PortalEngine engine, String result,
                                        Function callback) {
        engine.invoke(callback, new Object[] { result });
    }

    public static Object randomHex(Object[] args) {
        // Argument 0 is a byte count; 16 bytes give 32 hex characters from a fresh SecureRandom.
        byte[] bytes = new byte[(int)org.mozilla.javascript.Context
                            .toNumber(args[0])];
        new SecureRandom().nextBytes(bytes);
        return encode(bytes, "hex");
    }

    public static Object parseUrl(Object[] args)
        throws URISyntaxException, JSONException {
        URI url = new URI(str(args, 0));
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

    public static Object resolveUrl(Object[] args) throws URISyntaxException {
        return new URI(str(args, 0)).resolve(str(args, 1)).toString();
    }

    public void initialize() {
        org.mozilla.javascript.Context context = enter();
        try {
            // Standard objects without the Java package globals, so scripts reach Java only
            // through the Native bindings and what the class shutter allows.
            scope = context.initSafeStandardObjects();
            Scriptable nativeObject = context.newObject(scope);
            ScriptableObject.putProperty(scope, "Native", nativeObject);
            bind(nativeObject, "transcode", new ScriptBridge(0));
            bind(nativeObject, "random", new ScriptBridge(1));
            bind(nativeObject, "crypt", new ScriptBridge(2));
            bind(nativeObject, "hash", new ScriptBridge(3));
            bind(nativeObject, "url", new ScriptBridge(4));
            bind(nativeObject, "resolveUrl", new ScriptBridge(5));
            bind(nativeObject, "log", new ScriptBridge(7));
            bind(nativeObject, "later", new BindingDispatcher(this, 1));
            bind(nativeObject, "cancel", new BindingDispatcher(this, 2));
            bind(nativeObject, "http", new BindingDispatcher(this, 3));
            bind(nativeObject, "reply", new BindingDispatcher(this, 4));
            bind(nativeObject, "diagnose", new BindingDispatcher(this, 0));
            // The runtime script runs first, then portal-core, then service.js, so each later
            // script can use globals defined by earlier ones.
            context.evaluateString(scope, read("backend/node-runtime.js"),
                             "node-runtime.js", 1, null);
            // The module shim lets portal-core fill module.exports, which then becomes the global
            // portal.
            context.evaluateString(scope,
                             "var module={exports:{}};" +
                             read("backend/portal-core.js") +
                             ";var portal=module.exports;",
                             "portal-core.js", 1, null);
            context.evaluateString(scope, read("backend/service.js"),
                             "service.js", 1, null);
            Log.i("XuperPortal", "Portal runtime ready; original provider hosts retained");
        }
        catch (Exception e) {
            Log.e("XuperPortal", "Initialization failed", e);
            // A partial scope is discarded so callService reports an error instead of calling into
            // it.
            scope = null;
        }
        finally {
            // Paired with enter even on failure, so the thread does not keep a Context attached.
            org.mozilla.javascript.Context.exit();
        }
    }

    public org.mozilla.javascript.Context enter() {
        org.mozilla.javascript.Context context = org.mozilla.javascript.Context.enter();
        // Level -1 selects Rhino's interpreter instead of generating JVM bytecode, which Android
        // cannot load.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        // Every Context entered here gets ScriptBridge kind 6 as its class shutter.
        context.setClassShutter(new ScriptBridge(6));
        return context;
    }

    public void invoke(Function function, Object[] args) {
        if (closed) return;
        org.mozilla.javascript.Context context = enter();
        try {
            // The global scope serves as both scope and this for the call.
            function.call(context, scope, scope, args);
        }
        catch (Exception e) {
            // Script errors are logged and swallowed so they do not propagate out of the worker
            // task.
            Log.e("XuperPortal", "Protocol callback failed", e);
        }
        finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    public String read(String path) throws IOException {
        // Reads the whole asset in 8 KB chunks and decodes it as UTF-8; the stream is closed even
        // if reading fails.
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
