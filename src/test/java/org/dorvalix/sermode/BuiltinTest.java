/*
 * Robolectric tests for built-in resource downloads. The first tests go through the page bridge
 * against a stub server: catalog listing, direct and background downloads, export, alignments and
 * refusals. The later tests call BuiltinDownload, ResourceDownloadJobs and the pager directly.
 * Each test starts from a catalog fetched through the bridge, and entry() and download() pick from
 * it and pass the catalog's own hash as the expected one.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuiltinTest {
    private Page page;
    private JSONObject catalog;

    @BeforeClass public static void servers() throws Exception { StubServer.start(); }

    @Before public void open() throws Exception {
        page = new Page();
        catalog = page.request("fetchBuiltinCatalog", "{}").json();
    }

    /**
     * Fails the test with the id when the catalog lacks it.
     */
    private JSONObject entry(String id) throws Exception {
        JSONArray entries = catalog.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        throw new AssertionError(id);
    }

    private Page.Reply download(String id) throws Exception {
        return page.request("downloadBuiltin", new JSONObject().put("id", id).put("expectedHash", entry(id).getString("sha256")));
    }

    /**
     * The config copy keeps each entry's sha256 but omits the download list and recordCount, so
     * the page never sees server file keys.
     */
    @Test public void catalogReachesConfigWithoutServerKeys() throws Exception {
        JSONObject listed = page.request("config", "{}").json().getJSONObject("builtinCatalog");
        assertEquals(4, listed.getJSONArray("entries").length());
        JSONObject kjv = listed.getJSONArray("entries").getJSONObject(0);
        assertEquals(64, kjv.getString("sha256").length());
        assertFalse(kjv.has("downloads"));
        assertFalse(kjv.has("recordCount"));
    }

    @Test public void bibleDownloadGivesVersesWithProgress() throws Exception {
        JSONObject bible = download("kjv-sample").json().getJSONObject("bible");
        assertEquals(5, bible.getJSONArray("verses").length());
        assertEquals("JHN", bible.getJSONArray("verses").getJSONObject(3).getString("book"));
        // Progress reaches the page as scripts run in the web view; one of them must carry the
        // "downloading" stage.
        assertTrue(page.scripts().stream().anyMatch(script -> script.source.contains("\"downloading\")")));
    }

    /**
     * An installed resource is stored as its hash plus ".txt"; page 1 begins with the first
     * record's id line, and a two-word query matches only the record beginning GEN.1.3.
     */
    @Test public void resourceAndCommentaryInstallAsSearchableText() throws Exception {
        JSONObject tsk = download("tsk-sample").json();
        String file = tsk.getString("file");
        assertEquals(tsk.getString("hash") + ".txt", file);
        JSONObject page1 = page.request("readBuiltinPage", new JSONObject().put("file", file).put("page", 1)).json();
        assertTrue(page1.getString("text").startsWith("GEN.1.1\n"));
        JSONObject both = page.request("searchResource", new JSONObject().put("file", file).put("query", "psalm light")).json();
        assertEquals(1, both.getJSONArray("results").length());
        assertTrue(both.getJSONArray("results").getJSONObject(0).getString("text").startsWith("GEN.1.3"));
        JSONObject mhc = download("mhc-sample").json();
        JSONObject found = page.request("searchResource", new JSONObject().put("file", mhc.getString("file")).put("query", "bird")).json();
        assertEquals(1, found.getJSONArray("results").length());
    }

    /**
     * The bridge only queues the job and starts the service; the test then runs that service
     * itself and idles the looper until it stops itself, bounded at 30 seconds.
     */
    @Test public void backgroundDownloadRunsInTheServiceAndIsAcknowledged() throws Exception {
        String job = "0f8c2b1e-1d2c-4b7a-9e1f-2a3b4c5d6e7f";
        JSONObject queued = page.request("startBuiltinDownload", new JSONObject().put("jobId", job)
                .put("id", "strongs-greek-sample").put("expectedHash", entry("strongs-greek-sample").getString("sha256"))).json();
        assertEquals("queued", queued.getString("state"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ResourceDownloadService service = Robolectric.buildService(ResourceDownloadService.class, started).create().startCommand(0, 1).get();
        for (long end = System.currentTimeMillis() + 30_000; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; ) Page.idle();
        assertEquals("ready", page.request("builtinDownloadStatus", "{}").json().getString("state"));
        JSONObject result = page.request("builtinDownloadResult", new JSONObject().put("jobId", job)).json();
        assertEquals("strongs-greek-sample", result.getJSONObject("entry").getString("id"));
        assertTrue(result.getJSONObject("result").getString("file").endsWith(".txt"));
        // Acknowledging a fetched result moves the job from ready to complete.
        assertEquals("complete", page.request("acknowledgeBuiltinDownload", new JSONObject().put("jobId", job)).json().getString("state"));
    }

    /**
     * No service is run here, so the job is cancelled while still queued.
     */
    @Test public void queuedDownloadCanBeCancelled() throws Exception {
        String job = "1f8c2b1e-1d2c-4b7a-9e1f-2a3b4c5d6e7f";
        page.request("startBuiltinDownload", new JSONObject().put("jobId", job)
                .put("id", "tsk-sample").put("expectedHash", entry("tsk-sample").getString("sha256")));
        assertEquals("cancelled", page.request("cancelBuiltinDownload", new JSONObject().put("jobId", job)).json().getString("state"));
    }

    /**
     * Export writes the cached verses to a chosen file until the cache is removed, after which the
     * same export fails; a resource without export permission is refused with a message.
     */
    @Test public void exportWritesTheKeptDownloadUntilItIsRemoved() throws Exception {
        download("kjv-sample");
        File target = File.createTempFile("kjv", ".json");
        assertNull(page.choose("exportPublicData", "{\"id\":\"kjv-sample\"}", target).error);
        assertEquals(5, new JSONObject(Files.readString(target.toPath())).getJSONArray("verses").length());
        assertEquals("이 자료는 파일 저장이 허용되지 않습니다.", page.request("exportPublicData", "{\"id\":\"strongs-greek-sample\"}").error);
        page.request("removeBuiltinCache", "{\"id\":\"kjv-sample\"}");
        assertEquals("파일을 저장하지 못했습니다.", page.choose("exportPublicData", "{\"id\":\"kjv-sample\"}", target).error);
    }

    /**
     * The alignment's hash comes from the entry's alignments list; the public source opens an
     * activity whose URI names the MHC module.
     */
    @Test public void alignmentAndPublicSource() throws Exception {
        String hash = entry("tsk-sample").getJSONArray("alignments").getJSONObject(0).getString("sha256");
        JSONObject alignment = page.request("downloadComparisonAlignment", new JSONObject().put("id", "tsk-sample")
                .put("workId", "kjv-sample").put("expectedHash", hash)).json();
        assertEquals(5, alignment.getJSONArray("pairs").length());
        assertNull(page.request("openPublicSource", "{\"key\":\"mhc-sample\"}").error);
        Page.idle();
        assertTrue(shadowOf(page.activity()).getNextStartedActivity().getDataString().contains("modName=MHC"));
    }

    /**
     * An unknown id is refused with a "refresh the list" message, and a hash different from the
     * catalog's carries the CATALOG tag.
     */
    @Test public void harmlessMistakesAreRefused() throws Exception {
        assertEquals("자료 목록에 없는 자료입니다. 목록을 새로고침해 주세요.",
                page.request("downloadBuiltin", "{\"id\":\"nope\",\"expectedHash\":\"x\"}").error);
        assertTrue(page.request("downloadBuiltin", "{\"id\":\"kjv-sample\",\"expectedHash\":\"" + "0".repeat(64) + "\"}")
                .error.contains("[자료:CATALOG]"));
    }

    // The rules the downloads rest on.

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * Discards every progress call so the direct tests below report nothing.
     */
    private static BuiltinDownload.Progress quiet() {
        return new BuiltinDownload.Progress() {
            public void update(int done, int total) {}
            public void transfer(String stage, long done, long total) {}
        };
    }

    /**
     * With the published size one byte short the pack fails with the SIZE tag; with the size
     * restored but both the entry and the expected hash replaced, the real bytes no longer match
     * and it fails with the HASH tag.
     */
    @Test public void packOfAnotherSizeOrHashIsRefused() throws Exception {
        JSONObject entry = BuiltinDownload.entry(context(), "tsk-sample");
        JSONObject file = entry.getJSONArray("downloads").getJSONObject(0);
        file.put("bytes", file.getLong("bytes") - 1);
        assertTrue(assertThrows(BuiltinDownload.TransferFailure.class, () -> BuiltinDownload.downloadEntry(context(), entry,
                file.getString("sha256"), quiet(), new BuiltinDownload.Control())).getMessage().contains("[자료:SIZE]"));
        file.put("bytes", file.getLong("bytes") + 1).put("sha256", "0".repeat(64));
        assertTrue(assertThrows(BuiltinDownload.TransferFailure.class, () -> BuiltinDownload.downloadEntry(context(), entry,
                "0".repeat(64), quiet(), new BuiltinDownload.Control())).getMessage().contains("[자료:HASH]"));
    }

    /**
     * Size and hash still match, but the pack's contents are checked against the catalog's
     * recordCount, so one extra expected record makes the install throw.
     */
    @Test public void corruptPackIsRefused() throws Exception {
        JSONObject entry = BuiltinDownload.entry(context(), "tsk-sample");
        entry.put("recordCount", entry.getInt("recordCount") + 1);
        assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.downloadEntry(context(), entry,
                entry.getJSONArray("downloads").getJSONObject(0).getString("sha256"), quiet(), new BuiltinDownload.Control()));
    }

    /**
     * The fake downloader reports progress forever, so the job can only end through cancellation;
     * the latch ensures cancel happens while it is running.
     */
    @Test public void cancellingARunningJobEndsItCancelled() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        ResourceDownloadJobs jobs = new ResourceDownloadJobs(Files.createTempDirectory("jobs").toFile(), (entry, hash, progress, control) -> {
            running.countDown();
            while (true) { progress.transfer("downloading", 1, 10); Thread.sleep(5); }
        });
        String job = "2f8c2b1e-1d2c-4b7a-9e1f-2a3b4c5d6e7f";
        JSONObject entry = BuiltinDownload.entry(context(), "tsk-sample");
        jobs.prepare(job, entry, entry.getJSONArray("downloads").getJSONObject(0).getString("sha256"));
        Thread worker = new Thread(() -> jobs.run(job, null));
        worker.start();
        running.await();
        BuiltinDownload.Control control = jobs.cancel(job);
        // The returned control must already be in the cancelled state, so its next check throws
        // inside the downloader.
        assertThrows(CancellationException.class, control::check);
        // The wait is bounded at ten seconds so a worker that ignores cancellation fails the
        // status check instead of hanging.
        worker.join(10_000);
        assertEquals("cancelled", jobs.status().getString("state"));
    }

    /**
     * An unknown kind, an empty download list, an id with a space and a key containing ".." each
     * fail validation.
     */
    @Test public void catalogValidationRefusesBrokenEntries() throws Exception {
        JSONObject good = new JSONObject().put("id", "a").put("title", "A").put("kind", "resource").put("downloads",
                new JSONArray().put(new JSONObject().put("key", "packs/a/x.smpk").put("sha256", "a".repeat(64)).put("bytes", 10)));
        BuiltinDownload.validateCatalog(catalog(good));
        for (JSONObject bad : new JSONObject[] {
                new JSONObject(good.toString()).put("kind", "video"),
                new JSONObject(good.toString()).put("downloads", new JSONArray()),
                new JSONObject(good.toString()).put("id", "a b")}) {
            assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.validateCatalog(catalog(bad)));
        }
        JSONObject traversal = new JSONObject(good.toString());
        traversal.getJSONArray("downloads").getJSONObject(0).put("key", "packs/../secret");
        assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.validateCatalog(catalog(traversal)));
        // An entry marked installAllowed false may list no downloads; the same catalog with a
        // top-level downloadOnly field, or with a duplicated entry, is refused.
        JSONObject listed = new JSONObject(good.toString()).put("installAllowed", false).put("downloads", new JSONArray());
        BuiltinDownload.validateCatalog(catalog(listed));
        assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.validateCatalog(catalog(listed).put("downloadOnly", true)));
        assertThrows(IllegalArgumentException.class, () -> BuiltinDownload.validateCatalog(catalog(good, new JSONObject(good.toString()))));
    }

    /**
     * Wraps entries in a catalog with schema 1 and revision 1.
     */
    private static JSONObject catalog(JSONObject... entries) throws Exception {
        return new JSONObject().put("schema", 1).put("revision", 1).put("entries", new JSONArray(java.util.Arrays.asList(entries)));
    }

    /**
     * Each record is a header line, 20 two-syllable words and a blank line, about 150 bytes; the
     * trailing 20,000 three-byte characters (60,000 bytes, no newlines) force cuts inside a run of
     * characters.
     */
    @Test public void pagesStayWithin32KiBAndCutBetweenRecordsOrCharacters() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 400; i++) text.append("GEN.1.").append(i + 1).append('\n').append("말씀 ".repeat(20)).append("\n\n");
        text.append("가".repeat(20_000));
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        long[] pages = BuiltinDownload.pages(bytes);
        assertEquals(0, pages[0]);
        assertEquals(bytes.length, pages[pages.length - 1]);
        // Every page is at most 32768 bytes, and a cut either lands at the end or on a byte that
        // is not a UTF-8 continuation byte (top bits 10), so no character is split.
        for (int i = 1; i < pages.length; i++) {
            assertTrue(pages[i] - pages[i - 1] <= 32_768);
            int cut = (int) pages[i];
            assertTrue(cut == bytes.length || (bytes[cut] & 0xc0) != 0x80);
        }
        // The first page ends on the blank line after a record, so records are cut between, not
        // within.
        assertEquals('\n', bytes[(int) pages[1] - 1]);
        assertEquals('\n', bytes[(int) pages[1] - 2]);
    }
}
