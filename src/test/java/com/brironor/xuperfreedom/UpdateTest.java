/*
 * Drives the in-app updater through `bridge.update` commands and reads each state it pushes to the
 * page via `XuperUpdates.onState`. The tests cover automatic and manual checks, the deadline that
 * makes an update required, manifest and server errors, download with size and integrity checks,
 * the unknown-sources permission flow before handing the file to the installer, and the speed
 * test. The update and speed-test hosts are stubbed through `Harness.control` and reset after each
 * test. Tests that download first give the installed app and the downloaded archive the same
 * signer.
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Harness {
    /**
     * Prefix of every state callback the updater sends to the page.
     */
    private static final String STATE = "window.XuperUpdates&&XuperUpdates.onState(";
    /**
     * Four days in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345,600,000.
     */
    private static final long FOUR_DAYS = 4L * 24L * 60L * 60L * 1000L;

    @After
    public void reset() throws Exception {
        Harness.control("updates.example", "{}");
        Harness.control("speedtest.example", "{}");
    }

    private JSONObject state(String name) throws Exception {
        // Waits for the state callback whose payload names the given state, and returns its JSON.
        return Harness.payload(Harness.next(activity, STATE, "\"state\":\"" + name + "\""));
    }

    /**
     * The device's part: the installed app is signed with the key that signs the stub's update, and
     * the package manager reads the update's signer. Robolectric parses an archive's package and
     * version but can't read APK signatures, so the signer it would read is given to it here.
     */
    private void signWithTheUpdateKey() throws Exception {
        // Loads the stub signing certificate from a PKCS12 store in the stubs folder.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/update-key.p12")) {
            keys.load(input, "stubstub".toCharArray());
        }
        // Wraps the certificate as the single signature in a `SigningInfo` built through
        // Robolectric.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(
                new Signature[] { new Signature(keys.getCertificate("update").getEncoded()) });
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The installed package now carries that signer.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;

        File apk = new File(activity.getCacheDir(), "stub-update.apk");
        // Fetches the same APK the updater will download, so that Robolectric can parse its
        // package and version.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://updates.example/apks/xuper-1007.apk").build()).execute()) {
            Files.write(apk.toPath(), response.body().bytes());
        }
        PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // The parsed archive has no signature, so the same signer is attached to it.
        archive.signingInfo = signing;
        File updates = new File(activity.getCacheDir(), "updates");
        // Registered under both the partial and the final download path, so either path reports
        // the same signer.
        packages.setPackageArchiveInfo(new File(updates, "download.part.apk").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(new File(updates, "xuper-1007.apk").getAbsolutePath(), archive);
    }

    private void downloadTheUpdate() throws Exception {
        // A download needs a completed check first. The download must then finish at 100 percent.
        bridge.update("check");
        state("available");
        bridge.update("download");
        assertEquals(100, state("downloaded").getInt("progress"));
    }

    @Test
    public void checkFindsTheUpdateAndKeepsItsManifest() throws Exception {
        bridge.update("check");
        // An automatic check reports `manual` as false.
        assertFalse(state("checking").getBoolean("manual"));
        JSONObject available = state("available");
        assertEquals("1.0.7", available.getString("version"));
        assertEquals(1007, available.getInt("versionCode"));
        // `installedCode` is the running app's version, one below the offered 1007.
        assertEquals(1006, available.getInt("installedCode"));
        assertFalse(available.getBoolean("required"));
        // `deadline` is `publishedAt` plus four days. For example, publishing at epoch millisecond
        // P gives P + 345,600,000.
        assertEquals(Instant.parse(available.getString("publishedAt")).toEpochMilli() + FOUR_DAYS, available.getLong("deadline"));
        assertEquals("available", new JSONObject(bridge.updateState()).getString("state"));

        // A new updater built on the same activity still knows the pending manifest, so the
        // manifest outlives the first instance.
        AppUpdater restored = new AppUpdater(activity, activity.network, new ActivityCallback(activity, 0),
                new ActivityCallback(activity, 1));
        assertEquals(1007, restored.pending.getInt("versionCode"));
    }

    @Test
    public void aManualCheckFourDaysAfterPublishingMakesTheUpdateRequired() throws Exception {
        // Published five days ago, which is past the four-day window. Truncating to whole seconds
        // keeps the timestamp plain.
        String published = Instant.now().minus(5, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
        Harness.control("updates.example", "{\"manifest\":{\"publishedAt\":\"" + published + "\"}}");
        bridge.update("manual");
        assertTrue(state("checking").getBoolean("manual"));
        JSONObject available = state("available");
        assertTrue(available.getBoolean("manual"));
        assertTrue(available.getBoolean("required"));
    }

    @Test
    public void theSameVersionIsUpToDateAndBadManifestsOrServersAreErrors() throws Exception {
        // The offered code equals the installed 1006, so the result is up to date rather than
        // available.
        Harness.control("updates.example", "{\"manifest\":{\"versionCode\":1006}}");
        bridge.update("check");
        state("up_to_date");
        // A short sha256, a publish date in the future and an unreachable host each produce the
        // same error text.
        for (String settings : new String[] { "{\"manifest\":{\"sha256\":\"F00\"}}",
                "{\"manifest\":{\"publishedAt\":\"2099-01-01T00:00:00Z\"}}", "{\"down\":true}" }) {
            Harness.control("updates.example", settings);
            bridge.update("check");
            assertEquals("No se pudo consultar el servicio de actualizaciones.", state("error").getString("error"));
        }
    }

    @Test
    public void downloadReportsProgressAndKeepsTheCheckedApk() throws Exception {
        signWithTheUpdateKey();
        bridge.update("check");
        state("available");
        // Kept before the download so the file size can be compared against it.
        JSONObject manifest = activity.updater.pending;
        bridge.update("download");
        assertEquals(0, state("downloading").getInt("progress"));
        JSONObject downloaded = state("downloaded");
        assertTrue(downloaded.getBoolean("downloaded"));
        File apk = activity.updater.getApkFile();
        assertEquals("xuper-1007.apk", apk.getName());
        // The final file is named after the version code, and its length matches the manifest's
        // `sizeBytes`.
        assertEquals(manifest.getLong("sizeBytes"), apk.length());
    }

    @Test
    public void aTamperedDownloadIsRefusedAndRemoved() throws Exception {
        signWithTheUpdateKey();
        bridge.update("check");
        state("available");
        // An expected digest the download cannot match. The updater deletes both the final and the
        // partial file.
        activity.updater.pending.put("sha256", "0".repeat(64));
        bridge.update("download");
        assertEquals("La integridad del archivo no coincide", state("download_error").getString("error"));
        assertFalse(activity.updater.getApkFile().exists());
        assertFalse(new File(activity.getCacheDir(), "updates/download.part.apk").exists());
    }

    @Test
    public void installAsksForUnknownSourcesThenHandsTheApkToTheInstaller() throws Exception {
        signWithTheUpdateKey();
        downloadTheUpdate();
        // With installs from unknown sources not yet allowed, the updater reports `permission` and
        // opens that settings screen for a result.
        state("permission");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Cancelling the settings screen gives `permission_denied`. A later install asks again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        state("permission_denied");

        bridge.update("install");
        state("permission");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With installs now allowed, a successful result moves on to `installing`.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        state("installing");
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is offered through a content URI, and the read grant is needed for the installer
        // to open it.
        assertEquals("content://com.example.xuperfreedom.epiphany.updates/updates/xuper-1007.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installingWithNothingDownloadedIsAnError() throws Exception {
        // With nothing downloaded, install fails at once.
        bridge.update("install");
        assertEquals("Descarga primero la actualización", state("install_error").getString("error"));
    }

    @Test
    public void theSpeedTestMeasuresTheSampleAndRefusesAShortOne() throws Exception {
        String speed = "window.XuperUpdates&&XuperUpdates.onSpeed(";
        bridge.update("speed");
        // Each run first reports `testing`, then one final state.
        assertTrue(Harness.next(activity, speed).contains("\"state\":\"testing\""));
        JSONObject complete = Harness.payload(Harness.next(activity, speed));
        assertEquals("complete", complete.getString("state"));
        // The default sample is 1,000,000 bytes, and the speed must come out positive.
        assertEquals(1000000, complete.getInt("bytes"));
        assertTrue(complete.getDouble("mbps") > 0);

        // A 1000-byte sample is too short and ends in the error state.
        Harness.control("speedtest.example", "{\"bytes\":1000}");
        bridge.update("speed");
        Harness.next(activity, speed, "testing");
        assertEquals("error", Harness.payload(Harness.next(activity, speed)).getString("state"));
    }
}
