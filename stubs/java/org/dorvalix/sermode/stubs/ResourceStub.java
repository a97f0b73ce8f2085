/*
 * Stand-in for the resource servers (sermode-resources.example and resources.example), built at
 * start from the small inputs in stubs/data:
 * - catalog/builtin.json: stubs/data/builtin/catalog.json with each entry's pack made from its
 *   records file ("KEY<TAB>VALUE" lines, "\n" for a line break): an SMPK1 pack for a bible or
 *   resource, a zipped SWORD zCom module for a commentary; its key, size, SHA-256 and counts filled in.
 * - alignments named by an entry, served by hash.
 * - translations/catalog.json and hash-addressed parts from stubs/data/translations/<work>/<name>.json.
 * - original-language word data: one placeholder file at every path the app asks for (it cannot
 *   match the app's pinned hashes, so the app refuses it).
 * - releases/android/latest.json and its APK: the release stubs/data/releases/<name>.json that
 *   -Dstub.release names, read on each request (see release).
 */
package org.dorvalix.sermode.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceStub implements StubServer.Host {
    /**
     * The canon the module's slots follow: the app's own BibleCanon (books and KJV verse counts),
     * read by reflection, as a SWORD module follows the versification its reader expects.
     */
    private static final String[] BOOKS;
    private static final int[][] VERSES;

    static {
        try {
            Class<?> canon = Class.forName("org.dorvalix.sermode.BibleCanon");
            java.lang.reflect.Field books = canon.getDeclaredField("BOOKS"), verses = canon.getDeclaredField("VERSES");
            books.setAccessible(true);
            verses.setAccessible(true);
            BOOKS = (String[]) books.get(null);
            VERSES = (int[][]) verses.get(null);
        } catch (ReflectiveOperationException error) { throw new ExceptionInInitializerError(error); }
    }

    private final Map<String, byte[]> files = new HashMap<>();
    private final byte[] wordData;

    ResourceStub() throws Exception {
        Path data = StubServer.data();
        JSONObject catalog = new JSONObject(Files.readString(data.resolve("builtin/catalog.json")));
        JSONArray entries = catalog.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) build(entries.getJSONObject(i), data.resolve("builtin"));
        files.put("catalog/builtin.json", catalog.put("schema", 1).toString().getBytes(StandardCharsets.UTF_8));
        JSONArray parts = new JSONArray();
        try (Stream<Path> works = Files.list(data.resolve("translations"))) {
            for (Path work : works.sorted().toList()) try (Stream<Path> names = Files.list(work)) {
                for (Path part : names.sorted().toList()) {
                    byte[] bytes = Files.readAllBytes(part);
                    String name = part.getFileName().toString().replaceFirst("\\.json$", "");
                    String key = "translations/" + work.getFileName() + "/ko/" + sha(bytes) + "/" + name + ".json";
                    files.put(key, bytes);
                    parts.put(new JSONObject().put("work", work.getFileName().toString()).put("name", name)
                            .put("key", key).put("sha256", sha(bytes)).put("bytes", bytes.length));
                }
            }
        }
        files.put("translations/catalog.json", new JSONObject().put("schema", 1).put("parts", parts).toString()
                .getBytes(StandardCharsets.UTF_8));
        wordData = Files.readAllBytes(data.resolve("word-data.json"));
    }

    @Override public StubServer.Response handle(StubServer.Request request) throws Exception {
        if (!request.method.equals("GET")) return StubServer.Response.json(405, "{}");
        String key = request.path.substring(1);
        if (key.matches("(?:studies/[a-f0-9]{64}/[a-z-]+\\.sermode\\.json|audio-packs/[a-f0-9]{64}/[a-z-]+\\.zip)"))
            return new StubServer.Response(200, "application/octet-stream", wordData);
        if (key.startsWith("releases/android/")) return release(key);
        byte[] body = files.get(key);
        return body == null ? null : new StubServer.Response(200, key.endsWith(".json") ? "application/json" : "application/octet-stream", body);
    }

    /**
     * The release that -Dstub.release names (a file in stubs/data/releases; none: nothing is
     * published, 404). A release publishes the update APK made at build time (-Dstub.apk), with
     * its size, SHA-256, key and signer (the stand-in signing certificate's SHA-256) filled in;
     * one marked "asIs" is served unchanged.
     */
    private StubServer.Response release(String key) throws Exception {
        String name = System.getProperty("stub.release", "");
        if (!name.matches("[a-z-]+")) return null;
        JSONObject manifest = new JSONObject(Files.readString(StubServer.data().resolve("releases/" + name + ".json")));
        if (!manifest.optBoolean("asIs")) {
            byte[] apk = Files.readAllBytes(Path.of(System.getProperty("stub.apk")));
            manifest.put("bytes", apk.length).put("sha256", sha(apk)).put("signerSha256", sha(ShadowHostPackageManager.certificate())).put("key", "releases/android/" + manifest.getInt("versionCode")
                    + "/" + sha(apk) + "/Sermode-" + manifest.getString("versionName") + ".apk");
            if (key.equals(manifest.getString("key"))) return new StubServer.Response(200, "application/vnd.android.package-archive", apk);
        }
        return key.equals("releases/android/latest.json") ? StubServer.Response.json(200, manifest) : null;
    }

    /** Reads an entry's records, makes its pack and fills in what the app checks. */
    private void build(JSONObject entry, Path folder) throws Exception {
        String id = entry.getString("id");
        if (entry.has("records")) {
            List<String[]> records = records(folder.resolve((String) entry.remove("records")));
            boolean bible = entry.getString("kind").equals("bible");
            byte[] pack;
            if (entry.getString("kind").equals("commentary")) pack = module(entry.getString("module"), records);
            else {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(raw);
                out.write(("SMPK1" + (bible ? "B" : "R")).getBytes(StandardCharsets.US_ASCII));
                out.writeInt(records.size());
                Set<String> books = new HashSet<>(), chapters = new HashSet<>();
                int anchors = 0;
                for (String[] record : records) {
                    for (String value : record) {
                        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                        out.writeInt(bytes.length);
                        out.write(bytes);
                    }
                    if (!record[0].isEmpty()) {
                        anchors++;
                        String[] parts = record[0].split("\\.");
                        books.add(parts[0]);
                        chapters.add(parts[0] + "." + parts[1]);
                    }
                }
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(packed)) { zip.write(raw.toByteArray()); }
                pack = packed.toByteArray();
                entry.put("recordCount", records.size()).put("unpackedBytes", raw.size()).put("anchorCount", anchors);
                if (bible) entry.put("verseCount", records.size()).put("bookCount", books.size()).put("chapterCount", chapters.size());
            }
            String key = "packs/" + id + "/" + sha(pack) + (entry.getString("kind").equals("commentary") ? ".zip" : ".smpk");
            files.put(key, pack);
            entry.put("downloads", new JSONArray().put(new JSONObject().put("key", key).put("sha256", sha(pack)).put("bytes", pack.length)));
        }
        JSONArray alignments = entry.optJSONArray("alignments");
        for (int i = 0; alignments != null && i < alignments.length(); i++) {
            JSONObject alignment = alignments.getJSONObject(i);
            byte[] bytes = Files.readAllBytes(folder.resolve((String) alignment.remove("file")));
            String key = "alignments/" + id + "/" + alignment.getString("workId") + "/" + sha(bytes) + ".json";
            files.put(key, bytes);
            alignment.put("key", key).put("sha256", sha(bytes)).put("bytes", bytes.length);
        }
    }

    private static List<String[]> records(Path file) throws Exception {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] parts = line.split("\t", 2);
            records.add(new String[] {parts[0], parts[1].replace("\\n", "\n")});
        }
        return records;
    }

    /**
     * A zipped SWORD zCom module (KJV versification, one zlib block a testament): 10-byte index
     * records for every slot (module and testament intros, then each book, chapter and verse).
     */
    private static byte[] module(String name, List<String[]> records) throws Exception {
        Map<String, String> texts = new LinkedHashMap<>();
        for (String[] record : records) texts.put(record[0], record[1]);
        int[][] verses = VERSES;
        String lower = name.toLowerCase(Locale.ROOT), path = "modules/comments/zcom/" + lower + "/";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(entry("mods.d/" + lower + ".conf"));
            zip.write(("[" + name + "]\nDataPath=./" + path + "\nModDrv=zCom\nBlockType=BOOK\nCompressType=ZIP\n"
                    + "Encoding=UTF-8\nDistributionLicense=Public Domain\nVersification=KJV\n").getBytes(StandardCharsets.UTF_8));
            for (int testament = 0; testament < 2; testament++) {
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                ByteBuffer index = ByteBuffer.allocate(400_000).order(ByteOrder.LITTLE_ENDIAN);
                index.put(new byte[20]);
                for (int book = testament == 0 ? 0 : 39; book < (testament == 0 ? 39 : 66); book++) {
                    index.put(new byte[10]);
                    for (int chapter = 1; chapter <= verses[book].length; chapter++) {
                        index.put(new byte[10]);
                        for (int verse = 1; verse <= verses[book][chapter - 1]; verse++) {
                            String text = texts.get(BOOKS[book] + "." + chapter + "." + verse);
                            byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                            index.putInt(0).putInt(block.size()).putShort((short) bytes.length);
                            block.write(bytes);
                        }
                    }
                }
                if (block.size() == 0) continue;
                ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                try (DeflaterOutputStream deflate = new DeflaterOutputStream(compressed)) { block.writeTo(deflate); }
                String prefix = path + (testament == 0 ? "ot" : "nt") + ".bz";
                zip.putNextEntry(entry(prefix + "v"));
                zip.write(index.array(), 0, index.position());
                zip.putNextEntry(entry(prefix + "s"));
                zip.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(compressed.size()).putInt(block.size()).array());
                zip.putNextEntry(entry(prefix + "z"));
                zip.write(compressed.toByteArray());
            }
        }
        return zipped.toByteArray();
    }

    /** Entries carry a fixed time, so the same inputs always give the same pack and hash. */
    private static ZipEntry entry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(315_532_800_000L);
        return entry;
    }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }
}
