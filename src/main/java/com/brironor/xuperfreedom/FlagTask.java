/*
 * Runnable that carries one boolean flag: mode 0 applies it to JsBridge's activity as the
 * landscape wish, any other mode passes it to an AppUpdater check as the manual mark.
 */
package com.brironor.xuperfreedom;

import android.content.pm.ActivityInfo;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class FlagTask implements Runnable {
    public final Object target;
    public final boolean flag;
    public final int mode;

    public FlagTask(Object target, boolean flag, int mode) {
        this.target = target;
        this.flag = flag;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The cast needs target to be a JsBridge whenever mode is 0; any other object
                // makes run throw ClassCastException before anything is applied.
                applyOrientation((JsBridge) target, flag);
                break;
            default:
                // Every mode other than 0 lands here, so target must then be an AppUpdater or the
                // cast throws.
                checkForUpdate((AppUpdater) target, flag);
                break;
        }
    }

    /**
     * Does nothing once the activity is destroyed or on a television device. true asks for
     * SENSOR_LANDSCAPE, where the sensor picks between the two landscape sides, and false asks for
     * UNSPECIFIED, which leaves the choice to the system.
     */
    private void applyOrientation(JsBridge bridge, boolean landscape) {
        MainActivity activity = bridge.activity;
        if (activity.destroyed || activity.isTelevisionDevice()) return;
        int requested = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            // The orientation is set only when it differs from the current request, so repeating
            // the same flag sends no new request.
            if (activity.getRequestedOrientation() != requested) {
                activity.setRequestedOrientation(requested);
            }
        } catch (RuntimeException exception) {
            android.util.Log.w("XuperPlayer", "The device did not apply the requested orientation", exception);
        }
    }
    /**
     * execute blocks the calling thread until a response arrives or the call times out. Any
     * exception thrown on the way lands in the catch at the end, which emits an error state
     * instead of the update state.
     */
    private void checkForUpdate(AppUpdater updater, boolean manual) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://updates.example/update.json");
            requestBuilder.header("Cache-Control", "no-cache");
            Request request = requestBuilder.build();
            // newBuilder keeps updater.httpClient's settings and only adds a 9 second callTimeout,
            // which in OkHttp covers the whole call, including reading the body.
            OkHttpClient.Builder clientBuilder = updater.httpClient.newBuilder();
            clientBuilder.callTimeout(9L, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            try (Response response = client.newCall(request).execute()) {
                // The manifest must be a successful response of at most 64 KiB
                if (!response.isSuccessful() || response.body() == null
                        || response.body().contentLength() > 65536L) {
                    throw new IllegalStateException("El servicio no respondió correctamente");
                }
                String text;
                try (java.io.InputStream input = response.body().byteStream();
                     java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                    // contentLength() is -1 when the server sends no length, and -1 passes the
                    // check above, so this loop enforces the same 65536 byte cap while reading.
                    // Example: after 63488 bytes, a read of 4096 would make 67584, so the loop
                    // throws before writing it.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 65536) throw new IllegalStateException("Respuesta demasiado grande");
                        output.write(buffer, 0, read);
                    }
                    text = output.toString("UTF-8");
                }
                // Text that is not a JSON object throws JSONException here, and the check then
                // ends as a failure.
                JSONObject payload = new JSONObject(text);
                AppUpdater.validateManifest(payload);
                String dateHeader = response.header("Date");
                // The server's Date header is preferred over the device clock. When the header is
                // missing or getDate cannot parse it, serverDate is null and now falls back to
                // System.currentTimeMillis().
                java.util.Date serverDate = dateHeader != null ? response.headers().getDate("Date") : null;
                long now = serverDate == null ? System.currentTimeMillis() : serverDate.getTime();
                // Reject manifests published more than five minutes after the server time
                if (AppUpdater.parsePublishedAt(payload) > now + 300000L) {
                    throw new IllegalArgumentException("Fecha de publicación futura");
                }
                // Locking on updater keeps the saved time, pending and the stored manifest
                // consistent for any other code that locks the same object.
                synchronized (updater) {
                    // The time is saved together with elapsedRealtime and the boot count read at
                    // the same moment. The boot count is -1 when the setting is absent.
                    updater.preferences.edit()
                            .putLong("serverTime", now)
                            .putLong("elapsed", android.os.SystemClock.elapsedRealtime())
                            .putInt("boot", android.provider.Settings.Global.getInt(
                                    updater.activity.getContentResolver(),
                                    android.provider.Settings.Global.BOOT_COUNT,
                                    -1))
                            .apply();
                    // A versionCode above 1006 becomes the pending update and is also persisted as
                    // text. For example, 1007 is stored, while 1006 or lower takes the branch
                    // below.
                    if (payload.getLong("versionCode") > 1006L) {
                        updater.pending = payload;
                        updater.preferences.edit().putString("manifest", payload.toString()).apply();
                    } else if (updater.pending == null || !updater.isUpdateRequired()) {
                        updater.pending = null;
                        updater.preferences.edit().remove("manifest").putBoolean("required", false).apply();
                    }
                }
            }
            // Reached only when the whole check succeeded. The state carries the manual flag, so
            // the page can tell a user-started check from an automatic one.
            JSONObject state = updater.getState();
            state.put("manual", manual);
            updater.emit(state);
        } catch (Exception exception) {
            JSONObject state = updater.getState();
            try {
                state.put("manual", manual)
                        .put("error", "No se pudo consultar el servicio de actualizaciones.");
                // state is forced to "error" only when no update is pending, so an already known
                // pending update keeps its state and only gains the error text.
                if (updater.pending == null) state.put("state", "error");
            } catch (Exception ignored) {
            }
            updater.emit(state);
        }
    }
}
