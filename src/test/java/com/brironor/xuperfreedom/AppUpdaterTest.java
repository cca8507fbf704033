/*
 * Runs AppUpdater.validateManifest on a manifest in which every field is filled and checks that
 * the IllegalArgumentException it throws carries the message "Origen inválido".
 */
package com.brironor.xuperfreedom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Test
    public void validateManifestNamesTheFirstFailingGroup() throws Exception {
        JSONObject manifest = new JSONObject().put("schema", 1).put("packageName", "com.example.xuperfreedom.epiphany")
                .put("versionCode", 1007).put("versionName", "1.0.7").put("publishedAt", "2026-12-01T00:00:00Z")
                .put("apkUrl", "https://updates.example:8443/apks/a.apk").put("sha256", "00").put("sizeBytes", 10);
        try {
            AppUpdater.validateManifest(manifest);
            // Reached only if validation accepts the manifest. fail throws AssertionError, which
            // the catch below does not catch.
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Origen inválido", expected.getMessage());
        }
    }
}
