/*
 * Keeps a validated copy of the resource server's catalog and turns its entries into installed
 * material. refreshCatalog fetches, validates and stores the catalog, and publicCatalog derives
 * the page's view of it. A download looks an entry up by id in the stored catalog, reuses a cached
 * pack whose size and SHA-256 still match, or fetches one with retries and checks it. It then
 * hands the pack to PublicDataPack or SwordCommentary, either for verses or for text records that
 * are paged and written with an offset index. The stored catalog is shared state, so
 * refreshCatalog must have succeeded before any entry lookup can find something.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The built-in resource catalog and its downloads from the resource server. A catalog entry names
 * one pack (its server key, size and SHA-256); a verified pack is kept under files/builtin-cache
 * and installed: a "bible" pack becomes verses, a "resource" pack or a SWORD "commentary" becomes
 * a UTF-8 text file in files/materials with the ".idx" page index ResourceSearch reads.
 */
final class BuiltinDownload {
    private BuiltinDownload() {}

    static final String ORIGIN = "https://sermode-resources.example/";
    static final String CATALOG = "catalog/builtin.json";
    /**
     * Upper bound on the bytes of one page of installed text; pages() backs each cut up from this
     * limit to a record, line or character boundary.
     */
    private static final int PAGE_BYTES = 32_768;
    /**
     * Largest pack size checkFile accepts, about 220 MB; it stays below Integer.MAX_VALUE, so the
     * (int) casts of a pack's byte count in fetchPack and kept cannot overflow.
     */
    private static final long MAX_PACK = 220_000_000L;
    /**
     * Slash-separated segments where only the later ones may contain dots; ".." still matches a
     * later segment, which is why checkFile rejects it separately.
     */
    private static final String KEY = "[a-zA-Z0-9_-]+(?:/[a-zA-Z0-9_.-]+)*";

    /**
     * update counts installed records against the entry's recordCount, and transfer reports a
     * named stage ("connecting", "retrying", "downloading", "verifying") with bytes done and
     * expected.
     */
    interface Progress {
        void update(int done, int total);
        void transfer(String stage, long done, long total);
    }

    /**
     * A failure whose message is meant for the page as is.
     */
    static final class TransferFailure extends IllegalArgumentException {
        TransferFailure(String message) { super(message); }
    }

    /**
     * Cancels one download: check() throws once cancelled, and closeConnection unblocks a read
     * in progress.
     */
    static final class Control {
        /**
         * Volatile because requestCancel may be called from a different thread than the one
         * running the download that polls check().
         */
        private volatile boolean cancelled;
        private HttpURLConnection connection;

        void requestCancel() { cancelled = true; }

        void check() { if (cancelled) throw new CancellationException(); }

        synchronized void closeConnection() {
            if (connection != null) connection.disconnect();
            connection = null;
        }

        /**
         * If cancellation came before the connection existed, the connection is closed as soon as
         * it is attached, so a late connect does not run unchecked.
         */
        private synchronized void attach(HttpURLConnection value) {
            connection = value;
            if (cancelled) closeConnection();
        }
    }

    static IllegalArgumentException invalid() {
        return new IllegalArgumentException("내려받은 자료를 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.");
    }

    /**
     * The sum is taken in long so a count added to a size near max cannot wrap; anything over max
     * ends as the generic invalid failure.
     */
    static byte[] read(InputStream input, int max) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32_768];
        for (int count; (count = input.read(buffer)) != -1;) {
            if (output.size() + (long) count > max) throw invalid();
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * REPORT makes malformed or unmappable bytes throw instead of being replaced, so a damaged
     * file fails as invalid() rather than producing altered text.
     */
    static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (Exception error) { throw invalid(); }
    }

    static String sha(byte[] bytes) throws Exception {
        return UpdateFile.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static File catalogFile(Context context) { return new File(context.getFilesDir(), "builtin-catalog.json"); }

    private static File cache(Context context, String hash) {
        return new File(new File(context.getFilesDir(), "builtin-cache"), hash + ".pack");
    }

    /**
     * The catalog last fetched and kept, or an empty one.
     */
    static JSONObject catalog(Context context) throws Exception {
        File file = catalogFile(context);
        // Revision 0 cannot pass validateCatalog, which requires at least 1, so this default only
        // stands for a catalog that was never stored.
        if (!file.isFile()) return new JSONObject().put("schema", 1).put("revision", 0).put("entries", new JSONArray());
        try (InputStream input = new FileInputStream(file)) { return new JSONObject(utf8(read(input, 4_000_000))); }
    }

    static JSONObject refreshCatalog(Context context) throws Exception {
        // Validation happens before the write, so a rejected catalog leaves the previously stored
        // one in place.
        JSONObject catalog = new JSONObject(utf8(fetch(CATALOG, 4_000_000, null)));
        validateCatalog(catalog);
        write(catalogFile(context), catalog.toString().getBytes(StandardCharsets.UTF_8));
        return publicCatalog(catalog);
    }

    /**
     * Schema 1, a revision of at least 1, unique entry ids, and for each entry a title, a kind and
     * one download (key, SHA-256, size); an entry that is not installable may list none, except in
     * downloadOnly mode, where every entry must be downloadable.
     */
    static void validateCatalog(JSONObject catalog) throws Exception {
        boolean downloadOnly = catalog.optBoolean("downloadOnly");
        JSONArray entries = catalog.optJSONArray("entries");
        // At most 500 entries; a missing schema, revision or entries array reads as 0 or null and
        // is rejected.
        if (catalog.optInt("schema") != 1 || catalog.optLong("revision") < 1 || entries == null || entries.length() > 500)
            throw invalid();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // ids.add returns false on a repeated id, so a duplicate fails here just as a
            // malformed id or title does.
            if (entry == null || !entry.optString("id").matches("[A-Za-z0-9_-]{1,90}") || !ids.add(entry.getString("id"))
                    || entry.optString("title").trim().isEmpty() || entry.optString("title").length() > 200
                    || !Arrays.asList("bible", "resource", "commentary").contains(entry.optString("kind")))
                throw invalid();
            JSONArray downloads = entry.optJSONArray("downloads");
            // Since && binds tighter than ||, an empty downloads list passes only when the catalog
            // is not downloadOnly and the entry sets installAllowed to false.
            if (downloads == null || downloads.length() > 1
                    || downloads.length() == 0 && (downloadOnly || entry.optBoolean("installAllowed", true)))
                throw invalid();
            if (downloads.length() == 1) checkFile(downloads.optJSONObject(0), MAX_PACK);
            if (entry.optString("kind").equals("commentary") && !entry.optString("module").matches("[A-Za-z]{1,20}"))
                throw invalid();
            JSONArray alignments = entry.optJSONArray("alignments");
            // Alignment files are capped at 20 MB and need a workId in the same form as entry ids.
            if (alignments != null) for (int j = 0; j < alignments.length(); j++) {
                JSONObject alignment = alignments.optJSONObject(j);
                checkFile(alignment, 20_000_000);
                if (!alignment.optString("workId").matches("[A-Za-z0-9_-]{1,90}")) throw invalid();
            }
            String source = entry.optString("sourceUrl");
            // Only https URLs with a plain host name pass; an absent sourceUrl reads as empty and
            // is allowed.
            if (!source.isEmpty() && !source.matches("https://[A-Za-z0-9.-]+(?:/[^\\s]*)?")) throw invalid();
        }
    }

    private static void checkFile(JSONObject file, long max) {
        // For example "packs/krv.v1" passes, while "packs/../x" matches KEY but fails on "..", and
        // "./x" fails KEY because a first segment has no dots.
        if (file == null || !file.optString("key").matches(KEY) || file.optString("key").contains("..")
                || !file.optString("sha256").matches("[a-f0-9]{64}") || file.optLong("bytes") < 1 || file.optLong("bytes") > max)
            throw invalid();
    }

    /**
     * What the page sees of the catalog: each entry without its server keys and pack counts, with
     * the expected hash and size of its download.
     */
    static JSONObject publicCatalog(JSONObject catalog) throws Exception {
        JSONArray entries = new JSONArray(), source = catalog.getJSONArray("entries");
        for (int i = 0; i < source.length(); i++) {
            JSONObject entry = source.getJSONObject(i), out = new JSONObject();
            for (String name : new String[] { "id", "title", "kind", "language", "edition", "description", "license", "module" })
                if (entry.has(name)) out.put(name, entry.get(name));
            // Defaults mirror the rest of the class: install is allowed unless the entry says
            // otherwise, export only when it says so, and the page learns only whether a source
            // URL exists, not the URL itself.
            out.put("installAllowed", entry.optBoolean("installAllowed", true)).put("exportAllowed", exportAllowed(entry))
                    .put("publicSource", !entry.optString("sourceUrl").isEmpty());
            JSONArray downloads = entry.optJSONArray("downloads");
            if (downloads != null && downloads.length() > 0)
                out.put("sha256", downloads.getJSONObject(0).getString("sha256")).put("bytes", downloads.getJSONObject(0).getLong("bytes"));
            JSONArray alignments = entry.optJSONArray("alignments"), works = new JSONArray();
            if (alignments != null) for (int j = 0; j < alignments.length(); j++)
                works.put(new JSONObject().put("workId", alignments.getJSONObject(j).getString("workId"))
                        .put("sha256", alignments.getJSONObject(j).getString("sha256")));
            if (works.length() > 0) out.put("alignments", works);
            entries.put(out);
        }
        return new JSONObject().put("schema", 1).put("revision", catalog.optLong("revision")).put("entries", entries);
    }

    static JSONObject entry(Context context, String id) throws Exception {
        JSONArray entries = catalog(context).getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++)
            if (entries.getJSONObject(i).optString("id").equals(id)) return entries.getJSONObject(i);
        throw new IllegalArgumentException("자료 목록에 없는 자료입니다. 목록을 새로고침해 주세요.");
    }

    /**
     * Absent means false, so export must be granted explicitly by the catalog entry.
     */
    static boolean exportAllowed(JSONObject entry) { return entry.optBoolean("exportAllowed", false); }

    static String publicURL(Context context, String key) throws Exception {
        String url = entry(context, key).optString("sourceUrl");
        if (url.isEmpty()) throw new IllegalArgumentException("이 자료는 공개 출처 주소가 없습니다.");
        return url;
    }

    /**
     * The page's own download: the expected hash must still be the catalog's.
     */
    static JSONObject download(Context context, String id, String expectedHash, Progress progress) throws Exception {
        return downloadEntry(context, entry(context, id), expectedHash, progress, new Control());
    }

    static JSONObject downloadEntry(Context context, JSONObject entry, String hash, Progress progress, Control control)
            throws Exception {
        JSONArray downloads = entry.optJSONArray("downloads");
        if (!entry.optBoolean("installAllowed", true) || downloads == null || downloads.length() != 1)
            throw new TransferFailure("설치할 수 없는 자료입니다. [자료:INSTALL]");
        JSONObject file = downloads.getJSONObject(0);
        // The page's hash is compared with the stored catalog's, so a page holding an older
        // catalog view cannot install a pack the current catalog no longer names.
        if (!file.getString("sha256").equals(hash))
            throw new TransferFailure("자료 목록이 바뀌었습니다. 목록을 새로고침한 뒤 다시 내려받아 주세요. [자료:CATALOG]");
        // A cache hit skips the network entirely; the pack is written to the cache under its hash
        // before installing, so a later install or export can reuse it.
        byte[] pack = kept(context, file);
        if (pack == null) {
            pack = fetchPack(file, progress, control);
            write(cache(context, hash), pack);
        }
        // Checked after the transfer as well, because a cancel that arrives once the last byte is
        // read would otherwise still install.
        control.check();
        return install(context, entry, hash, pack, progress);
    }

    /**
     * The kept pack, if it is still whole.
     */
    private static byte[] kept(Context context, JSONObject file) throws Exception {
        File kept = cache(context, file.getString("sha256"));
        if (!kept.isFile() || kept.length() != file.getLong("bytes")) return null;
        byte[] bytes;
        try (InputStream input = new FileInputStream(kept)) { bytes = read(input, (int) file.getLong("bytes")); }
        return sha(bytes).equals(file.getString("sha256")) ? bytes : null;
    }

    /**
     * Up to three attempts; size and hash are checked after the transfer.
     */
    private static byte[] fetchPack(JSONObject file, Progress progress, Control control) throws Exception {
        long total = file.getLong("bytes");
        byte[] bytes = null;
        // Attempts 0, 1 and 2 catch IOException (including a non-200 status) and retry; a
        // TransferFailure from an oversize body is an IllegalArgumentException and ends the loop
        // at once.
        for (int attempt = 0; bytes == null; attempt++) {
            control.check();
            progress.transfer(attempt == 0 ? "connecting" : "retrying", 0, total);
            try {
                bytes = fetch(file.getString("key"), (int) total, new Transfer(progress, control, total));
            } catch (IOException error) {
                control.check();
                // The check before giving up turns an IOException caused by closeConnection into a
                // CancellationException instead of a network failure.
                if (attempt >= 2) throw new TransferFailure("자료 서버에 연결하지 못했습니다. 연결을 확인한 뒤 다시 시도해 주세요. [자료:NETWORK]");
            }
        }
        // The full total is reported before hashing so the page shows completion while the SHA-256
        // of a large pack is computed.
        progress.transfer("verifying", total, total);
        if (bytes.length != total || !sha(bytes).equals(file.getString("sha256")))
            throw new TransferFailure("내려받은 자료가 목록과 다릅니다. 다시 내려받아 주세요. [자료:HASH]");
        return bytes;
    }

    private static final class Transfer {
        final Progress progress; final Control control; final long total;
        Transfer(Progress progress, Control control, long total) { this.progress = progress; this.control = control; this.total = total; }
    }

    /**
     * GET ORIGIN + key, refusing anything but a 200 within max bytes.
     */
    private static byte[] fetch(String key, int max, Transfer transfer) throws Exception {
        // Redirects are refused, so a response other than 200 from ORIGIN fails instead of being
        // followed elsewhere.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + key).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(45_000);
        // Asking for identity encoding keeps the received bytes equal to the stored pack, so the
        // length and hash checks compare like with like.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "Sermode resource installer");
        // Attaching lets Control.closeConnection abort a blocked read from another thread; the
        // finally below disconnects in any case.
        if (transfer != null) transfer.control.attach(connection);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            // An unknown length reads as -1 and passes here; the byte loop below then enforces
            // max. Catalog and alignment fetches have no Transfer and fail as invalid, pack
            // fetches as the SIZE failure.
            if (connection.getContentLengthLong() > max) throw transfer == null ? invalid() : tooLarge();
            try (InputStream input = connection.getInputStream()) {
                if (transfer == null) return read(input, max);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[65_536];
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (output.size() + (long) count > max) throw tooLarge();
                    output.write(buffer, 0, count);
                    transfer.progress.transfer("downloading", output.size(), transfer.total);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static TransferFailure tooLarge() { return new TransferFailure("자료 크기가 목록과 다릅니다. [자료:SIZE]"); }

    private static JSONObject install(Context context, JSONObject entry, String hash, byte[] pack, Progress progress)
            throws Exception {
        String kind = entry.getString("kind");
        int[] done = {0};
        // done is a one-element array so the callbacks can increment it; commentary totals are 0
        // because the module's record count is not taken from the catalog.
        int total = kind.equals("commentary") ? 0 : entry.optInt("recordCount");
        if (kind.equals("bible")) {
            JSONObject bible = PublicDataPack.bible(pack, entry, () -> progress.update(++done[0], total));
            return new JSONObject().put("kind", kind).put("id", entry.getString("id")).put("packHash", hash).put("bible", bible);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        records(entry, pack, (key, value) -> {
            text.write(record(key, value));
            progress.update(++done[0], total);
        });
        byte[] bytes = text.toByteArray();
        // A pack that yields no records is rejected, so an installed text always has at least one
        // page.
        if (bytes.length == 0) throw invalid();
        long[] pages = pages(bytes);
        String textHash = sha(bytes);
        // The file name is the SHA-256 of the installed text, so identical text from any pack maps
        // to the same file.
        File directory = new File(context.getFilesDir(), "materials"), target = new File(directory, textHash + ".txt");
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(index);
        // Layout: the page count, then count + 1 offsets, the last equal to the text length; three
        // pages of text give 3 followed by four longs.
        data.writeInt(pages.length - 1);
        for (long offset : pages) data.writeLong(offset);
        // The index is written first: a text file never stands without its index.
        write(new File(directory, target.getName() + ".idx"), index.toByteArray());
        write(target, bytes);
        return new JSONObject().put("kind", kind).put("id", entry.getString("id")).put("packHash", hash)
                .put("file", target.getName()).put("hash", textHash).put("size", bytes.length)
                .put("pages", pages.length - 1).put("format", "txt");
    }

    /**
     * One record of an installed text: its key line when it has one, its text, a blank line.
     */
    private static byte[] record(String key, String value) {
        return ((key.isEmpty() ? "" : key + "\n") + value + "\n\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every record of a resource pack or commentary module, in order.
     */
    private static void records(JSONObject entry, byte[] pack, PublicDataPack.Sink sink) throws Exception {
        if (entry.getString("kind").equals("commentary")) SwordCommentary.read(pack, entry.getString("module"), sink::add);
        else PublicDataPack.read(pack, entry, false, sink);
    }

    /**
     * Page starts: each page holds at most PAGE_BYTES and ends after a record's blank line, or
     * failing that after a line, or failing that between two UTF-8 characters.
     */
    static long[] pages(byte[] text) {
        List<Long> offsets = new ArrayList<>();
        offsets.add(0L);
        int start = 0;
        while (start < text.length) {
            // For 40,000 bytes of text the first window ends at 32,768 and is moved back to a
            // boundary; the last window ends exactly at the text length and is taken whole.
            int end = Math.min(text.length, start + PAGE_BYTES);
            if (end < text.length) {
                int cut = -1;
                // p stops at start + 2 so text[p - 2] stays inside the page, and a cut is never at
                // start, which keeps every page non-empty.
                for (int p = end; p > start + 1 && cut < 0; p--) if (text[p - 1] == '\n' && text[p - 2] == '\n') cut = p;
                for (int p = end; p > start && cut < 0; p--) if (text[p - 1] == '\n') cut = p;
                // With no newline in the window, cut steps back over UTF-8 continuation bytes
                // (10xxxxxx) so page() can decode each page on its own.
                if (cut < 0) { cut = end; while ((text[cut] & 0xc0) == 0x80) cut--; }
                end = cut;
            }
            offsets.add((long) end);
            start = end;
        }
        long[] value = new long[offsets.size()];
        for (int i = 0; i < value.length; i++) value[i] = offsets.get(i);
        return value;
    }

    /**
     * One page (1-based) of an installed text file.
     */
    static JSONObject page(File file, int page) throws Exception {
        long[] offsets = ResourceSearch.readIndex(file);
        if (page < 1 || page >= offsets.length) throw new IllegalArgumentException("페이지를 확인해 주세요.");
        // A page's length is the gap between consecutive offsets; page 1 reads from offsets[0] up
        // to offsets[1].
        byte[] bytes = new byte[(int) (offsets[page] - offsets[page - 1])];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offsets[page - 1]);
            input.readFully(bytes);
        }
        return new JSONObject().put("page", page).put("pages", offsets.length - 1).put("text", utf8(bytes));
    }

    static void exportPublic(Context context, String id, OutputStream output) throws Exception {
        JSONObject entry = entry(context, id);
        if (!exportAllowed(entry)) throw new IllegalArgumentException("이 자료는 파일 저장이 허용되지 않습니다.");
        JSONArray downloads = entry.getJSONArray("downloads");
        // Export works only from a cached pack whose size and hash still match the catalog; it
        // never downloads.
        byte[] pack = downloads.length() == 1 ? kept(context, downloads.getJSONObject(0)) : null;
        if (pack == null) throw new IllegalArgumentException("먼저 자료를 내려받아 주세요.");
        if (entry.getString("kind").equals("bible")) {
            output.write(PublicDataPack.bible(pack, entry).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Records are written in the same key, text and blank-line form as the installed text
        // file.
        records(entry, pack, (key, value) ->
                output.write(record(key, value)));
    }

    static void removeCached(Context context, String id) throws Exception {
        JSONArray downloads = entry(context, id).getJSONArray("downloads");
        // Only the cached pack is deleted; the installed text and its index under files/materials
        // are left as they are.
        if (downloads.length() == 1) cache(context, downloads.getJSONObject(0).getString("sha256")).delete();
    }

    static JSONObject downloadAlignment(Context context, String id, String workId, String expectedHash) throws Exception {
        JSONArray alignments = entry(context, id).optJSONArray("alignments");
        for (int i = 0; alignments != null && i < alignments.length(); i++) {
            JSONObject alignment = alignments.getJSONObject(i);
            if (!alignment.getString("workId").equals(workId)) continue;
            if (!alignment.getString("sha256").equals(expectedHash))
                throw new IllegalArgumentException("자료 목록이 바뀌었습니다. 목록을 새로고침해 주세요.");
            // Alignments are fetched again on each call and are not cached; the declared size caps
            // the read, and the exact length and hash are checked after it.
            byte[] bytes = fetch(alignment.getString("key"), alignment.getInt("bytes"), null);
            if (bytes.length != alignment.getInt("bytes") || !sha(bytes).equals(expectedHash)) throw invalid();
            return new JSONObject(utf8(bytes));
        }
        throw new IllegalArgumentException("비교할 자료의 정렬 정보가 없습니다.");
    }

    /**
     * Written to a temporary file in the same folder, synced, then renamed into place.
     */
    private static void write(File target, byte[] bytes) throws Exception {
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        // Creating the temporary file in the target's own folder lets renameTo move it within one
        // file system.
        File temporary = File.createTempFile("builtin-", ".tmp", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); output.getFD().sync(); }
            // The sync before the rename means the target name only appears once its bytes are on
            // disk; after a successful rename the delete in finally finds nothing, and after a
            // failure it removes the leftover.
            if (!temporary.renameTo(target)) throw new IOException();
        } finally { temporary.delete(); }
    }
}
