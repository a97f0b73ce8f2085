package org.dorvalix.sermode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The search rules StudyResource and ResourceSearch share: query terms, folding (case, and the
 * accents and points of Greek and Hebrew, so a bare query finds marked text), whole-word and
 * every-term matching, and the lexicon search over entries that each begin with a Strong's number
 * and a headword.
 */
final class LexiconSearch {
    private LexiconSearch() {}

    /**
     * A Strong's number at the start of an entry ("G26", "H07225"), then the headword up to the
     * first separator or the end of the line.
     */
    private static final Pattern HEAD = Pattern.compile("^\\s*([GHgh])0*([0-9]{1,5})\\b[\\s.:]*([^\\n:;,(—–]*)");
    private static final Pattern BLOCK = Pattern.compile("\\r?\\n[\\t ]*\\r?\\n");

    static final class Entry {
        final String code, headword, text, label, blockId;
        final int offset, page;

        Entry(String code, String headword, String text, int offset, int page, String label, String blockId) {
            this.code = code; this.headword = headword; this.text = text;
            this.offset = offset; this.page = page; this.label = label; this.blockId = blockId;
        }
    }

    /**
     * Whitespace separates terms; a non-blank query gives at least one.
     */
    static List<String> queryTerms(String query) {
        List<String> terms = new ArrayList<>();
        for (String term : query.trim().split("\\s+")) if (!term.isEmpty()) terms.add(term);
        return terms;
    }

    /**
     * Decomposes the character, drops combining marks (Greek accents and breathings, Hebrew
     * vowel points and cantillation), lowercases the rest and writes final sigma as sigma. A mark
     * folds to the empty string.
     */
    static String fold(int codePoint, Map<Integer, String> cache) {
        String cached = cache.get(codePoint);
        if (cached != null) return cached;
        String decomposed = Normalizer.normalize(new String(Character.toChars(codePoint)), Normalizer.Form.NFD);
        StringBuilder folded = new StringBuilder();
        for (int i = 0; i < decomposed.length(); ) {
            int part = decomposed.codePointAt(i);
            i += Character.charCount(part);
            int type = Character.getType(part);
            if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                    || type == Character.COMBINING_SPACING_MARK) continue;
            folded.append(new String(Character.toChars(part)).toLowerCase(Locale.ROOT).replace('ς', 'σ'));
        }
        String value = folded.toString();
        cache.put(codePoint, value);
        return value;
    }

    /**
     * Matches the folded needle only where no letter, digit or underscore touches either end.
     */
    static Pattern wholeWordPattern(String needle) {
        return Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(needle) + "(?![\\p{L}\\p{N}_])");
    }

    /**
     * Null unless every term occurs in text (as a whole word when exact). Otherwise the start and
     * end, in text's own indices, of the first term's first match.
     */
    static int[] allMatch(String text, List<String> terms, Map<Integer, String> cache, boolean exact) {
        ResourceSearch.MappedText mapped = new ResourceSearch.MappedText(text, cache);
        int[] first = null;
        for (String term : terms) {
            String needle = ResourceSearch.normalize(term, cache);
            if (needle.isEmpty()) return null;
            int start, end;
            if (exact) {
                Matcher matcher = wholeWordPattern(needle).matcher(mapped.text);
                if (!matcher.find()) return null;
                start = matcher.start(); end = matcher.end();
            } else {
                start = mapped.text.indexOf(needle);
                if (start < 0) return null;
                end = start + needle.length();
            }
            if (first == null) first = new int[] { mapped.starts[start], mapped.ends[end - 1] };
        }
        return first;
    }

    private static Entry entry(String text, int offset, int page, String label, String blockId) {
        Matcher head = HEAD.matcher(text);
        if (!head.find()) return null;
        return new Entry(head.group(1).toUpperCase(Locale.ROOT) + head.group(2), head.group(3).trim(), text.trim(),
                offset, page, label, blockId);
    }

    /**
     * A study document is a lexicon when at least half of its paragraph blocks, and at least one,
     * begin with a Strong's number; the entries are those blocks, in page order.
     */
    static List<Entry> studyEntries(JSONObject document) throws Exception {
        List<Entry> entries = new ArrayList<>();
        int paragraphs = 0;
        JSONArray pages = document.getJSONArray("pages");
        for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
            JSONObject page = pages.getJSONObject(pageIndex);
            JSONArray blocks = page.getJSONArray("blocks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                if (!block.optString("type").equals("paragraph")) continue;
                paragraphs++;
                Entry entry = entry(block.getString("text"), 0, pageIndex + 1, page.getString("label"), block.getString("id"));
                if (entry != null) entries.add(entry);
            }
        }
        return entries.isEmpty() || entries.size() * 2 < paragraphs ? null : entries;
    }

    /**
     * A text resource is a lexicon when at least half of its blank-line separated blocks, and at
     * least one, begin with a Strong's number; each entry keeps its character offset.
     */
    static List<Entry> textEntries(String text) {
        List<Entry> entries = new ArrayList<>();
        int blocks = 0, start = 0;
        Matcher separator = BLOCK.matcher(text);
        while (start < text.length()) {
            int end = separator.find(start) ? separator.start() : text.length();
            String block = text.substring(start, end);
            if (!block.trim().isEmpty()) {
                blocks++;
                int lead = 0;
                while (lead < block.length() && Character.isWhitespace(block.charAt(lead))) lead++;
                Entry entry = entry(block, start + lead, 0, "", "");
                if (entry != null) entries.add(entry);
            }
            start = end < text.length() ? separator.end() : end;
        }
        return entries.isEmpty() || entries.size() * 2 < blocks ? null : entries;
    }

    /**
     * A term of g/h and digits looks entries up by Strong's number; any other term matches the
     * folded headword (exact: the whole headword). codes, when given, keeps only those Strong's
     * numbers. offset and nextOffset are entry positions.
     */
    static JSONObject search(List<Entry> entries, String term, int offset, int max, boolean exact, JSONArray codes)
            throws Exception {
        Map<Integer, String> cache = new java.util.HashMap<>();
        String needle = ResourceSearch.normalize(term, cache);
        Matcher number = Pattern.compile("([gh])0*([0-9]{1,5})").matcher(needle);
        String code = number.matches() ? number.group(1).toUpperCase(Locale.ROOT) + number.group(2) : null;
        Set<String> allowed = null;
        if (codes != null && codes.length() > 0) {
            allowed = new HashSet<>();
            for (int i = 0; i < codes.length(); i++) {
                Matcher given = Pattern.compile("([GHgh])0*([0-9]{1,5})").matcher(codes.optString(i).trim());
                if (given.matches()) allowed.add(given.group(1).toUpperCase(Locale.ROOT) + given.group(2));
            }
        }
        JSONArray results = new JSONArray();
        for (int index = Math.max(0, offset); index < entries.size(); index++) {
            Entry entry = entries.get(index);
            if (allowed != null && !allowed.contains(entry.code)) continue;
            String headword = ResourceSearch.normalize(entry.headword, cache);
            if (code != null ? !code.equals(entry.code) : exact ? !headword.equals(needle) : !headword.contains(needle))
                continue;
            JSONObject result = new JSONObject().put("code", entry.code).put("headword", entry.headword)
                    .put("text", entry.text.length() > ResourceSearch.MAX_EXCERPT
                            ? entry.text.substring(0, ResourceSearch.MAX_EXCERPT) : entry.text);
            if (entry.page > 0) result.put("page", entry.page).put("label", entry.label)
                    .put("blockId", entry.blockId).put("sourceLabel", "본문");
            else result.put("offset", entry.offset);
            results.put(result);
            if (results.length() >= max)
                return new JSONObject().put("results", results).put("lexicon", true)
                        .put("nextOffset", index + 1).put("complete", index + 1 >= entries.size());
        }
        return new JSONObject().put("results", results).put("lexicon", true)
                .put("nextOffset", entries.size()).put("complete", true);
    }
}
