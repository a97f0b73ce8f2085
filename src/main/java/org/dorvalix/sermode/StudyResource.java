/*
 * Checks, stores and reads "sermode-study" JSON documents, whose pages hold text blocks,
 * footnotes, note links and a scripture index. Every entry point goes through parse, which decodes
 * strict UTF-8, screens bracket nesting and then validates structure, limits and cross-references,
 * throwing one IllegalArgumentException for any defect. install stores accepted bytes under their
 * SHA-256 name. page and search load a stored file through a synchronized single-entry soft cache,
 * which re-checks the name against the content hash. summary and metadata build client-facing
 * views, with metadata also acting as the bibliographic validator.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StudyResource {
    /**
     * Upper bound in bytes, used both for raw input in parse and for stored files in document, so
     * a file that passed install always fits the read buffer.
     */
    static final int MAX_BYTES = 12_000_000;
    /**
     * These three fields identify the file whose parsed tree sits in cached; they are only read
     * and written inside the synchronized document method.
     */
    private static String cachedFile = "";
    private static long cachedModified = -1L;
    private static long cachedLength = -1L;
    /**
     * Soft reference so the garbage collector may drop a large parsed document under memory
     * pressure; document then simply re-reads and re-parses the file.
     */
    private static SoftReference<JSONObject> cached = new SoftReference<>(null);

    private StudyResource() {
    }

    /**
     * Every validation failure uses this same user-facing message, so callers cannot tell which
     * rule failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("추출 자료의 형식이나 각주 연결이 잘못되었습니다. 다시 추출한 파일을 선택해 주세요.");
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so a 32-byte SHA-256 digest yields the
     * 64 characters that the stored file-name pattern requires.
     */
    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte value : data) {
            out.append(String.format(Locale.ROOT, "%02x", value));
        }
        return out.toString();
    }

    private static String hash(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Null, numbers and nested objects all fail; only a String whose char length is within the
     * limit passes.
     */
    private static boolean text(Object value, int limit) {
        return value instanceof String && ((String) value).length() <= limit;
    }

    /**
     * The double/long comparison rejects fractions: 1.5 gives 1.5 versus 1 and fails, while 3.0
     * passes. Bounds are inclusive, so integer(x, n, n) demands exactly n.
     */
    private static boolean integer(Object value, int minimum, int maximum) {
        if (!(value instanceof Number)) {
            return false;
        }
        Number number = (Number) value;
        return number.doubleValue() == number.longValue()
                && number.longValue() >= minimum && number.longValue() <= maximum;
    }

    /**
     * Whole-string match: 1 to 120 characters drawn only from ASCII letters, digits, dot,
     * underscore, colon and hyphen.
     */
    private static boolean id(String value) {
        return value.matches("[a-zA-Z0-9._:-]{1,120}");
    }

    static JSONObject parse(byte[] data) throws Exception {
        // Anything under 2 bytes cannot hold even "{}", so it is rejected before decoding.
        if (data.length < 2 || data.length > MAX_BYTES) throw invalid();
        // REPORT makes malformed or unmappable bytes throw instead of silently becoming
        // replacement characters.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        // Reject unbalanced or too deeply nested input before handing it to the JSON parser.
        int depth = 0;
        // Brackets inside string literals must not count, so the scan tracks whether it is inside
        // quotes and whether the previous character was a backslash escape.
        boolean inText = false;
        boolean escaped = false;
        for (int i = 0; i < json.length(); i++) {
            char current = json.charAt(i);
            if (inText) {
                if (escaped) {
                    escaped = false;
                } else if (current == '\\') {
                    escaped = true;
                } else if (current == '"') {
                    inText = false;
                }
            } else if (current == '"') {
                inText = true;
            } else if (current == '{' || current == '[') {
                // Depth is capped at 48; for "[[]]" it peaks at 2 and returns to 0.
                if (++depth > 48) throw invalid();
            } else if (current == '}' || current == ']') {
                // A closer with no matching opener drives depth negative and is rejected at once.
                if (--depth < 0) throw invalid();
            }
        }
        // An unterminated string or unclosed bracket leaves inText true or depth above zero at the
        // end.
        if (depth != 0 || inText) throw invalid();
        JSONObject document = new JSONObject(json);
        validate(document);
        return document;
    }

    static void validate(JSONObject document) throws Exception {
        // Only schema 1 is accepted, and it must be integral, so 1.0 passes but 2 or "1" fail.
        if (!"sermode-study".equals(document.optString("format"))
                || !integer(document.opt("schema"), 1, 1)) throw invalid();
        JSONObject meta = document.getJSONObject("meta");
        JSONObject source = meta.getJSONObject("source");
        JSONArray pages = document.getJSONArray("pages");
        JSONArray index = document.getJSONArray("index");
        int pageCount = pages.length();
        // Optional meta strings are checked as "" when absent, so absence passes but a present
        // non-string value fails. source.pages must equal the real page count exactly.
        if (pageCount < 1 || pageCount > 3000 || index.length() > 20_000
                || !text(meta.opt("title"), 300) || meta.getString("title").trim().isEmpty()
                || !text(meta.has("author") ? meta.opt("author") : "", 200)
                || !text(meta.has("edition") ? meta.opt("edition") : "", 100)
                || !text(meta.has("notice") ? meta.opt("notice") : "", 12_000)
                || !text(meta.has("extraction") ? meta.opt("extraction") : "", 2_000)
                || !source.optString("sha256").matches("[a-f0-9]{64}")
                || !integer(source.opt("pages"), pageCount, pageCount)
                || !integer(source.opt("bytes"), 1, 2_000_000_000)) throw invalid();
        // Called only so that malformed bibliographic fields throw; the normalized result is
        // discarded here and rebuilt in summary.
        metadata(meta);

        // These maps record, for every block and note id, the 1-based page that declares it; they
        // are filled in the first pass and consulted in the second, because references may point
        // to pages not yet visited.
        Map<String, Integer> blockPages = new HashMap<>();
        Map<String, Integer> notePages = new HashMap<>();
        // Blocks and notes share one total, capped at 150,000 after the first pass.
        int recordCount = 0;
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            JSONObject page = pages.getJSONObject(pageIndex);
            JSONArray blocks = page.getJSONArray("blocks");
            JSONArray notes = page.getJSONArray("notes");
            JSONArray noteLinks = page.getJSONArray("noteLinks");
            // Page numbers must equal position plus one, so the array is dense and ordered: the
            // third element must say 3.
            if (!integer(page.opt("number"), pageIndex + 1, pageIndex + 1)
                    || !text(page.opt("label"), 50) || !text(page.optString("header", ""), 1_000)
                    || blocks.length() > 1_000
                    || notes.length() > 500 || noteLinks.length() > 500) throw invalid();
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                String blockId = block.getString("id");
                // Map.put returns the previous value, so a non-null result means the id was
                // already used anywhere in the document and is rejected as a duplicate.
                if (!id(blockId) || blockPages.put(blockId, pageIndex + 1) != null
                        || !Arrays.asList("paragraph", "heading", "quote", "table", "figure")
                            .contains(block.optString("type"))
                        || !text(block.opt("text"), 100_000) || (block.has("html")
                            && !text(block.opt("html"), 250_000))
                        || block.getJSONArray("refs").length() > 500) throw invalid();
                // Only figure blocks get image checks; other types may carry an image key without
                // it being inspected.
                if (block.optString("type").equals("figure")) validateImage(block);
                recordCount++;
            }
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                String noteId = note.getString("id");
                JSONArray sources = note.getJSONArray("source");
                // A note's page field must match the page it sits on, and each source page must
                // lie between that page and the last page, so sources never point backwards.
                if (!id(noteId) || notePages.put(noteId, pageIndex + 1) != null
                        || !integer(note.opt("page"), pageIndex + 1, pageIndex + 1)
                        || !text(note.opt("label"), 20) || !text(note.opt("text"), 100_000)
                        || (note.has("html") && !text(note.opt("html"), 250_000))
                        || sources.length() < 1 || sources.length() > pageCount) throw invalid();
                for (int j = 0; j < sources.length(); j++) {
                    if (!integer(sources.getJSONObject(j).opt("page"), pageIndex + 1, pageCount)) {
                        throw invalid();
                    }
                }
                recordCount++;
            }
        }
        if (recordCount > 150_000) throw invalid();
        // Second pass, run only after every id is known, checks that references resolve to the
        // page where their target was declared.
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            JSONObject page = pages.getJSONObject(pageIndex);
            JSONArray blocks = page.getJSONArray("blocks");
            JSONArray noteLinks = page.getJSONArray("noteLinks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                JSONArray refs = block.getJSONArray("refs");
                // Each ref must start at or after the previous ref's end, so refs are sorted and
                // non-overlapping. With text length 10, refs [0,3] then [3,5] pass, but [2,4]
                // after [0,3] fails because 2 is less than 3.
                int previousEnd = 0;
                for (int j = 0; j < refs.length(); j++) {
                    JSONObject ref = refs.getJSONObject(j);
                    // end must exceed start and stay within the block text length, so an empty
                    // span fails.
                    if (!integer(ref.opt("start"), previousEnd, block.getString("text").length())
                            || !integer(ref.opt("end"), ref.getInt("start") + 1, block.getString("text").length())
                            || !integer(ref.opt("notePage"), 1, pageCount) || !text(ref.opt("noteId"), 120)
                            || !Objects.equals(notePages.get(ref.optString("noteId")), ref.optInt("notePage"))
                            || !text(ref.opt("label"), 20)) throw invalid();
                    previousEnd = ref.getInt("end");
                }
            }
            for (int i = 0; i < noteLinks.length(); i++) {
                JSONObject link = noteLinks.getJSONObject(i);
                // Note links follow the same rule as refs: the id must be a declared note and page
                // must be where it was declared.
                if (!integer(link.opt("page"), 1, pageCount) || !text(link.opt("id"), 120)
                        || !Objects.equals(notePages.get(link.optString("id")), link.optInt("page"))
                        || !text(link.opt("label"), 20)) throw invalid();
            }
        }
        for (int i = 0; i < index.length(); i++) {
            JSONObject entry = index.getJSONObject(i);
            // optInt falls back to 0 for a missing chapter; the integer checks below then reject
            // the entry, so this default never passes.
            int startChapter = entry.optInt("chapter");
            // Without endChapter the range stays inside one chapter.
            int endChapter = entry.optInt("endChapter", startChapter);
            // The book must appear in BibleCanon.BOOKS; chapters are 1 to 150 and verses 1 to 176.
            // The end verse must not precede the start verse only within one chapter, so 3:16 to
            // 4:2 is accepted.
            if (!Arrays.asList(BibleCanon.BOOKS).contains(entry.optString("book"))
                    || !integer(entry.opt("chapter"), 1, 150)
                    || !integer(entry.has("endChapter") ? entry.opt("endChapter")
                            : startChapter, startChapter, 150)
                    || !integer(entry.opt("verse"), 1, 176)
                    || !integer(entry.opt("end"), 1, 176)
                    || endChapter == startChapter && entry.optInt("end") < entry.optInt("verse")
                    || !integer(entry.opt("page"), 1, pageCount)
                    || !Objects.equals(blockPages.get(entry.optString("blockId")),
                        entry.optInt("page")) || !text(entry.opt("label"), 200)) {
                throw invalid();
            }
        }
    }

    /**
     * Checks a figure's PNG payload against its declared size without decoding pixel data.
     */
    private static void validateImage(JSONObject block) throws Exception {
        JSONObject image = block.getJSONObject("image");
        String base64 = image.optString("base64");
        int width = image.optInt("width");
        int height = image.optInt("height");
        // Each side is limited to 5000 and the area to 2,000,000 pixels; the long cast keeps 5000
        // by 5000 from overflowing int before the comparison.
        if (!"image/png".equals(image.optString("mime")) || !integer(image.opt("width"), 1, 5000)
                || !integer(image.opt("height"), 1, 5000)
                || (long) width * height > 2_000_000L
                || base64.length() > 1_000_000
                || !text(block.optString("caption", ""), 500)) throw invalid();
        // Invalid Base64 makes the decoder throw IllegalArgumentException, the same exception type
        // as every other rejection.
        byte[] png = Base64.getDecoder().decode(base64);
        byte[] signature = new byte[] {
                (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
        };
        // 33 bytes covers the signature, the IHDR length and type, width, height, and the rest of
        // that chunk, so the reads at offsets 12 to 23 cannot go past the end.
        if (png.length < 33 || png.length > 750_000) throw invalid();
        for (int i = 0; i < signature.length; i++) {
            if (png[i] != signature[i]) throw invalid();
        }
        // The first chunk must be IHDR and declare the stated dimensions.
        ByteBuffer buffer = ByteBuffer.wrap(png);
        // Bytes 12 to 15 must spell IHDR in ASCII, and the big-endian ints at offsets 16 and 20
        // must equal the declared width and height.
        if (buffer.getInt(12) != 0x49484452 || buffer.getInt(16) != width
                || buffer.getInt(20) != height) throw invalid();
    }

    /**
     * Builds the library-listing view: fixed meta strings default to "", normalized metadata only
     * when non-empty, a flag when meta has a comparison key, and the index without per-page
     * content.
     */
    static JSONObject summary(JSONObject document) throws Exception {
        JSONObject meta = document.getJSONObject("meta");
        JSONObject summary = new JSONObject();
        JSONObject metadata = metadata(meta);
        for (String key : Arrays.asList("title", "author", "edition", "notice", "extraction")) {
            summary.put(key, meta.optString(key, ""));
        }
        if (metadata.length() > 0) {
            summary.put("metadata", metadata);
        }
        if (meta.has("comparison")) {
            summary.put("comparisonCandidate", true);
        }
        return summary.put("source", meta.getJSONObject("source"))
                .put("index", document.getJSONArray("index"))
                .put("pages", document.getJSONArray("pages").length());
    }

    /**
     * The limit applies before trimming, and callers receive the trimmed value, so "  a " becomes
     * "a".
     */
    private static String bibliographyString(Object value, int limit) {
        if (!text(value, limit)) {
            throw invalid();
        }
        return ((String) value).trim();
    }

    /**
     * After trimming the id must be non-empty and match the pattern; a blank string therefore
     * fails.
     */
    private static String bibliographyId(Object value) {
        String id = bibliographyString(value, 100);
        if (!id.matches("[A-Za-z0-9._:-]{1,100}")) {
            throw invalid();
        }
        return id;
    }

    /**
     * Dots are excluded here although bibliographyId permits them. The prefix is added when
     * missing, so "sermons" becomes "collection:sermons", and the 80-character limit applies after
     * prefixing.
     */
    private static String collectionId(Object value) {
        String id = bibliographyId(value);
        if (!id.matches("[A-Za-z0-9_:-]+")) {
            throw invalid();
        }
        if (!id.startsWith("collection:")) {
            id = "collection:" + id;
        }
        if (id.length() > 80) {
            throw invalid();
        }
        return id;
    }

    /**
     * Caps every bibliographic list at 64 entries.
     */
    private static JSONArray bibliographyArray(Object value) {
        if (!(value instanceof JSONArray) || ((JSONArray) value).length() > 64) {
            throw invalid();
        }
        return (JSONArray) value;
    }

    private static JSONObject bibliographyObject(Object value) {
        if (!(value instanceof JSONObject)) {
            throw invalid();
        }
        return (JSONObject) value;
    }

    /**
     * Validates and normalizes optional bibliographic fields, copying only recognised keys into a
     * new object; any bad value throws.
     */
    static JSONObject metadata(JSONObject meta) throws Exception {
        JSONObject out = new JSONObject();
        for (String name : Arrays.asList("workTitle", "language", "genre")) {
            if (meta.has(name)) {
                out.put(name, bibliographyString(meta.opt(name), name.equals("workTitle") ? 300 : 80));
            }
        }
        for (String name : Arrays.asList("workId", "editionId")) {
            if (meta.has(name)) {
                // An empty string is kept as a deliberate blank; any other value must be a valid
                // id.
                out.put(name, "".equals(meta.opt(name)) ? "" : bibliographyId(meta.opt(name)));
            }
        }
        // collectionIds wins over a single collectionId when both exist; the single form is
        // wrapped as a one-element list.
        if (meta.has("collectionIds") || meta.has("collectionId")) {
            JSONArray source = meta.has("collectionIds")
                    ? bibliographyArray(meta.opt("collectionIds"))
                    : new JSONArray().put(meta.opt("collectionId"));
            JSONArray collections = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (int index = 0; index < source.length(); index++) {
                String id = collectionId(source.opt(index));
                // Ids are deduplicated after prefixing, so "a" and "collection:a" produce one
                // entry, in first-seen order.
                if (seen.add(id)) {
                    collections.put(id);
                }
            }
            out.put("collectionIds", collections);
        }
        // Keys are normalized like collection ids and values must be integers from 0 to 1,000,000.
        if (meta.has("collectionOrder")) {
            JSONObject orderSource = bibliographyObject(meta.opt("collectionOrder"));
            JSONObject order = new JSONObject();
            if (orderSource.length() > 64) {
                throw invalid();
            }
            Iterator<String> keys = orderSource.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!integer(orderSource.opt(key), 0, 1_000_000)) {
                    throw invalid();
                }
                order.put(collectionId(key), orderSource.getInt(key));
            }
            out.put("collectionOrder", order);
        }
        if (meta.has("sourceLocations")) {
            JSONArray sourceLocations = bibliographyArray(meta.opt("sourceLocations"));
            JSONArray locations = new JSONArray();
            for (int index = 0; index < sourceLocations.length(); index++) {
                JSONObject source = bibliographyObject(sourceLocations.opt(index));
                JSONObject location = new JSONObject();
                // An empty collectionId is dropped rather than rejected, and location fields are
                // copied only when present.
                if (source.has("collectionId") && !"".equals(source.opt("collectionId"))) {
                    location.put("collectionId", collectionId(source.opt("collectionId")));
                }
                for (String name : Arrays.asList("volume", "page", "column", "label")) {
                    if (source.has(name)) {
                        location.put(name, bibliographyString(source.opt(name), name.equals("label") ? 300 : 80));
                    }
                }
                locations.put(location);
            }
            out.put("sourceLocations", locations);
        }
        // Declared collections are normalized into a fixed shape, with type preferred over
        // collectionType and parentId over parentCollectionId. Duplicate ids after normalization
        // are rejected.
        if (meta.has("collections")) {
            JSONArray source = bibliographyArray(meta.opt("collections"));
            JSONArray collections = new JSONArray();
            Map<String, String> parents = new HashMap<>();
            for (int index = 0; index < source.length(); index++) {
                JSONObject collection = bibliographyObject(source.opt(index));
                String id = collectionId(collection.opt("id"));
                String title = bibliographyString(collection.opt("title"), 300);
                if (title.isEmpty() || parents.containsKey(id)) {
                    throw invalid();
                }
                // Type defaults to "collection" and must be collection, series or custom.
                String type = bibliographyString(collection.has("type")
                        ? collection.opt("type")
                        : collection.has("collectionType") ? collection.opt("collectionType")
                        : "collection", 20);
                if (!Arrays.asList("collection", "series", "custom").contains(type)) {
                    throw invalid();
                }
                Object parentValue = collection.has("parentId") ? collection.opt("parentId")
                        : collection.has("parentCollectionId")
                        ? collection.opt("parentCollectionId") : "";
                // An empty parent means a root collection.
                String parent = "".equals(parentValue) ? "" : collectionId(parentValue);
                String description = collection.has("description")
                        ? bibliographyString(collection.opt("description"), 2_000) : "";
                parents.put(id, parent);
                collections.put(new JSONObject()
                        .put("id", id)
                        .put("title", title)
                        .put("collectionType", type)
                        .put("parentCollectionId", parent)
                        .put("description", description));
            }
            // Reject cycles in the parent chain.
            for (String start : parents.keySet()) {
                // From every collection, the parent chain is followed until it reaches an id not
                // declared here, such as "" or an external id, which ends the walk without error.
                // Meeting an id twice means a loop: with a pointing to b and b to a, starting at a
                // visits a, then b, then a again and throws.
                Set<String> visited = new HashSet<>();
                String cursor = start;
                while (parents.containsKey(cursor)) {
                    if (!visited.add(cursor)) {
                        throw invalid();
                    }
                    cursor = parents.get(cursor);
                }
            }
            out.put("collections", collections);
        }
        return out;
    }

    /**
     * Parsing comes first, so invalid data never reaches disk.
     */
    static JSONObject install(byte[] data, File directory, String name) throws Exception {
        JSONObject document = parse(data);
        String digest = hash(data);
        // Files are named by content hash, so installing the same bytes twice reuses the existing
        // file and only the returned name differs.
        File target = new File(directory, digest + ".study");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        if (!target.exists()) {
            // Writing to a temporary file in the same directory, syncing it, then renaming means
            // the hash-named file is never seen partly written.
            File temporary = File.createTempFile("study-", ".tmp", directory);
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(data);
                out.getFD().sync();
            } catch (Throwable error) {
                temporary.delete();
                throw error;
            }
            if (!temporary.renameTo(target)) {
                temporary.delete();
                throw new IOException();
            }
        }
        return new JSONObject()
                .put("name", name)
                .put("size", data.length)
                .put("hash", digest)
                .put("file", target.getName())
                .put("format", "study")
                .put("accessible", true)
                .put("pages", document.getJSONArray("pages").length())
                .put("study", summary(document));
    }

    /**
     * Synchronized because the cache fields are shared static state; callers also never see a
     * half-updated cache.
     */
    private static synchronized JSONObject document(File file) throws Exception {
        if (!file.isFile() || file.length() > MAX_BYTES
                || !file.getName().matches("[a-f0-9]{64}\\.study")) throw invalid();
        JSONObject current = cached.get();
        // The cache hits only when path, modification time and length all match, so a replaced
        // file is re-read.
        if (current != null && cachedFile.equals(file.getAbsolutePath())
                && cachedModified == file.lastModified() && cachedLength == file.length()) {
            return current;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // The content must still hash to its file name, which detects corruption or tampering
        // since install.
        if (!hash(data).equals(file.getName().substring(0, 64))) throw invalid();
        JSONObject document = parse(data);
        cachedFile = file.getAbsolutePath();
        cachedModified = file.lastModified();
        cachedLength = file.length();
        cached = new SoftReference<>(document);
        return document;
    }

    /**
     * pageNumber is 1-based; out-of-range numbers throw the standard invalid error.
     */
    static JSONObject page(File file, int pageNumber) throws Exception {
        JSONArray pages = document(file).getJSONArray("pages");
        if (pageNumber < 1 || pageNumber > pages.length()) throw invalid();
        return pages.getJSONObject(pageNumber - 1);
    }

    /**
     * Convenience overloads default lexicon and exact to false and lexiconCodes to null.
     */
    static JSONObject search(File file, String query, String scope, int offset, int limit)
            throws Exception {
        return search(file, query, scope, offset, limit, false);
    }

    static JSONObject search(File file, String query, String scope, int offset, int limit,
            boolean lexicon) throws Exception {
        return search(file, query, scope, offset, limit, lexicon, false, null);
    }

    static JSONObject search(File file, String query, String scope, int offset, int limit,
            boolean lexicon, boolean exact, JSONArray lexiconCodes) throws Exception {
        // Queries are limited to 160 chars, offset to 200,000 and limit to 1 to 20 results per
        // call.
        if (query == null || query.trim().isEmpty() || query.length() > 160
                || !Arrays.asList("all", "body", "notes").contains(scope)
                || offset < 0 || offset > 200_000 || limit < 1 || limit > 20) {
            throw invalid();
        }
        List<String> terms = LexiconSearch.queryTerms(query);
        JSONObject document = document(file);
        // The lexicon path is tried only for a single term outside notes-only scope; if
        // studyEntries returns null, the linear scan below runs instead.
        if (lexicon && !scope.equals("notes") && terms.size() == 1) {
            List<LexiconSearch.Entry> entries = LexiconSearch.studyEntries(document);
            if (entries != null) {
                return LexiconSearch.search(entries, terms.get(0), offset, limit,
                        exact, lexiconCodes);
            }
        }
        JSONArray pages = document.getJSONArray("pages");
        JSONArray values = new JSONArray();
        // display counts every record in scope, matching or not, so offset and nextOffset are
        // record positions and a caller resumes by passing back nextOffset.
        int display = 0;
        // One cache is shared across all records scanned in this call.
        HashMap<Integer, String> normalizationCache = new HashMap<>();
        for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
            JSONObject page = pages.getJSONObject(pageIndex);
            // Within each page, blocks come before notes, which fixes the record order that
            // offsets refer to.
            for (String area : Arrays.asList("blocks", "notes")) {
                if (area.equals("notes") && scope.equals("body")) continue;
                if (area.equals("blocks") && scope.equals("notes")) continue;
                JSONArray records = page.getJSONArray(area);
                for (int recordIndex = 0; recordIndex < records.length(); recordIndex++) {
                    JSONObject record = records.getJSONObject(recordIndex);
                    int matchIndex = display++;
                    if (matchIndex < offset) continue;
                    String text = record.getString("text");
                    int[] match = LexiconSearch.allMatch(
                            text, terms, normalizationCache, exact);
                    if (match == null) continue;
                    // Cut an excerpt around the match without splitting a surrogate pair.
                    int start = Math.max(0, match[0] - 100);
                    int end = Math.min(text.length(),
                            Math.min(start + 1_800, Math.max(match[1], match[0] + 900)));
                    // Widening by one keeps a surrogate pair from being split at either edge; the
                    // bounds tests keep the indices within the text.
                    if (start > 0 && start < text.length()
                            && Character.isLowSurrogate(text.charAt(start))) start--;
                    if (end > 0 && end < text.length()
                            && Character.isHighSurrogate(text.charAt(end - 1))) end++;
                    values.put(new JSONObject()
                            .put("text", text.substring(start, end))
                            .put("page", pageIndex + 1)
                            .put("label", page.getString("label"))
                            .put(area.equals("notes") ? "noteId" : "blockId",
                                    record.getString("id"))
                            .put("sourceLabel", area.equals("notes")
                                    ? "각주 " + record.getString("label") : "본문"));
                    // Stopping at the limit reports complete false and a nextOffset just past the
                    // last returned record, so the next call continues there.
                    if (values.length() == limit) {
                        return new JSONObject().put("results", values)
                                .put("nextOffset", matchIndex + 1).put("complete", false);
                    }
                }
            }
        }
        // A full scan reports complete true, with nextOffset equal to the total number of records
        // in scope.
        return new JSONObject().put("results", values).put("nextOffset", display).put("complete", true);
    }
}
