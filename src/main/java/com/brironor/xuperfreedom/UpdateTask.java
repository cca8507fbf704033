/*
 * Carries out one step of the app update flow on a background thread, chosen by mode: 0 measures
 * download speed, 1 downloads the update file, and any other value re-checks the downloaded file
 * before handing it to the UI thread. Each step reads the shared pending manifest only as a copy
 * taken while holding the updater's lock, and reports through updater.emit or speedListener. A
 * successful download queues mode 2 on updater.executor, so a fresh download is always checked
 * again before install. The download path resets updater.downloading on every outcome.
 */
package com.brironor.xuperfreedom;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final AppUpdater updater;

    public UpdateTask(AppUpdater updater, int mode) {
        this.mode = mode;
        this.updater = updater;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                try {
                    // Listeners get testing first, then complete or error; each send is skipped
                    // once the updater is closed.
                    JSONObject testing = new JSONObject().put("state", "testing");
                    if (!updater.closed) {
                        updater.speedListener.accept(testing);
                    }
                    Request.Builder builder = new Request.Builder();
                    // The elapsed-time value makes each URL unique so caches cannot answer with an
                    // old sample.
                    builder.url("https://speedtest.example/speed.bin?sample="
                            + SystemClock.elapsedRealtime());
                    // identity stops compression, so the counted bytes are the bytes actually
                    // transferred.
                    builder.header("Accept-Encoding", "identity");
                    builder.header("Cache-Control", "no-cache");
                    Request request = builder.build();
                    // Timing starts before execute, so connection setup and headers count toward
                    // the measured time.
                    long startedAt = SystemClock.elapsedRealtimeNanos();
                    Response response = updater.httpClient.newCall(request).execute();
                    long sampleBytes;
                    try {
                        ResponseBody body = response.body();
                        // A non-2xx status or missing body ends in the error state.
                        if (!response.isSuccessful() || body == null) {
                            throw new IllegalStateException("El servidor de prueba no responde");
                        }
                        InputStream input = body.byteStream();
                        try {
                            byte[] buffer = new byte[32768];
                            sampleBytes = 0L;
                            int read;
                            // The body is read in 32 KB chunks only to count bytes.
                            while ((read = input.read(buffer)) != -1) {
                                sampleBytes += read;
                                // The sample must not exceed 2 MiB.
                                if (sampleBytes > 2097152L) {
                                    throw new IllegalStateException("Muestra inválida");
                                }
                            }
                        } finally {
                            input.close();
                        }
                    } finally {
                        // Closing the response releases the connection even when reading throws.
                        response.close();
                    }
                    // Together with the cap above, accepted samples lie between 500000 bytes and 2
                    // MiB.
                    if (sampleBytes < 500000L) {
                        throw new IllegalStateException("La muestra de prueba está incompleta");
                    }
                    // Megabits per second, with the elapsed time floored at 1 ms.
                    double mbps = sampleBytes * 8.0
                            / Math.max(0.001, (SystemClock.elapsedRealtimeNanos() - startedAt) / 1E09)
                            / 1E06;
                    // For 1000000 bytes in 0.5 s, 8000000 / 0.5 / 1000000 gives 16.0 Mbps;
                    // rounding through Math.round(x * 10) / 10 keeps one decimal, so 16.04 becomes
                    // 16.0.
                    JSONObject complete = new JSONObject().put("state", "complete")
                            .put("mbps", Math.round(mbps * 10.0) / 10.0).put("bytes", sampleBytes);
                    if (!updater.closed) {
                        updater.speedListener.accept(complete);
                    }
                } catch (Exception e) {
                    // Every failure, network errors and the size checks included, is reported as
                    // one generic error state; a failure while building it is ignored.
                    try {
                        JSONObject failed = new JSONObject().put("state", "error")
                                .put("error", "No se pudo medir la velocidad de descarga.");
                        if (!updater.closed) {
                            updater.speedListener.accept(failed);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 1:
                downloadUpdate();
                break;
            default: {
                try {
                    // The file is hashed again here rather than trusting the check made during
                    // download.
                    File apk = updater.getApkFile();
                    if (!apk.isFile()) {
                        throw new IllegalStateException("Descarga primero la actualización");
                    }
                    JSONObject manifest;
                    synchronized (updater) {
                        // Reparsing the JSON text under the updater's lock gives a copy that later
                        // changes to pending cannot affect.
                        manifest = new JSONObject(updater.pending.toString());
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(apk)) {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            digest.update(buffer, 0, read);
                        }
                    }
                    // Both the byte size and the SHA-256 hex string must match the manifest's
                    // sizeBytes and sha256.
                    if (apk.length() != manifest.getLong("sizeBytes")
                            || !AppUpdater.toHexString(digest.digest()).equals(manifest.getString("sha256"))) {
                        throw new SecurityException("La descarga ya no es válida");
                    }
                    updater.verifyApk(apk, manifest);
                    // verifyApk runs only after size and hash match; installing then moves to the
                    // UI thread through DeferredAction.
                    updater.activity.runOnUiThread(new DeferredAction(updater, apk, 0));
                } catch (Exception e) {
                    // Only a SecurityException deletes the file, so other failures such as I/O
                    // errors keep the download for another attempt.
                    if (e instanceof SecurityException) {
                        updater.getApkFile().delete();
                    }
                    updater.reportInstallError(e);
                }
                break;
            }
        }
    }

    private final void downloadUpdate() {
        // Data goes into a part file, and this path moves it to the final name only after size,
        // hash and verifyApk all pass.
        File directory = new File(updater.activity.getCacheDir(), "updates");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        File partFile = new File(directory, "download.part.apk");
        try {
            JSONObject pending;
            synchronized (updater) {
                pending = new JSONObject(updater.pending.toString());
            }
            // Progress 0 is reported before the connection opens.
            updater.emit(updater.buildState("downloading", true).put("progress", 0));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(pending.getString("apkUrl"));
            requestBuilder.header("Accept-Encoding", "identity");
            Request request = requestBuilder.build();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long expectedSize = pending.getLong("sizeBytes");
            long downloadedBytes = 0L;
            long lastReportAt = 0L;
            // Built from the shared client so it keeps its settings, with longer limits: 10
            // minutes for the whole call and 45 seconds per read.
            OkHttpClient.Builder clientBuilder = updater.httpClient.newBuilder();
            clientBuilder.callTimeout(10L, TimeUnit.MINUTES);
            clientBuilder.readTimeout(45L, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            Response response = client.newCall(request).execute();
            try {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IllegalStateException("No se pudo descargar el archivo");
                }
                InputStream input = body.byteStream();
                try {
                    FileOutputStream output = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[32768];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked before the chunk is written, so an oversized response fails
                            // without storing the excess; with expectedSize 0 any byte fails here,
                            // before the division below.
                            downloadedBytes += read;
                            // Hard cap of 200 MiB, and never more than announced.
                            if (downloadedBytes > 209715200L || downloadedBytes > expectedSize) {
                                throw new IllegalStateException("Tamaño inesperado");
                            }
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            long now = SystemClock.elapsedRealtime();
                            // Sent at most about every 250 ms; 5000000 of 10000000 bytes gives 50,
                            // and the value stops at 99 until verification finishes.
                            if (now - lastReportAt > 250L) {
                                int progress = Math.min(99, (int) ((downloadedBytes * 100L) / expectedSize));
                                updater.emit(updater.buildState("downloading", true).put("progress", progress));
                                lastReportAt = now;
                            }
                        }
                        // Forces the written bytes to storage before the file is verified and
                        // renamed.
                        output.getFD().sync();
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            } finally {
                response.close();
            }
            // A short download passes the in-loop checks and is caught here by the exact size
            // comparison.
            if (downloadedBytes != expectedSize || !AppUpdater.toHexString(digest.digest()).equals(pending.getString("sha256"))) {
                throw new SecurityException("La integridad del archivo no coincide");
            }

            updater.verifyApk(partFile, pending);
            File finalFile = updater.getApkFile();
            // If an earlier download cannot be removed, the catch below deletes the new part file
            // and reports an error.
            if (finalFile.exists() && !finalFile.delete()) {
                throw new IllegalStateException("No se pudo reemplazar la descarga anterior");
            }
            if (!partFile.renameTo(finalFile)) {
                throw new IllegalStateException("No se pudo guardar la actualización");
            }
            updater.emit(updater.buildState("downloaded", true).put("progress", 100));
            // Queues mode 2, the same re-check used before install.
            updater.executor.execute(new UpdateTask(updater, 2));
        } catch (Exception e) {
            // After a successful rename the part file is gone, so this only removes leftovers of a
            // failed attempt.
            partFile.delete();
            JSONObject errorState = updater.buildState("download_error", true);
            try {
                String message = e.getMessage();
                // Falls back to a generic message when the exception has none.
                errorState.put("error", message == null ? "No se pudo descargar la actualización." : message);
            } catch (Exception ignored) {
            }
            updater.emit(errorState);
        } finally {
            // Cleared on every outcome, success or failure.
            updater.downloading = false;
        }
    }
}
