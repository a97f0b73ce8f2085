package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Page page;

    @BeforeClass public static void servers() throws Exception { StubServer.start(); }

    @Before public void open() { page = new Page(); }

    private static final String APK = System.getProperty("stub.apk");

    @After public void unpublish() {
        System.clearProperty("stub.release");
        System.setProperty("stub.apk", APK);
    }

    @Test public void checkFollowsWhatIsPublished() throws Exception {
        assertEquals("unpublished", page.request("checkAppUpdate", "{}").json().getString("status"));
        System.setProperty("stub.release", "current");
        assertEquals("current", page.request("checkAppUpdate", "{}").json().getString("status"));
        System.setProperty("stub.release", "newer");
        JSONObject available = page.request("checkAppUpdate", "{}").json();
        assertEquals("available", available.getString("status"));
        assertEquals("1.1.0", available.getJSONObject("latest").getString("versionName"));
        System.setProperty("stub.release", "malformed");
        assertEquals(AppUpdateManifest.invalid().getMessage(), page.request("checkAppUpdate", "{}").error);
    }

    @Test public void downloadedUpdateOpensTheInstallerOnTheApk() throws Exception {
        System.setProperty("stub.release", "newer");
        assertTrue(page.request("downloadAppUpdate", "{\"jobId\":\"u-1\",\"versionCode\":2}").json().getBoolean("ready"));
        assertTrue(page.scripts().stream().anyMatch(script -> script.source.contains("\"verifying\")")));
        assertTrue(page.request("appUpdateStatus", "{}").json().getBoolean("ready"));
        assertTrue(page.request("installAppUpdate", "{\"versionCode\":2}").json().getBoolean("permissionNeeded"));
        assertNull(page.request("openAppUpdatePermission", "{}").error);
        Page.idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity()).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(AppUpdateManifest.invalid().getMessage(), page.request("installAppUpdate", "{\"versionCode\":3}").error);
        assertTrue(page.request("installAppUpdate", "{\"versionCode\":2}").json().getBoolean("opened"));
        Page.idle();
        Uri apk = shadowOf(page.activity()).getNextStartedActivity().getData();
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(apk)) {
            assertEquals(BuiltinDownload.sha(Files.readAllBytes(Path.of(APK))), BuiltinDownload.sha(input.readAllBytes()));
        }
    }

    @Test public void downloadRefusesAnArchiveSignedByAnotherKey() throws Exception {
        System.setProperty("stub.release", "newer");
        System.setProperty("stub.apk", Path.of(APK).resolveSibling("other.apk").toString());
        assertEquals(AppUpdateManifest.invalid().getMessage(), page.request("downloadAppUpdate", "{\"jobId\":\"u-1\",\"versionCode\":2}").error);
        File[] left = UpdateProvider.directory(page.activity()).listFiles();
        assertEquals(0, left == null ? 0 : left.length);
        assertFalse(page.request("appUpdateStatus", "{}").json().getBoolean("ready"));
        page.request("cancelAppUpdate", "{\"jobId\":\"u-2\"}");
        assertTrue(page.request("downloadAppUpdate", "{\"jobId\":\"u-2\",\"versionCode\":2}").error != null);
    }

    @Test public void translationPartsAreFetchedCheckedAndRead() throws Exception {
        page.request("fetchBuiltinCatalog", "{}");
        JSONObject part = page.request("fetchTranslationCatalog", "{}").json().getJSONArray("parts").getJSONObject(0);
        JSONObject stored = page.request("downloadTranslationPart", part).json();
        assertEquals(part.getString("sha256") + ".json", stored.getString("file"));
        assertEquals("tsk-sample", page.request("readTranslationPart", stored).json().getString("work"));
        String other = "0".repeat(64);
        JSONObject wrong = new JSONObject(part.toString()).put("sha256", other);
        assertEquals(BuiltinDownload.invalid().getMessage(), page.request("downloadTranslationPart", wrong).error);
        JSONObject shorter = new JSONObject(part.toString()).put("bytes", part.getInt("bytes") - 1);
        assertEquals(BuiltinDownload.invalid().getMessage(), page.request("downloadTranslationPart", shorter).error);
        JSONObject bible = new JSONObject(part.toString()).put("key", part.getString("key").replace("tsk-sample", "kjv-sample"));
        assertEquals(BuiltinDownload.invalid().getMessage(), page.request("downloadTranslationPart", bible).error);
    }

    @Test public void wordDataStandInIsRefusedByThePinnedHashes() throws Exception {
        assertFalse(page.request("wordDataStatus", "{\"language\":\"greek\"}").json().getBoolean("ready"));
        assertTrue(page.request("downloadWordData", "{\"language\":\"greek\"}").error != null);
        assertTrue(page.request("downloadWordAudio", "{\"language\":\"greek\"}").error != null);
        assertFalse(page.request("wordDataStatus", "{\"language\":\"greek\"}").json().getBoolean("ready"));
        assertEquals(404, page.fetch("/original-word-data/greek/morphology.json", "GET").getStatusCode());
        assertEquals(404, page.fetch("/original-word-data/greek/pronunciation/00001.mp3", "GET").getStatusCode());
        assertEquals(403, page.fetch("/original-word-data/greek/morphology.json?v=1", "GET").getStatusCode());
        assertEquals(403, page.fetch("/original-word-data/greek/morphology.json", "POST").getStatusCode());
    }

    // The rules the update jobs rest on.

    private static JSONObject manifest() throws Exception {
        String sha = "a".repeat(64);
        return new JSONObject().put("schema", 1).put("applicationId", AppUpdateManifest.APP).put("platform", "android")
                .put("channel", "stable").put("versionCode", 2).put("versionName", "1.1.0").put("minSdk", 26).put("bytes", 10)
                .put("sha256", sha).put("signerSha256", sha).put("key", "releases/android/2/" + sha + "/Sermode-1.1.0.apk")
                .put("releasedAt", "2026-12-01T09:00:00Z").put("notes", new org.json.JSONArray().put("고침"));
    }

    @Test public void manifestChecks() throws Exception {
        new AppUpdateManifest(manifest());
        for (JSONObject bad : new JSONObject[] {
                manifest().put("versionCode", 2.5), manifest().put("minSdk", 25), manifest().put("versionName", "1.1"),
                manifest().put("key", "releases/android/2/x/Sermode-1.1.0.apk"), manifest().put("releasedAt", "yesterday"),
                manifest().put("notes", new org.json.JSONArray().put("a\u0007b")), manifest().put("channel", "beta")})
            assertThrows(IllegalArgumentException.class, () -> new AppUpdateManifest(bad));
    }

    @Test public void updateFileRefusesAnotherSizeOrHash() throws Exception {
        byte[] apk = "apk-bytes".getBytes(StandardCharsets.US_ASCII);
        File target = File.createTempFile("update", ".tmp");
        String sha = BuiltinDownload.sha(apk);
        UpdateFile.download(new ByteArrayInputStream(apk), target, apk.length, sha, () -> false, (value, total, stage) -> {});
        assertEquals(sha, UpdateFile.hash(target));
        assertThrows(IllegalArgumentException.class, () -> UpdateFile.download(new ByteArrayInputStream(apk), target, apk.length, "b".repeat(64), () -> false, (value, total, stage) -> {}));
        assertThrows(IllegalArgumentException.class, () -> UpdateFile.download(new ByteArrayInputStream(apk), target, apk.length - 1, sha, () -> false, (value, total, stage) -> {}));
        assertThrows(java.io.InterruptedIOException.class, () -> UpdateFile.download(new ByteArrayInputStream(apk), target, apk.length, sha, () -> true, (value, total, stage) -> {}));
    }

    @Test public void updateProviderServesOnlyApkNamesReadOnly() throws Exception {
        Robolectric.setupContentProvider(UpdateProvider.class, "org.dorvalix.sermode.updates");
        File directory = UpdateProvider.directory(RuntimeEnvironment.getApplication());
        directory.mkdirs();
        String name = "c".repeat(64) + ".apk";
        Files.write(new File(directory, name).toPath(), new byte[] {1, 2, 3});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (android.os.ParcelFileDescriptor apk = resolver.openFileDescriptor(Uri.parse("content://org.dorvalix.sermode.updates/" + name), "r")) {
            assertEquals(3, apk.getStatSize());
        }
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(Uri.parse("content://org.dorvalix.sermode.updates/" + name), "w"));
        Files.write(new File(directory, "other.apk").toPath(), new byte[] {1});
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://org.dorvalix.sermode.updates/other.apk"), "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://org.dorvalix.sermode.updates/x/" + name), "r"));
    }
}
