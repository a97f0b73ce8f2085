/*
 * Unpacks a gzip-compressed record pack and checks it against a manifest JSON object. read
 * inflates the data through CountingInputStream, checks the header and record count, then passes
 * each length-prefixed key and value to a Sink. bible supplies a Sink that builds JSON verse
 * objects, and afterwards it compares the verse, book and chapter totals with the manifest.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicDataPack {
    /**
     * Receives each record in stream order; an exception it throws stops read.
     */
    interface Sink {
        void add(String key, String value) throws Exception;
    }

    /**
     * Adds every byte that passes through to total and fails once total exceeds 220,000,000, so
     * inflation stops early; total is later compared with unpackedBytes.
     */
    private static final class CountingInputStream extends FilterInputStream {
        long total;

        CountingInputStream(InputStream input) {
            super(input);
        }

        @Override
        public int read() throws IOException {
            var value = super.read();
            if (value >= 0) limit(1);
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            var count = super.read(buffer, offset, length);
            if (count > 0) limit(count);
            return count;
        }

        void limit(int count) throws IOException {
            total += count;
            if (total > 220_000_000L) throw new IOException("자료 크기 한도를 초과했습니다.");
        }
    }

    static JSONObject bible(byte[] data, JSONObject manifest) throws Exception {
        return bible(data, manifest, () -> {});
    }

    static JSONObject bible(byte[] data, JSONObject manifest, Runnable progress) throws Exception {
        var verses = new JSONArray();
        Set<String> keys = new HashSet<>();
        Set<String> books = new HashSet<>();
        Set<String> chapters = new HashSet<>();
        read(data, manifest, true, (key, text) -> {
            progress.run();
            // A key such as ABC.2.4-6 gives chapter 2, verse 4 and end 6, provided ABC is in
            // BibleCanon.BOOKS. An empty key, which read allows, splits into one part and is
            // rejected here, as is a repeated key.
            var parts = key.split("\\.");
            if (parts.length != 3
                    || !Arrays.asList(BibleCanon.BOOKS).contains(parts[0])
                    || !keys.add(key)) {
                throw invalid();
            }
            var verseParts = parts[2].split("-");
            var chapter = Integer.parseInt(parts[1]);
            var start = Integer.parseInt(verseParts[0]);
            var end = verseParts.length == 2
                    ? Integer.parseInt(verseParts[1])
                    : start;
            // Single-verse keys have end equal to start, so the end check only rejects ranges like
            // 7-5.
            if (chapter < 1
                    || chapter > 150
                    || start < 1
                    || end < start
                    || end > 176
                    || text.length() > 16_000) {
                throw invalid();
            }
            books.add(parts[0]);
            chapters.add(parts[0] + "." + chapter);
            var verse = new JSONObject()
                    .put("book", parts[0])
                    .put("chapter", chapter)
                    .put("verse", start)
                    .put("text", text);
            if (end > start) verse.put("end", end);
            verses.put(verse);
        });
        // Books and chapters are counted as distinct values, with chapters keyed by book and
        // number, so chapter 1 in two books counts twice.
        if (verses.length() != manifest.getInt("verseCount")
                || books.size() != manifest.getInt("bookCount")
                || chapters.size() != manifest.getInt("chapterCount")) {
            throw invalid();
        }
        return new JSONObject()
                .put("id", manifest.getString("id"))
                .put("name", manifest.getString("title"))
                .put("edition", manifest.optString("edition"))
                .put("verses", verses);
    }

    static void read(byte[] data, JSONObject manifest, boolean bible, Sink sink) throws Exception {
        try (var unpacked = new CountingInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
             var input = new DataInputStream(unpacked)) {
            // The header must be the five bytes SMPK1 followed by B for bible packs or R
            // otherwise.
            var magic = new byte[6];
            input.readFully(magic);
            var type = (byte) (bible ? 'B' : 'R');
            if (!Arrays.equals(
                    magic,
                    new byte[]{'S', 'M', 'P', 'K', '1', type})) {
                throw invalid();
            }
            // The record count is a big-endian int that must lie in 1..1,000,000 and equal
            // recordCount.
            var records = input.readInt();
            if (records < 1
                    || records > 1_000_000
                    || records != manifest.getInt("recordCount")) {
                throw invalid();
            }
            var anchors = 0;
            for (var i = 0; i < records; i++) {
                var key = string(input, 40);
                var value = string(input, 6_000_000);
                // Operator precedence groups this as a blank value, or a non-empty key failing the
                // pattern; only bible keys may carry a verse range.
                if (value.trim().isEmpty()
                        || !key.isEmpty()
                        && !key.matches(bible
                        ? "[1-3A-Z]{3}\\.[0-9]{1,3}\\.[0-9]{1,3}(?:-[0-9]{1,3})?"
                        : "[1-3A-Z]{3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
                    throw invalid();
                }
                if (!key.isEmpty()) anchors++;
                sink.add(key, value);
            }
            // Trailing bytes fail; anchorCount is checked only for non-bible packs.
            if (input.read() != -1
                    || unpacked.total != manifest.getLong("unpackedBytes")
                    || !bible && anchors != manifest.getInt("anchorCount")) {
                throw invalid();
            }
        } catch (EOFException | ZipException error) {
            throw invalid();
        }
    }

    /**
     * Reads a big-endian int length, then that many bytes decoded as strict UTF-8; keys allow 40
     * bytes and values 6,000,000.
     */
    private static String string(DataInputStream input, int max) throws Exception {
        var length = input.readInt();
        if (length < 0 || length > max) throw invalid();
        var bytes = new byte[length];
        input.readFully(bytes);
        var text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        if (text.indexOf('\0') >= 0) throw invalid();
        return text;
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("기본 자료의 내용 확인에 실패했습니다. 설치하지 않았습니다.");
    }

}
