/*
 * Maps catalog keys to JSON files in one directory and tallies the bytes that directory holds when
 * constructed.
 */
package com.brironor.xuperfreedom;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class CatalogCache {
    public final File directory;
    /**
     * Sum of top-level regular files only; subdirectories are skipped, and it stays 0 when
     * listFiles returns null.
     */
    public long totalBytes;

    public CatalogCache(File directory) {
        this.directory = directory;
        directory.mkdirs();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) totalBytes += file.length();
            }
        }
    }

    public final File fileForKey(String key) throws IOException, NoSuchAlgorithmException {
        // Keys must be non-null, at most 600 chars, and start with home:, detail:, liveCategories:
        // or liveChannels:; since . skips line terminators by default, a key with a newline is
        // rejected too.
        if (key == null || key.length() > 600 || !key.matches(
                "^(home|detail|liveCategories|liveChannels):.*")) {
            throw new IOException("Invalid catalog key");
        }
        // File name is the hex SHA-256 of the key
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : digest) {
            name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return new File(directory, name + ".json");
    }
}
