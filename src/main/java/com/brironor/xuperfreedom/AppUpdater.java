/*
 * Takes an update from a validated manifest to a launched installer. The constructor restores a
 * stored manifest into pending; getState, isUpdateRequired and getApkFile read it under the
 * instance lock. launchInstaller may first open the unknown-sources screen and set
 * installPermissionWaiting, which resumePendingInstall later consumes before queueing work on the
 * single-thread executor. Every state reaches stateListener through emit.
 */
package com.brironor.xuperfreedom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.time.Instant;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;

public final class AppUpdater {
    /**
     * 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms after publishedAt the update becomes required;
     * getState reports publishedAt plus this as the deadline.
     */
    private static final long REQUIRED_AFTER_MS = 4L * 24L * 60L * 60L * 1000L;

    public final MainActivity activity;
    public final ActivityCallback stateListener;
    public final ActivityCallback speedListener;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final OkHttpClient httpClient;
    public final SharedPreferences preferences;
    public JSONObject pending;
    /**
     * Set by launchInstaller when it opens the permission screen, cleared when it reaches the
     * installer; resumePendingInstall acts only while it is set and clears it first.
     */
    public boolean installPermissionWaiting;
    /**
     * While true, emit drops every state handed to it.
     */
    public volatile boolean suppressDownloadEvents;
    public volatile boolean downloading;
    /**
     * Set when the activity is destroyed; the speed test then reports nothing.
     */
    public volatile boolean closed;

    public AppUpdater(
            MainActivity activity,
            Network network,
            ActivityCallback stateListener,
            ActivityCallback speedListener) {
        this.activity = activity;
        this.stateListener = stateListener;
        this.speedListener = speedListener;
        preferences = activity.getSharedPreferences("xuper_updates", Context.MODE_PRIVATE);
        OkHttpClient.Builder builder = network.client.newBuilder();
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.connectTimeout(7L, TimeUnit.SECONDS);
        builder.readTimeout(15L, TimeUnit.SECONDS);
        builder.callTimeout(25L, TimeUnit.SECONDS);
        httpClient = builder.build();
        // Restoring is best effort: bad JSON, a failed validateManifest or a missing versionCode
        // all land in the empty catch and leave pending null; a versionCode of 1006 or lower, the
        // installed code getState reports, is dropped too.
        try {
            JSONObject saved = new JSONObject(preferences.getString("manifest", "{}"));
            validateManifest(saved);
            if (saved.getLong("versionCode") > 1006L) pending = saved;
        } catch (Exception ignored) {
        }
    }

    /**
     * Throws IllegalArgumentException unless: schema is 1 with the expected package name;
     * versionCode is 1..2147483647; versionName has 1 to 80 chars; publishedAt parses to no
     * earlier than a fixed floor; apkUrl is https on the expected host, with no explicit port or
     * user info, and a path under /apks/ ending in .apk; sha256 is 64 lowercase hex chars; and
     * sizeBytes is 1 to 209,715,200 (200 MiB).
     */
    public static void validateManifest(JSONObject manifest) {
        if (manifest.optInt("schema") != 1
                || !"com.example.xuperfreedom.epiphany".equals(manifest.optString("packageName"))
                || manifest.optLong("versionCode", 0) < 1
                || manifest.optLong("versionCode", 0) > 2147483647L
                || manifest.optString("versionName").length() > 80
                || manifest.optString("versionName").isEmpty()
                || parsePublishedAt(manifest) < 1577836800000L
                || !"https".equals(Uri.parse(manifest.optString("apkUrl")).getScheme())
                || !"updates.example"
                        .equalsIgnoreCase(Uri.parse(manifest.optString("apkUrl")).getHost())
                || Uri.parse(manifest.optString("apkUrl")).getPort() != -1
                || Uri.parse(manifest.optString("apkUrl")).getUserInfo() != null
                || !Uri.parse(manifest.optString("apkUrl")).getPath().startsWith("/apks/")
                || !Uri.parse(manifest.optString("apkUrl")).getPath().endsWith(".apk")
                || !manifest.optString("sha256").matches("[0-9a-f]{64}")
                || manifest.optLong("sizeBytes", 0) < 1
                || manifest.optLong("sizeBytes") > 200L * 1024L * 1024L) {
            // The message repeats the checks in the same order to name the first failing group;
            // e.g. an apkUrl with port 8443 gives the origin message, and a missing publishedAt
            // parses to 0 and gives the date message.
            throw new IllegalArgumentException(
                    manifest.optInt("schema") != 1
                                    || !"com.example.xuperfreedom.epiphany".equals(manifest.optString("packageName"))
                            ? "Paquete de actualización inválido"
                            : manifest.optLong("versionCode", 0) < 1
                                    || manifest.optLong("versionCode", 0) > 2147483647L
                                    || manifest.optString("versionName").length() > 80
                                    || manifest.optString("versionName").isEmpty()
                            ? "Versión inválida"
                            : parsePublishedAt(manifest) < 1577836800000L
                            ? "Fecha inválida"
                            : !"https".equals(Uri.parse(manifest.optString("apkUrl")).getScheme())
                                            || !"updates.example"
                                                    .equalsIgnoreCase(
                                                            Uri.parse(
                                                                            manifest
                                                                                    .optString(
                                                                                            "apkUrl"))
                                                                    .getHost())
                                            || Uri.parse(manifest.optString("apkUrl")).getPort() != -1
                                            || Uri.parse(manifest.optString("apkUrl")).getUserInfo()
                                                    != null
                                            || !Uri.parse(manifest.optString("apkUrl"))
                                                    .getPath()
                                                    .startsWith("/apks/")
                                            || !Uri.parse(manifest.optString("apkUrl"))
                                                    .getPath()
                                                    .endsWith(".apk")
                            ? "Origen inválido"
                            : !manifest.optString("sha256").matches("[0-9a-f]{64}")
                                            || manifest.optLong("sizeBytes", 0) < 1
                                            || manifest.optLong("sizeBytes")
                                                    > 200L * 1024L * 1024L
                                    ? "Archivo inválido"
                                    : "Origen inválido");
        }
    }

    public final synchronized boolean isUpdateRequired() {
        if (pending == null) return false;
        long publishedAt = parsePublishedAt(pending);
        long remoteNow = preferences.getLong("serverTime", 0);
        long lastElapsed = preferences.getLong("elapsed", 0);
        long elapsed = SystemClock.elapsedRealtime();
        // Defaults differ (-2 stored, -1 from settings), so missing data on either side never
        // counts as the same boot.
        boolean sameBoot = preferences.getInt("boot", -2)
                == Settings.Global.getInt(
                        activity.getContentResolver(),
                        Settings.Global.BOOT_COUNT,
                        -1);
        // Within the same boot, advance the stored server time by the elapsed realtime
        long now = remoteNow > 0 && sameBoot && elapsed >= lastElapsed
                ? remoteNow + elapsed - lastElapsed
                : Math.max(remoteNow, System.currentTimeMillis());
        // Example for now: stored serverTime 1,000,000 ms, stored elapsed 500 and current elapsed
        // 2,500 in the same boot give 1,002,000; otherwise now is the later of serverTime and the
        // wall clock. A publishedAt of 0 never triggers the four-day rule.
        boolean required = preferences.getBoolean("required", false)
                || publishedAt > 0 && now - publishedAt >= REQUIRED_AFTER_MS;
        // Stored only on the first true result; from then on the flag alone keeps it required,
        // whatever the clocks say.
        if (required && !preferences.getBoolean("required", false)) {
            preferences.edit().putBoolean("required", true).apply();
        }
        return required;
    }

    /**
     * Always reports installed version 1.0.6 / code 1006, then up_to_date or available details;
     * any failure yields an empty object, so readers must tolerate missing keys.
     */
    public final synchronized JSONObject getState() {
        try {
            JSONObject state = new JSONObject()
                    .put("installedVersion", "1.0.6")
                    .put("installedCode", 1006);
            if (pending == null) return state.put("state", "up_to_date").put("required", false);
            return state.put("state", "available")
                    .put("required", isUpdateRequired())
                    .put("version", pending.optString("versionName"))
                    .put("versionCode", pending.optLong("versionCode"))
                    .put("publishedAt", pending.optString("publishedAt"))
                    .put("deadline", parsePublishedAt(pending) + REQUIRED_AFTER_MS)
                    .put("downloaded", getApkFile().isFile());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Creates the updates cache directory when absent and names the file after pending's
     * versionCode: 1007 gives updates/xuper-1007.apk, no pending gives xuper-none.apk.
     */
    public final synchronized File getApkFile() {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
        String token = pending == null ? "none" : String.valueOf(pending.optLong("versionCode"));
        return new File(directory, "xuper-" + token + ".apk");
    }

    /**
     * Run by DeferredAction kind 0. On API 26+ without the install grant it opens this package's
     * settings screen and emits permission instead of installing; otherwise it serves the APK
     * through the FileProvider authority packageName + .updates with a read grant and emits
     * installing. Any exception becomes install_error.
     */
    public static void launchInstaller(AppUpdater updater, File apk) {
        MainActivity activity = updater.activity;
        try {
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                updater.installPermissionWaiting = true;
                activity.startActivityForResult(
                        new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())),
                        4817);
                updater.emit(updater.buildState("permission", true));
                return;
            }
            updater.installPermissionWaiting = false;
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".updates",
                    apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            updater.emit(updater.buildState("installing", true));
        } catch (Exception e) {
            updater.reportInstallError(e);
        }
    }

    /**
     * Starts from getState, so state here overrides up_to_date or available; if getState failed,
     * the result holds only state and manual.
     */
    public final JSONObject buildState(String state, boolean manual) {
        JSONObject value = getState();
        try {
            value.put("state", state).put("manual", manual);
        } catch (Exception ignored) {
        }
        return value;
    }

    public final void reportInstallError(Exception error) {
        JSONObject value = buildState("install_error", true);
        try {
            value.put("error", error.getMessage() == null
                    ? "No se pudo abrir el instalador."
                    : error.getMessage());
        } catch (Exception ignored) {
        }
        emit(value);
    }

    public final void emit(JSONObject state) {
        if (!suppressDownloadEvents) stateListener.accept(state);
    }

    /**
     * Epoch millis of the ISO-8601 instant under publishedAt, or 0 when missing or unparseable; 0
     * fails validateManifest and skips the four-day rule.
     */
    public static long parsePublishedAt(JSONObject manifest) {
        try {
            return Instant.parse(manifest.getString("publishedAt")).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff keeps negative bytes positive, e.g. -1
     * gives ff.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * A second call is a no-op because the flag is cleared first; if the grant is still missing it
     * emits permission_denied, else queues UpdateTask kind 2 on the executor.
     */
    public final void resumePendingInstall() {
        if (!installPermissionWaiting) return;
        installPermissionWaiting = false;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            emit(buildState("permission_denied", true));
            return;
        }
        executor.execute(new UpdateTask(this, 2));
    }

    /**
     * Throws SecurityException unless the archive belongs to this app's package, carries exactly
     * the manifest's versionCode above 1006, and has the same signer set as the installed app.
     */
    public final void verifyApk(File file, JSONObject manifest)
            throws PackageManager.NameNotFoundException, JSONException {
        PackageManager manager = activity.getPackageManager();
        // API 28+ reads signingInfo, older releases the legacy signatures array; both packages use
        // the same choice so they compare like with like.
        int signatureFlags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), signatureFlags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            throw new SecurityException("El archivo pertenece a otra aplicación");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode()
                : archive.versionCode;
        // Example: manifest 1007 with archive 1007 passes; archive 1006 fails even when the
        // manifest also says 1006.
        if (archiveVersion != manifest.getLong("versionCode")
                || archiveVersion <= 1006L) {
            throw new SecurityException("La versión del archivo no coincide");
        }

        Signature[] archiveSignatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo archiveInfo = ScriptBridge.defaultSigningInfo(archive);
            archiveSignatures = archiveInfo == null ? null : archiveInfo.getApkContentsSigners();
        } else {
            archiveSignatures = archive.signatures;
        }
        Signature[] installedSignatures;
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo installedInfo = ScriptBridge.defaultSigningInfo(installed);
            installedSignatures = installedInfo == null ? null : installedInfo.getApkContentsSigners();
        } else {
            installedSignatures = installed.signatures;
        }
        if (archiveSignatures == null
                || installedSignatures == null
                || archiveSignatures.length != installedSignatures.length
                || archiveSignatures.length == 0) {
            throw new SecurityException("No se pudo verificar la firma");
        }
        // With equal nonzero counts, each archive signer must appear among the installed ones by
        // Signature.equals.
        for (Signature signature : archiveSignatures) {
            if (!Arrays.asList(installedSignatures).contains(signature)) {
                throw new SecurityException("La firma no coincide con la aplicación instalada");
            }
        }
    }

}
