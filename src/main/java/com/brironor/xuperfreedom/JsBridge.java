/*
 * Exposes methods that page JavaScript calls through the WebView bridge, each passing work to
 * state owned by MainActivity: the catalog store, parental control, the portal, the updater and
 * player commands. WebView calls these methods off the UI thread, so view work is posted with
 * runOnUiThread. Shared stores are guarded by synchronizing on the object being changed. Replies
 * go back as return values, mostly JSON strings, or, for refused service requests, as script run
 * through the activity's javascript method.
 */
package com.brironor.xuperfreedom;

import android.util.AtomicFile;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void log(String message) {
    }

    @JavascriptInterface
    public void editing(boolean active) {
        // Written directly from the bridge thread without hopping to the UI thread.
        activity.textEditing = active;
    }

    @JavascriptInterface
    public void keyboard() {
        // The flag is set before posting, so it is already true when ActivityAction kind 0 runs on
        // the UI thread.
        activity.textEditing = true;
        activity.runOnUiThread(new ActivityAction(this, 0));
    }

    @JavascriptInterface
    public boolean artworkStorageReady() {
        // True only with more than 256 MiB usable in the files directory; exactly 256 MiB reports
        // false.
        return activity.getFilesDir().getUsableSpace() > 256L * 1024L * 1024L;
    }

    @JavascriptInterface
    public boolean isTelevision() {
        return activity.isTelevisionDevice();
    }

    @JavascriptInterface
    public void fullscreenOrientation(boolean landscape) {
        activity.runOnUiThread(new FlagTask(this, landscape, 0));
    }

    @JavascriptInterface
    public void exit() {
        activity.runOnUiThread(new ActivityAction(this, 2));
    }

    @JavascriptInterface
    public String catalogRead(String key) {
        // Locking on the catalog serializes reads with catalogWrite, so a read never overlaps a
        // write or its quota update.
        synchronized (activity.catalog) {
            try {
                File file = activity.catalog.fileForKey(key);
                // Missing entries and files over 4 MiB yield an empty string rather than null, so
                // the page treats "" as no data.
                if (!file.isFile() || file.length() > 4L * 1024L * 1024L) return "";
                AtomicFile atomicFile = new AtomicFile(file);
                try (FileInputStream input = atomicFile.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The length is checked again while streaming because length() was read
                        // before the stream opened; crossing 4 MiB mid-read also returns "".
                        if (output.size() + read > 4 * 1024 * 1024) return "";
                        output.write(buffer, 0, read);
                    }
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            } catch (Exception ignored) {
                // Any failure, including one thrown by fileForKey, is reported as an empty string.
                return "";
            }
        }
    }

    @JavascriptInterface
    public boolean catalogWrite(String key, String json) {
        synchronized (activity.catalog) {
            try {
                byte[] data = json.getBytes(StandardCharsets.UTF_8);
                File destination = activity.catalog.fileForKey(key);
                // Size is measured in UTF-8 bytes, not characters; writes are also refused when
                // less than 128 MiB is free on the catalog volume.
                if (data.length > 4 * 1024 * 1024
                    || activity.catalog.directory.getUsableSpace() < 128L * 1024L * 1024L) {
                    return false;
                }
                // The old file's length is subtracted so that overwriting a key counts only the
                // growth. Example: totalBytes 100 MiB, replacing a 3 MiB entry with 5 MiB gives
                // 100 - 3 + 5 = 102 MiB, under the 128 MiB cap.
                long previousLength = destination.isFile() ? destination.length() : 0L;
                if (activity.catalog.totalBytes - previousLength + data.length > 128L * 1024L * 1024L) return false;
                AtomicFile atomicFile = new AtomicFile(destination);
                // startWrite writes to a side file, and the destination is replaced only when
                // finishWrite succeeds, so readers see either the old content or the new.
                FileOutputStream output = atomicFile.startWrite();
                try {
                    output.write(data);
                    atomicFile.finishWrite(output);
                    // The running total changes only after a completed write, which keeps it in
                    // step with disk; in the example it becomes 102 MiB.
                    activity.catalog.totalBytes += data.length - previousLength;
                    return true;
                } catch (Exception error) {
                    // failWrite discards the partial output and keeps the previous file, and the
                    // total is left unchanged.
                    atomicFile.failWrite(output);
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    @JavascriptInterface
    public void supportEmail() {
        activity.runOnUiThread(new ActivityAction(this, 1));
    }

    @JavascriptInterface
    public void service(String requestId, String request, String body) {
        // Oversized ids, request names or bodies are dropped with no reply at all.
        if (requestId.length() > 80 || request.length() > 80 || body.length() > 500000) return;
        try {
            // Only home requests are inspected; every other request goes straight to the portal.
            if (request.equals("home")) {
                JSONObject options = new JSONObject(body);
                if (options.optString("root").equals("adult")) {
                    ParentalControl parentalControl = activity.parental;
                    boolean allowed;
                    synchronized (parentalControl) {
                        allowed = parentalControl.isConfigured() && parentalControl.unlocked;
                    }
                    // Adult section needs a configured and currently unlocked PIN.
                    if (!allowed) {
                        // The refusal uses the same AndroidReceiver.service callback, with the id
                        // escaped by JSONObject.quote so it forms a valid JavaScript string
                        // literal.
                        activity.javascript("AndroidReceiver.service(" + JSONObject.quote(requestId)
                            + ",{returnValue:false,errorText:'Introduce el PIN para acceder.'})");
                        return;
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        activity.portal.request(requestId, request, body);
    }

    @JavascriptInterface
    public String parentalStatus() {
        ParentalControl parentalControl = activity.parental;
        synchronized (parentalControl) {
            return parentalControl.status("", true).toString();
        }
    }

    @JavascriptInterface
    public void parentalLock() {
        ParentalControl parentalControl = activity.parental;
        synchronized (parentalControl) {
            // Relocking only clears the in-memory flag; the stored PIN, failure count and lockout
            // are untouched.
            parentalControl.unlocked = false;
        }
    }

    @JavascriptInterface
    public String parentalVerify(String secret) {
        // unlock is itself synchronized, so it runs under the same monitor the other parental
        // calls take.
        return activity.parental.unlock(secret);
    }

    @JavascriptInterface
    public String parentalCreate(String secret) {
        ParentalControl parentalControl = activity.parental;
        synchronized (parentalControl) {
            // An existing PIN is never overwritten here; parentalChange or parentalDisable must be
            // used instead.
            if (parentalControl.isConfigured()) {
                return parentalControl.status("Ya existe un PIN.", false).toString();
            }
            // Exactly four ASCII digits pass: "0420" is accepted, while "420" and "04205" are not.
            if (secret == null || !secret.matches("[0-9]{4}")) {
                return parentalControl.status("El PIN debe tener cuatro números.", false).toString();
            }
            try {
                if (!parentalControl.savePin(secret)) {
                    return parentalControl.status("No se pudo guardar el PIN.", false).toString();
                }
                // A newly created PIN starts locked, so the adult section stays closed until
                // parentalVerify succeeds.
                parentalControl.unlocked = false;
                return parentalControl.status("", true).toString();
            } catch (Exception error) {
                return parentalControl.status("No se pudo guardar el PIN.", false).toString();
            }
        }
    }

    @JavascriptInterface
    public String parentalChange(String currentSecret, String newSecret) {
        ParentalControl parentalControl = activity.parental;
        synchronized (parentalControl) {
            // The new PIN is checked before unlock runs, so a badly formed new PIN does not use up
            // one of the five attempts.
            if (newSecret == null || !newSecret.matches("[0-9]{4}")) {
                return parentalControl.status("El PIN debe tener cuatro números.", false).toString();
            }
            // unlock verifies the current PIN and sets unlocked on success; its JSON reply is
            // parsed again only to read ok.
            String verification = parentalControl.unlock(currentSecret);
            final boolean verified;
            try {
                verified = new JSONObject(verification).optBoolean("ok");
            } catch (Exception ignored) {
                return parentalControl.status("No se pudo verificar el PIN.", false).toString();
            }
            // A failed check is returned unchanged, so the page sees unlock's wrong-PIN or lockout
            // message and its waitSeconds.
            if (!verified) return verification;
            try {
                boolean saved = parentalControl.savePin(newSecret);
                // The session is relocked whether or not the save succeeded, which undoes the
                // unlock done during verification.
                parentalControl.unlocked = false;
                return parentalControl.status(saved ? "" : "No se pudo cambiar el PIN.", saved).toString();
            } catch (Exception error) {
                parentalControl.unlocked = false;
                return parentalControl.status("No se pudo cambiar el PIN.", false).toString();
            }
        }
    }

    @JavascriptInterface
    public String parentalDisable(String currentSecret) {
        ParentalControl parentalControl = activity.parental;
        synchronized (parentalControl) {
            String verification = parentalControl.unlock(currentSecret);
            final boolean verified;
            try {
                verified = new JSONObject(verification).optBoolean("ok");
            } catch (Exception ignored) {
                return parentalControl.status("No se pudo verificar el PIN.", false).toString();
            }
            if (verified) {
                // Clearing the whole preferences file removes salt, hash, failures and lockedUntil
                // together, so isConfigured turns false and any lockout ends; commit is
                // synchronous, so its result decides the reply.
                boolean cleared = parentalControl.prefs.edit().clear().commit();
                parentalControl.unlocked = false;
                return parentalControl.status(cleared ? "" : "No se pudo desactivar el control.", cleared).toString();
            }
            return verification;
        }
    }

    @JavascriptInterface
    public void update(String action) {
        switch (action) {
            case "check" -> {
                // The checking state is emitted before the task is queued, so the page sees it at
                // once; manual differs only by passing true.
                activity.updater.emit(activity.updater.buildState("checking", false));
                activity.updater.executor.execute(
                    new FlagTask(activity.updater, false, 1)
                );
            }
            case "manual" -> {
                activity.updater.emit(activity.updater.buildState("checking", true));
                activity.updater.executor.execute(
                    new FlagTask(activity.updater, true, 1)
                );
            }
            case "download" -> {
                AppUpdater updater = activity.updater;
                synchronized (updater) {
                    // The test and set happen under the updater monitor, so repeated download
                    // calls start at most one task, and none starts until a manifest is pending.
                    if (updater.downloading || updater.pending == null) return;
                    updater.downloading = true;
                }
                updater.executor.execute(new UpdateTask(updater, 1));
            }
            case "install" -> activity.updater.executor.execute(
                new UpdateTask(activity.updater, 2)
            );
            case "speed" -> activity.updater.executor.execute(
                new UpdateTask(activity.updater, 0)
            );
        }
    }

    @JavascriptInterface
    public String updateState() {
        return activity.updater.getState().toString();
    }

    @JavascriptInterface
    public void player(String command, String playerId, int requestId, String data) {
        // The arguments reach PlayerCommandTask in the order data, command, playerId, requestId,
        // not in this method's order.
        activity.runOnUiThread(new PlayerCommandTask(
            this,
            data,
            command,
            playerId,
            requestId
        ));
    }
}
