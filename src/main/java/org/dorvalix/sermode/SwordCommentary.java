/*
 * Reads a SWORD commentary module from a zip held in memory and passes each non-empty entry to a
 * Sink as plain text. read unpacks the zip with limits on entry count and total size, then checks
 * the module's conf settings. For each testament it rebuilds the expected order of index slots
 * from BibleCanon. For each slot it reads an index record, inflates the compressed block that
 * record points to (keeping only the latest block) and cleans the slice with plain. Only the six
 * abbreviations in MODULES are accepted.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

final class SwordCommentary {
    /**
     * reference is "Book.chapter.verse" for verse entries, or empty for introduction entries,
     * whose content then starts with a heading line.
     */
    interface Sink { void add(String reference, String content) throws Exception; }

    private static final String[] MODULES = {"MHC", "Barnes", "Clarke", "JFB", "Wesley", "TSK"};
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("주석 파일의 형식이나 손상 여부를 확인해 주세요.");
    }

    static void read(byte[] zipBytes, String abbreviation, Sink sink) throws Exception {
        if (!Arrays.asList(MODULES).contains(abbreviation)) throw new IllegalArgumentException("지원하지 않는 주석입니다.");

        Map<String, byte[]> files = new HashMap<>();
        Set<String> names = new HashSet<>();
        long inflated = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            byte[] buffer = new byte[16_384];
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // A false result from names.add means a duplicate name. Directory entries also
                // count toward the 100 name limit, and names that are absolute, contain a
                // backslash or have a ".." segment are rejected.
                if (!names.add(name) || names.size() > 100 || name.startsWith("/") || name.contains("\\")
                        || Arrays.asList(name.split("/")).contains("..")) throw invalid();
                if (entry.isDirectory()) continue;
                var output = new java.io.ByteArrayOutputStream();
                for (int read; (read = zip.read(buffer)) != -1;) {
                    inflated += read;
                    // The limit of 90,000,000 bytes covers the sum over all entries, not each
                    // entry alone.
                    if (inflated > 90_000_000) throw invalid();
                    output.write(buffer, 0, read);
                }
                files.put(name, output.toByteArray());
            }
        }

        Map<String, String> conf = new HashMap<>();
        String confName = "mods.d/" + abbreviation.toLowerCase(Locale.ROOT) + ".conf";
        if (!files.containsKey(confName)) throw invalid();
        // Each line splits at its first "=", so "ModDrv=zCom4" gives key "ModDrv" and value
        // "zCom4". Lines without "=" (such as a "[MHC]" header) or starting with "=" are skipped,
        // and a later duplicate key overwrites an earlier one.
        for (String line : new String(files.get(confName), StandardCharsets.UTF_8).split("\\r?\\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) conf.put(line.substring(0, separator), line.substring(separator + 1));
        }
        // The module must be Public Domain, have no CipherKey and use ZIP compression; a missing
        // Versification counts as KJV.
        if (!"Public Domain".equals(conf.get("DistributionLicense")) || !conf.getOrDefault("CipherKey", "").isEmpty()
                || !"ZIP".equals(conf.get("CompressType")) || !"KJV".equals(conf.getOrDefault("Versification", "KJV")))
            throw invalid();
        String driver = conf.get("ModDrv");
        if (!Arrays.asList("zCom", "zCom4").contains(driver)) throw invalid();
        // zCom4 index records hold three ints (12 bytes), while zCom records end in an unsigned
        // short length (10 bytes).
        int recordWidth = driver.equals("zCom4") ? 12 : 10;
        // A leading "./" is stripped, so "./modules/comments/zcom/mhc/" becomes
        // "modules/comments/zcom/mhc/"; file names are then formed by appending straight to this
        // string.
        String dataPath = conf.getOrDefault("DataPath", "").replaceFirst("^\\./", "");
        if (!dataPath.startsWith("modules/comments/") || dataPath.contains("..")) throw invalid();
        // With BlockType BOOK the files are named like "ot.bzv", "ot.bzs" and "ot.bzz"; otherwise
        // they are "ot.czv" and so on.
        String extension = "BOOK".equals(conf.get("BlockType")) ? "b" : "c";
        // Only an Encoding of exactly "UTF-8" selects UTF-8, and any other value or no value
        // decodes as ISO-8859-1.
        Charset charset = "UTF-8".equals(conf.get("Encoding")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;

        long loaded = 0;
        for (int testament = 0; testament < 2; testament++) {
            String prefix = dataPath + (testament == 0 ? "ot" : "nt") + "." + extension + "z";
            byte[] index = files.get(prefix + "v"), refs = files.get(prefix + "s"), data = files.get(prefix + "z");
            // A testament with none of its three files is skipped, but a partial set, or sizes
            // that are not whole records, is rejected.
            if (index == null && refs == null && data == null) continue;
            if (index == null || refs == null || data == null || index.length % recordWidth != 0 || refs.length % 12 != 0)
                throw invalid();
            var indexes = ByteBuffer.wrap(index).order(ByteOrder.LITTLE_ENDIAN);
            var blocks = ByteBuffer.wrap(refs).order(ByteOrder.LITTLE_ENDIAN);
            var references = new ArrayList<String>();
            var overviews = new ArrayList<String>();
            // The slot order is fixed: the module introduction, the testament introduction, then
            // for each book its introduction, and for each chapter its introduction followed by
            // its verses. Introduction slots carry an empty reference and a heading in overviews.
            references.add("");
            overviews.add(abbreviation + " — Introduction");
            references.add("");
            overviews.add(testament == 0 ? "Old Testament — Introduction" : "New Testament — Introduction");
            for (int book = testament == 0 ? 0 : 39; book < (testament == 0 ? 39 : 66); book++) {
                references.add("");
                overviews.add(BibleCanon.BOOKS[book] + " — Introduction");
                for (int chapter = 1; chapter <= BibleCanon.VERSES[book].length; chapter++) {
                    references.add("");
                    overviews.add(BibleCanon.BOOKS[book] + " " + chapter + " — Introduction");
                    for (int verse = 1; verse <= BibleCanon.VERSES[book][chapter - 1]; verse++) {
                        references.add(BibleCanon.BOOKS[book] + "." + chapter + "." + verse);
                        overviews.add("");
                    }
                }
            }
            // The index must hold exactly one record per slot, so N slots need 10N bytes for zCom
            // or 12N bytes for zCom4.
            if ((long) references.size() * recordWidth != index.length) throw invalid();
            int currentBlock = -1;
            byte[] decompressed = null;
            String lastRange = "";
            for (int position = 0; position < references.size(); position++) {
                int offset = position * recordWidth;
                if (offset + recordWidth > index.length) throw invalid();
                // Index record: block number, offset in block, entry length (int for zCom4, unsigned short for zCom).
                int blockNumber = indexes.getInt(offset), start = indexes.getInt(offset + 4);
                int length = recordWidth == 12 ? indexes.getInt(offset + 8) : Short.toUnsignedInt(indexes.getShort(offset + 8));
                // A zero length means the slot has no entry.
                if (length == 0) continue;
                String reference = references.get(position), range = blockNumber + ":" + start + ":" + length;
                if (!reference.isEmpty()) {
                    // Consecutive verses that point at the same block:start:length range share one
                    // entry, so only the first is emitted. Introduction slots neither check nor
                    // update lastRange.
                    if (range.equals(lastRange)) continue;
                    lastRange = range;
                }
                // Block 3 reads bytes 36 to 47 of the block file, so it needs refs.length of at
                // least 48.
                if (blockNumber < 0 || blockNumber * 12L + 12 > refs.length || length < 0) throw invalid();
                if (currentBlock != blockNumber) {
                    int base = blockNumber * 12;
                    // Each block record holds the compressed start in the data file, the
                    // compressed length and the expected inflated length.
                    int packedStart = blocks.getInt(base), packedLength = blocks.getInt(base + 4),
                            expectedLength = blocks.getInt(base + 8);
                    if (packedStart < 0 || packedLength <= 0 || packedStart + (long) packedLength > data.length
                            || expectedLength < 0 || expectedLength > 40_000_000) throw invalid();
                    var expanded = new java.io.ByteArrayOutputStream();
                    try (InflaterInputStream inflater = new InflaterInputStream(
                            new ByteArrayInputStream(data, packedStart, packedLength))) {
                        byte[] buffer = new byte[16_384];
                        for (int read; (read = inflater.read(buffer)) != -1;) {
                            // loaded adds up across every block in both testaments, up to
                            // 250,000,000 bytes. Each block must also stay within, and then match
                            // exactly, its declared inflated length.
                            loaded += read;
                            if (loaded > 250_000_000 || expanded.size() + read > expectedLength) throw invalid();
                            expanded.write(buffer, 0, read);
                        }
                    }
                    if (expanded.size() != expectedLength) throw invalid();
                    decompressed = expanded.toByteArray();
                    // Only the latest block is kept, so runs of entries in the same block inflate
                    // it once, while moving back to an earlier block inflates it again.
                    currentBlock = blockNumber;
                }
                // The entry slice must fit inside the inflated block.
                if (start < 0 || start + (long) length > decompressed.length) throw invalid();
                String content = plain(new String(decompressed, start, length, charset));
                // An introduction entry is sent as, for example, "MHC — Introduction\n" followed
                // by its text.
                if (!content.isEmpty()) sink.add(reference, reference.isEmpty()
                        ? overviews.get(position) + "\n" + content : content);
            }
        }
    }

    /**
     * Newlines replace line breaks and closing block tags; "&amp;" is decoded last, so "&amp;lt;"
     * ends as "&lt;" and "&amp;#65;" ends as "&#65;", not as decoded characters.
     */
    static String plain(String html) {
        // script and style elements are removed with their contents before any other tag, so their
        // text never survives; the remaining tags are then stripped.
        html = html.replaceAll("(?is)<(?:script|style)\\b[^>]*>.*?</(?:script|style)>", "")
                .replaceAll("(?i)<br\\s*/?>|</(?:p|div|title|h[1-6])>", "\n").replaceAll("<[^>]*>", "");
        // Numeric references decode to characters, so "&#65;" and "&#x41;" both become "A"; a
        // digit run too large for an int throws NumberFormatException.
        Matcher matcher = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(html);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String digits = matcher.group(1);
            int code = Integer.parseInt(digits.startsWith("x") ? digits.substring(1) : digits,
                    digits.startsWith("x") ? 16 : 10);
            // Zero, surrogate code points and values above 0x10FFFF are rejected.
            if (!Character.isValidCodePoint(code) || code == 0 || (code >= 0xD800 && code <= 0xDFFF))
                throw new IllegalArgumentException("자료 문자 형식을 확인해 주세요.");
            // quoteReplacement keeps a decoded "$" or "\" (for example from "&#36;") from being
            // read as a group reference.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        matcher.appendTail(decoded);
        // Named entities are handled after numeric ones, and the result is trimmed of surrounding
        // whitespace, including newlines left by removed tags.
        return decoded.toString().replace("&nbsp;", " ").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&mdash;", "—")
                .replace("&ndash;", "–").replace("&amp;", "&").trim();
    }
}
