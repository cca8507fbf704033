/*
 * Stores a four-digit parental PIN as a salted PBKDF2 hash in private SharedPreferences and keeps
 * the unlocked state in memory only. unlock and checkPin verify a candidate, count consecutive
 * failures and impose a timed lockout. status builds the JSON reply the bridge returns.
 * State-reading methods are synchronized on the instance, and JsBridge holds the same monitor when
 * it changes unlocked or calls savePin.
 */
package com.brironor.xuperfreedom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class ParentalControl {
    private static final String PREFS = "xuper_parental_v1";
    private static final int ITERATIONS = 120_000;
    private static final int KEY_BITS = 256;
    private static final int MAX_FAILURES = 5;
    private static final long LOCKOUT_MS = 30_000L;

    public final SharedPreferences prefs;
    /**
     * Held in memory only, so every new instance starts locked; status reports it only while a PIN
     * is configured.
     */
    public boolean unlocked;

    public ParentalControl(MainActivity activity) {
        prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized boolean isConfigured() {
        return prefs.contains("salt") && prefs.contains("hash");
    }

    public synchronized JSONObject status(String error, boolean ok) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok)
                .put("configured", isConfigured())
                .put("unlocked", isConfigured() && unlocked)
                .put("error", error)
                .put(
                    "waitSeconds",
                    Math.max(0L, (prefs.getLong("lockedUntil", 0L) - System.currentTimeMillis() + 999L) / 1000L)
                );
        } catch (Exception ignored) {
        }
        return result;
    }

    public synchronized String unlock(String pin) {
        if (!isConfigured()) return status("Configura primero un PIN.", false).toString();
        if (prefs.getLong("lockedUntil", 0L) > System.currentTimeMillis()) {
            return status("Demasiados intentos. Espera un momento.", false).toString();
        }
        try {
            // A badly formed PIN makes checkPin return false before any failure is counted, so it
            // reads as incorrect without moving toward lockout.
            if (!checkPin(pin)) {
                return status("PIN incorrecto.", false).toString();
            }
            unlocked = true;
            return status("", true).toString();
        } catch (Exception error) {
            return status("No se pudo verificar el PIN.", false).toString();
        }
    }

    public boolean savePin(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new byte[16];
        // A fresh 16-byte salt on every save means the same PIN stores a different hash each time.
        new SecureRandom().nextBytes(salt);
        byte[] hash = hashPin(pin, salt);
        try {
            return prefs.edit()
                .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .remove("failures")
                .remove("lockedUntil")
                .commit();
        } finally {
            // The raw hash is zeroed once encoded, whether or not the commit succeeds.
            Arrays.fill(hash, (byte) 0);
        }
    }

    public boolean checkPin(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (!isConfigured() || pin == null || !pin.matches("[0-9]{4}")
            || prefs.getLong("lockedUntil", 0L) > System.currentTimeMillis()) {
            return false;
        }
        byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT);
        byte[] expected = Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT);
        byte[] actual = hashPin(pin, salt);
        final boolean matches;
        try {
            // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
            // differing byte.
            matches = MessageDigest.isEqual(expected, actual);
        } finally {
            Arrays.fill(actual, (byte) 0);
        }
        if (matches) {
            prefs.edit().remove("failures").remove("lockedUntil").apply();
            return true;
        }
        // Five consecutive failures set lockedUntil 30 seconds ahead and restart the count at 0,
        // so five more attempts are allowed after the wait; counts are saved asynchronously with
        // apply.
        int failures = prefs.getInt("failures", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        if (failures >= MAX_FAILURES) {
            editor.putInt("failures", 0).putLong("lockedUntil", System.currentTimeMillis() + LOCKOUT_MS);
        } else editor.putInt("failures", failures);
        editor.apply();
        return false;
    }

    public static byte[] hashPin(String pin, byte[] salt)
        throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] characters = pin.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(characters, salt, ITERATIONS, KEY_BITS);
        try {
            // PBEKeySpec keeps its own copy of the password, so that copy and the local char array
            // are both wiped in finally.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(spec)
                .getEncoded();
        } finally {
            spec.clearPassword();
            Arrays.fill(characters, '\0');
        }
    }
}
