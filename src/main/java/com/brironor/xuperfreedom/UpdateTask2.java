package com.brironor.xuperfreedom;

import android.content.pm.ActivityInfo;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import q1.h_2;

public final class UpdateTask2 implements Runnable {
    public final Object target;
    public final boolean manual;
    public final int mode;

    public UpdateTask2(Object target, boolean manual, int mode) {
        this.target = target;
        this.manual = manual;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                applyOrientation((JsBridge) target, manual);
                break;
            default:
                checkForUpdate((AppUpdater) target, manual);
                break;
        }
    }

private void applyOrientation(JsBridge bridge, boolean landscape) {
        MainActivity activity = bridge.activity;
        if (activity.destroyed || activity.isTelevisionDevice()) return;
        int requested = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            if (activity.getRequestedOrientation() != requested) {
                activity.setRequestedOrientation(requested);
            }
        } catch (RuntimeException exception) {
            android.util.Log.w("XuperPlayer", "The device did not apply the requested orientation", exception);
        }
    }
    private void checkForUpdate(AppUpdater updater, boolean manual) {
        try {
            h_2 requestBuilder = new h_2();
            requestBuilder.i("https://updates.example/update.json");
            requestBuilder.f("Cache-Control", "no-cache");
            d3.g_2 request = requestBuilder.b();
            w2.z_2 clientBuilder = updater.httpClient.a();
            clientBuilder.a(9L, TimeUnit.SECONDS);
            w2.a0_2 client = new w2.a0_2(clientBuilder);
            try (w2.e0_2 response = new a3.j_2(client, request).e()) {
                // The manifest must be a successful response of at most 64 KiB
                if (!response.q() || response.n == null
                        || response.n.p() > 65536L) {
                    throw new IllegalStateException("El servicio no respondió correctamente");
                }
                String text;
                try (java.io.InputStream input = response.n.r().o();
                     java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 65536) throw new IllegalStateException("Respuesta demasiado grande");
                        output.write(buffer, 0, read);
                    }
                    text = output.toString("UTF-8");
                }
                JSONObject payload = new JSONObject(text);
                AppUpdater.validateManifest(payload);
                String dateHeader = response.m.a("Date");
                java.util.Date serverDate = dateHeader != null ? b3.d_2.a(dateHeader) : null;
                long now = serverDate == null ? System.currentTimeMillis() : serverDate.getTime();
                // Reject manifests published more than five minutes after the server time
                if (AppUpdater.parsePublishedAt(payload) > now + 300000L) {
                    throw new IllegalArgumentException("Fecha de publicación futura");
                }
                synchronized (updater) {
                    updater.prefs.edit()
                            .putLong("serverTime", now)
                            .putLong("elapsed", android.os.SystemClock.elapsedRealtime())
                            .putInt("boot", android.provider.Settings.Global.getInt(
                                    updater.activity.getContentResolver(),
                                    android.provider.Settings.Global.BOOT_COUNT,
                                    -1))
                            .apply();
                    if (payload.getLong("versionCode") > 1006L) {
                        updater.pendingManifest = payload;
                        updater.prefs.edit().putString("manifest", payload.toString()).apply();
                    } else if (updater.pendingManifest == null || !updater.isUpdateRequired()) {
                        updater.pendingManifest = null;
                        updater.prefs.edit().remove("manifest").putBoolean("required", false).apply();
                    }
                }
            }
            JSONObject state = updater.getStatus();
            state.put("manual", manual);
            updater.emit(state);
        } catch (Exception exception) {
            JSONObject state = updater.getStatus();
            try {
                state.put("manual", manual)
                        .put("error", "No se pudo consultar el servicio de actualizaciones.");
                if (updater.pendingManifest == null) state.put("state", "error");
            } catch (Exception ignored) {
            }
            updater.emit(state);
        }
    }
}
