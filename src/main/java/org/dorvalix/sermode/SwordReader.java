/*
 * Turns a ZIP archive holding one of two accepted compressed Bible text modules into a list of
 * plain-text verses. read unpacks and size-checks the archive entries and checks the module's
 * key=value config. For each testament it then walks the fixed book, chapter and verse order from
 * BibleCanon in step with the index file, inflating each referenced data block once and passing
 * each verse slice through plain. plain strips markup and decodes character references, rejecting
 * anything it cannot interpret. Failed checks throw the IllegalArgumentException built by invalid,
 * while strict UTF-8 decoding and the ZIP and inflate streams can throw their own exceptions.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SwordReader {
    private static final Pattern TAG = Pattern.compile("<[^<>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);");
    /**
     * Elements whose whole content, nested text included, is left out of the verse text.
     */
    private static final Set<String> DROP = new HashSet<>(Arrays.asList("note", "title", "figure"));

    /**
     * Shared failure for every rejected structure or limit; the message is the same whatever the
     * cause.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("성경 모듈의 형식이나 손상 여부를 확인해 주세요.");
    }

    /**
     * Decodes strictly: malformed or unmappable bytes throw a CharacterCodingException instead of
     * becoming replacement characters, so a slice cut in the middle of a character fails.
     */
    private static String utf8(byte[] bytes, int offset, int length) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, length)).toString();
    }

    /**
     * Works in two passes, tags removed first and entity references decoded second, so decoded
     * characters are never read as markup; for example &amp;lt; yields the text &lt;, not <.
     */
    static String plain(String xml) {
        // Inputs over 65,535 chars, and any declaration, comment, CDATA section or processing
        // instruction (anything opening with <! or <?), are refused before parsing.
        if (xml.length() > 65_535 || xml.contains("<!") || xml.contains("<?")) {
            throw invalid();
        }
        Matcher matcher = TAG.matcher(xml);
        StringBuilder output = new StringBuilder();
        // Open note, title or figure elements, innermost on top; while it is non-empty, text and
        // line-break tags are suppressed.
        Deque<String> dropped = new ArrayDeque<>();
        int cursor = 0;
        while (matcher.find()) {
            if (dropped.isEmpty()) {
                // Copies the text between the previous tag and this one, but only when outside
                // dropped elements.
                output.append(xml, cursor, matcher.start());
            }
            String tag = matcher.group();
            // Strips a leading < or </ plus spaces, then cuts at the first space, slash or >; for
            // <milestone type="x"/> this gives milestone, and for </ note> it gives note.
            String name = tag.replaceFirst("^</?\\s*", "").split("[\\s/>]", 2)[0];
            boolean close = tag.startsWith("</");
            boolean empty = tag.endsWith("/>");
            // A name that is empty or not letter-led, as in <> or <1>, means the brackets are not
            // markup this reader accepts.
            if (!name.matches("[a-zA-Z][a-zA-Z0-9:._-]*")) {
                throw invalid();
            }
            if (DROP.contains(name)) {
                if (close) {
                    // A closing tag must match the innermost open dropped element, so a stray or
                    // crossed close such as <note><title></note> is rejected.
                    if (dropped.isEmpty() || !dropped.pop().equals(name)) {
                        throw invalid();
                    }
                } else if (!empty) {
                    dropped.push(name);
                    // Nesting deeper than 32 dropped elements is refused, which bounds the stack.
                    if (dropped.size() > 32) {
                        throw invalid();
                    }
                }
            } else if (dropped.isEmpty() && (name.equals("lb") || name.equals("milestone"))) {
                output.append(' ');
            }
            // The cursor moves past every tag, including those inside dropped content, so the next
            // copy starts after it.
            cursor = matcher.end();
        }
        // An unclosed note, title or figure at the end invalidates the whole verse instead of
        // silently dropping its tail.
        if (!dropped.isEmpty()) {
            throw invalid();
        }
        output.append(xml.substring(cursor));
        String inertXml = output.toString();
        // Any bracket left after tag removal, such as a lone < or a > in text, is taken as broken
        // markup.
        if (inertXml.indexOf('<') >= 0 || inertXml.indexOf('>') >= 0) {
            throw invalid();
        }
        matcher = ENTITY.matcher(inertXml);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String value = matcher.group(1);
            String replacement;
            switch (value) {
            case "amp" -> replacement = "&";
            case "lt" -> replacement = "<";
            case "gt" -> replacement = ">";
            case "quot" -> replacement = "\"";
            case "apos" -> replacement = "'";
            default -> {
                int digitIndex = value.startsWith("#x") ? 2 : 1;
                int radix = value.startsWith("#x") ? 16 : 10;
                // Digit strings too long for an int make parseInt throw NumberFormatException,
                // which is itself an IllegalArgumentException.
                int codePoint = Integer.parseInt(value.substring(digitIndex), radix);
                // Numeric references must name a real, non-surrogate, non-zero code point; for
                // example &#x1F600; is kept while &#xD800; and &#0; are refused.
                if (!Character.isValidCodePoint(codePoint)
                        || (codePoint >= 0xd800 && codePoint <= 0xdfff)
                        || codePoint == 0) {
                    throw invalid();
                }
                replacement = new String(Character.toChars(codePoint));
            }
            }
            // quoteReplacement stops a decoded $ or backslash from being read as a group reference
            // by appendReplacement.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        // Runs of whitespace, including those left where tags were removed, collapse to one space,
        // and the ends are trimmed.
        return decoded.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * One kept verse: the book name from BibleCanon.BOOKS, 1-based chapter and verse numbers, and
     * the cleaned non-empty text.
     */
    static final class Verse {
        final String book;
        final int chapter;
        final int verse;
        final String text;

        Verse(String book, int chapter, int verse, String text) {
            this.book = book;
            this.chapter = chapter;
            this.verse = verse;
            this.text = text;
        }
    }

    /**
     * Only the two accepted module ids pass, and archives above 8,000,000 bytes are refused before
     * unpacking; the id is then lower-cased to build the expected entry paths.
     */
    static List<Verse> read(byte[] archive, String moduleId) throws Exception {
        if ((!moduleId.equals("NASB") && !moduleId.equals("NASB1995"))
                || archive.length > 8_000_000) {
            throw invalid();
        }
        moduleId = moduleId.toLowerCase(Locale.ROOT);
        String prefix = "modules/texts/ztext/" + moduleId + "/";
        String configPath = "mods.d/" + moduleId + ".conf";
        Map<String, byte[]> zip = new HashMap<>();
        Set<String> names = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            byte[] temp = new byte[8192];
            long total = 0;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                // Each entry name, directories included, must be new and the count must stay at or
                // below 100; absolute paths, backslashes and .. segments are refused.
                if (!names.add(name) || names.size() > 100
                        || name.startsWith("/") || name.contains("\\")
                        || Arrays.asList(name.split("/")).contains("..")) {
                    throw invalid();
                }
                if (entry.isDirectory()) continue;
                // Apart from directories, only the config file and the six files named ot or nt
                // with suffix .bzs, .bzv or .bzz under the module folder are accepted.
                if (!name.equals(configPath)
                        && !name.matches(Pattern.quote(prefix) + "(?:ot|nt)\\.bz[svz]")) {
                    throw invalid();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int read; (read = input.read(temp)) != -1; ) {
                    total += read;
                    // The uncompressed total across all entries is capped at 16,000,000 bytes and
                    // checked as each chunk arrives, so an oversized entry is cut off early.
                    if (total > 16_000_000L) throw invalid();
                    bytes.write(temp, 0, read);
                }
                zip.put(name, bytes.toByteArray());
            }
        }
        // The seven allowed names are distinct, so exactly seven stored files means the config and
        // all six data files are present.
        if (zip.size() != 7 || !zip.containsKey(configPath)) throw invalid();
        Map<String, String> config = new HashMap<>();
        // Lines are split at their first =; lines with no = or starting with one are ignored, and
        // a repeated key keeps its last value.
        for (String line : utf8(zip.get(configPath), 0, zip.get(configPath).length).split("\\r?\\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                config.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        // Only a zText, BOOK-blocked, ZIP-compressed, OSIS, UTF-8 module with no CipherKey value
        // passes; a missing Versification counts as KJV.
        if (!"zText".equals(config.get("ModDrv"))
                || !"BOOK".equals(config.get("BlockType"))
                || !"ZIP".equals(config.get("CompressType"))
                || !"OSIS".equals(config.get("SourceType"))
                || !"UTF-8".equals(config.get("Encoding"))
                || !config.getOrDefault("CipherKey", "").isEmpty()
                || !"KJV".equals(config.getOrDefault("Versification", "KJV"))) throw invalid();

        List<Verse> verses = new ArrayList<>();
        long decompressed = 0;
        // d 0 reads the ot files with books 0 to 38 and d 1 the nt files with books 39 to 65; the
        // block cache below starts empty for each.
        for (int d = 0; d < 2; d++) {
            String base = prefix + (d == 0 ? "ot" : "nt");
            byte[] index = zip.get(base + ".bzv");
            byte[] blocksBytes = zip.get(base + ".bzs");
            byte[] data = zip.get(base + ".bzz");
            // Index entries are 10 bytes (block number, offset, unsigned 16-bit length) and block
            // records 12 bytes (compressed start, compressed length, inflated size), both
            // little-endian, so each file must be a whole number of records.
            if (index == null || blocksBytes == null || data == null
                    || index.length % 10 != 0 || blocksBytes.length % 12 != 0) {
                throw invalid();
            }
            ByteBuffer indexBuffer = ByteBuffer.wrap(index).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer blockBuffer = ByteBuffer.wrap(blocksBytes).order(ByteOrder.LITTLE_ENDIAN);
            int cached = -1;
            byte[] text = null;
            int verseIndex = 2; // Leading index entries before the first book heading.
            for (int b = d == 0 ? 0 : 39; b < (d == 0 ? 39 : 66); b++) {
                verseIndex++; // Book heading.
                for (int c = 1; c <= BibleCanon.VERSES[b].length; c++) {
                    verseIndex++; // Chapter heading.
                    // verseIndex always holds the next index entry to read; after the two leading
                    // entries, a book heading and a chapter heading, the first verse of the first
                    // book reads entry 4, at byte 40.
                    for (int v = 1; v <= BibleCanon.VERSES[b][c - 1]; v++, verseIndex++) {
                        // The long multiply keeps a large verseIndex from overflowing this bounds
                        // check.
                        if ((long) verseIndex * 10 + 10 > index.length) throw invalid();
                        int stored = verseIndex * 10;
                        int blockId = indexBuffer.getInt(stored);
                        int offset = indexBuffer.getInt(stored + 4);
                        int length = Short.toUnsignedInt(indexBuffer.getShort(stored + 8));
                        // A zero length marks a verse with no text; it is skipped without touching
                        // any block.
                        if (length == 0) continue;
                        if (blockId < 0 || (long) blockId * 12 + 12 > blocksBytes.length) {
                            throw invalid();
                        }
                        // Verses that follow each other in the same block reuse the last inflated
                        // block; it is inflated again only when the block number changes.
                        if (cached != blockId) {
                            int metadata = blockId * 12;
                            int compressedStart = blockBuffer.getInt(metadata);
                            int compressedLength = blockBuffer.getInt(metadata + 4);
                            int expected = blockBuffer.getInt(metadata + 8);
                            // The compressed range must lie inside the data file and the declared
                            // inflated size within 8,000,000 bytes.
                            if (compressedStart < 0 || compressedLength <= 0
                                    || compressedStart + (long) compressedLength > data.length
                                    || expected < 0 || expected > 8_000_000) {
                                throw invalid();
                            }
                            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                            try (InflaterInputStream inflater = new InflaterInputStream(
                                    new ByteArrayInputStream(
                                            data, compressedStart, compressedLength))) {
                                byte[] temp = new byte[8192];
                                for (int read; (read = inflater.read(temp)) != -1; ) {
                                    decompressed += read;
                                    // Inflation stops once a block would exceed its declared size
                                    // or the running total for the whole module passes 96,000,000
                                    // bytes; decompressed is not reset per block or testament.
                                    if (inflated.size() + read > expected || decompressed > 96_000_000L) {
                                        throw invalid();
                                    }
                                    inflated.write(temp, 0, read);
                                }
                            }
                            // A block that inflates to fewer bytes than declared is refused as
                            // well.
                            if (inflated.size() != expected) throw invalid();
                            text = inflated.toByteArray();
                            cached = blockId;
                        }
                        // The verse slice must fit inside the inflated block; text is non-null
                        // here because reaching this line always sets or reuses cached.
                        if (offset < 0 || (long) offset + length > text.length) throw invalid();
                        String plain = plain(utf8(text, offset, length));
                        // Verses whose markup reduces to nothing, such as one holding only a note,
                        // are left out of the result.
                        if (!plain.isEmpty()) {
                            verses.add(new Verse(BibleCanon.BOOKS[b], c, v, plain));
                        }
                    }
                }
            }
            // After the walk the number of consumed entries must equal the index size exactly, so
            // surplus or missing entries fail.
            if (verseIndex * 10 != index.length) throw invalid();
        }
        // Because empty verses are dropped the count varies, but it must still fall within these
        // bounds or the module is refused.
        if (verses.size() < 30_000 || verses.size() > 31_102) throw invalid();
        return verses;
    }
}
