/*
 * Tests both study-resource search and lexicon search, first through the JSON requests a Page
 * answers and then by calling LexiconSearch directly. The request tests install a test resource
 * with install(), then pass the returned stored file name to later search and read requests.
 * Results come back as a "results" array, and paging works by sending the previous reply's
 * nextOffset as the next offset until "complete" is true. The direct tests pin down the rules the
 * searches share: letter folding, whole-word matching, every term having to match, detection of
 * lexicon entries and code filters.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Page page;

    @Before public void open() { page = new Page(); }

    /**
     * Sends the test file through choose("pick") as a resource, asserts the reply has no error,
     * and returns the name under which the file was stored, which every later request must use.
     */
    private String install(String name) throws Exception {
        Page.Reply reply = page.choose("pick", "{\"kind\":\"resource\"}", new File("src/test/resources/files/" + name));
        assertNull(reply.error);
        return reply.json().getString("file");
    }

    /**
     * Starts from the extra options in more and then sets file and query, so those two always win
     * and "{}" means default options.
     */
    private JSONObject study(String file, String query, String more) throws Exception {
        JSONObject request = new JSONObject(more).put("file", file).put("query", query);
        return page.request("searchStudyResource", request).json();
    }

    @Test public void studySearchByScopeAndTerms() throws Exception {
        String file = install("sermon.sermode-study");
        // The default scope finds 5 hits and scope body finds 4, so the default also covers hits
        // outside the body.
        assertEquals(5, study(file, "사랑", "{}").getJSONArray("results").length());
        assertEquals(4, study(file, "사랑", "{\"scope\":\"body\"}").getJSONArray("results").length());
        JSONArray notes = study(file, "사랑", "{\"scope\":\"notes\"}").getJSONArray("results");
        assertEquals("n1", notes.getJSONObject(0).getString("noteId"));
        JSONArray both = study(file, "믿음 소망", "{}").getJSONArray("results");
        assertEquals(1, both.length());
        assertEquals("p2-a", both.getJSONObject(0).getString("blockId"));
        assertEquals("하나님의 사랑", page.request("readStudyPage", new JSONObject().put("file", file).put("page", 1))
                .json().getJSONArray("blocks").getJSONObject(0).getString("text"));
    }

    /**
     * Collects every hit across calls that each return at most one result, and fails as soon as a
     * hit comes back twice.
     */
    @Test public void studyPagingResumesWithoutRepeats() throws Exception {
        String file = install("sermon.sermode-study");
        Set<String> seen = new HashSet<>();
        JSONObject batch = study(file, "사랑", "{\"limit\":1}");
        int calls = 1;
        while (true) {
            for (int i = 0; i < batch.getJSONArray("results").length(); i++) {
                JSONObject result = batch.getJSONArray("results").getJSONObject(i);
                // optString gives "" for a missing key, so the key is whichever of blockId or
                // noteId the hit carries; a repeated key makes add return false.
                assertTrue(seen.add(result.optString("blockId") + result.optString("noteId")));
            }
            if (batch.getBoolean("complete")) break;
            batch = study(file, "사랑", "{\"limit\":1,\"offset\":" + batch.getInt("nextOffset") + "}");
            calls++;
        }
        assertEquals(5, seen.size());
        // Five hits at one per call need at least five calls, and one more is allowed if the end
        // is only reported by a later batch.
        assertTrue(calls >= 5);
    }

    @Test public void lexiconStudySearchWithAndWithoutCodes() throws Exception {
        String file = install("lexicon.sermode-study");
        JSONObject found = study(file, "αγαπ", "{\"lexicon\":true}");
        assertTrue(found.getBoolean("lexicon"));
        assertEquals(2, found.getJSONArray("results").length());
        JSONObject limited = study(file, "αγαπ", "{\"lexicon\":true,\"lexiconCodes\":[\"G26\"]}");
        assertEquals(1, limited.getJSONArray("results").length());
        assertEquals("g26", limited.getJSONArray("results").getJSONObject(0).getString("blockId"));
        JSONObject exact = study(file, "αγαπη", "{\"lexicon\":true,\"lexiconExact\":true}");
        assertEquals("G26", exact.getJSONArray("results").getJSONObject(0).getString("code"));
        // A lowercase code query with a padding zero is expected to resolve to the entry coded
        // G2316.
        assertEquals("G2316", study(file, "g02316", "{\"lexicon\":true}").getJSONArray("results").getJSONObject(0).getString("code"));
    }

    @Test public void resourceSearchOnAnInstalledLexicon() throws Exception {
        StubServer.start();
        JSONObject catalog = page.request("fetchBuiltinCatalog", "{}").json();
        // Downloads the third catalog entry, passing the catalog's own sha256 as expectedHash.
        JSONObject entry = catalog.getJSONArray("entries").getJSONObject(2);
        String file = page.request("downloadBuiltin", new JSONObject().put("id", entry.getString("id"))
                .put("expectedHash", entry.getString("sha256"))).json().getString("file");
        JSONObject plain = page.request("searchResource", new JSONObject().put("file", file).put("query", "JOHN")).json();
        assertEquals(2, plain.getJSONArray("results").length());
        JSONObject lexicon = page.request("searchResource", new JSONObject().put("file", file).put("query", "λογος")
                .put("lexicon", true)).json();
        JSONObject hit = lexicon.getJSONArray("results").getJSONObject(0);
        assertEquals("G3056", hit.getString("code"));
        assertEquals(1, hit.getInt("page"));
        // offset is expected to lie past chunkOffset, so offset is not just the start of the
        // chunk.
        assertTrue(hit.getLong("offset") > hit.getInt("chunkOffset"));
    }

    @Test public void harmlessMistakes() throws Exception {
        String file = install("sermon.sermode-study");
        // A blank query and an unknown scope come back as an error in the reply rather than as a
        // thrown exception.
        assertTrue(page.request("searchStudyResource", new JSONObject().put("file", file).put("query", " ")).error != null);
        assertTrue(page.request("searchStudyResource", new JSONObject().put("file", file).put("query", "사랑")
                .put("scope", "footnotes")).error != null);
    }

    // The rules both searches rest on.

    @Test public void foldingLetsABareGreekOrHebrewQueryFindMarkedText() {
        // fold and allMatch share this code-point cache across calls.
        Map<Integer, String> cache = new HashMap<>();
        // The span is in the original text: "God " is 4 characters, so the marked word runs from 4
        // to 12 even though the query has no marks.
        assertArrayEquals(new int[] {4, 12}, LexiconSearch.allMatch("God ἠγάπησεν the world", List.of("ηγαπησεν"), cache, false));
        assertEquals("σ", LexiconSearch.fold('ς', cache));
        // fold can yield an empty string, which drops that code point from the text that is
        // compared.
        assertEquals("", LexiconSearch.fold(0x05B8, cache));
        assertTrue(LexiconSearch.allMatch("בְּרֵאשִׁית בָּרָא", List.of("בראשית"), cache, false) != null);
        assertTrue(LexiconSearch.allMatch("LOVE", List.of("love"), cache, false) != null);
    }

    @Test public void exactMatchesWholeWordsOnly() {
        Map<Integer, String> cache = new HashMap<>();
        assertNull(LexiconSearch.allMatch("beloved", List.of("love"), cache, true));
        // With exact set, "beloved" gives null, while "the love of" gives start 4 and end 8 around
        // the standalone word.
        assertArrayEquals(new int[] {4, 8}, LexiconSearch.allMatch("the love of", List.of("love"), cache, true));
        assertTrue(LexiconSearch.wholeWordPattern("λογος").matcher("ο λογος ην").find());
        // The pattern does not treat ς and σ as the same letter, so "λογοσ" is not a match, unlike
        // text passed through fold.
        assertFalse(LexiconSearch.wholeWordPattern("λογος").matcher("λογοσ").find());
    }

    @Test public void everyTermMustMatch() {
        Map<Integer, String> cache = new HashMap<>();
        // Surrounding spaces and runs of spaces are dropped, leaving only the words.
        assertEquals(List.of("faith", "hope"), LexiconSearch.queryTerms("  faith   hope "));
        assertNull(LexiconSearch.allMatch("faith and love", List.of("faith", "hope"), cache, false));
        // Both terms are present, and the span returned, 10 to 14, is the one around "hope"
        // ("love, and " is 10 characters).
        assertArrayEquals(new int[] {10, 14}, LexiconSearch.allMatch("love, and hope, and faith", List.of("hope", "faith"), cache, false));
    }

    @Test public void lexiconDetectionAndCodeFilter() throws Exception {
        // Plain paragraphs give null even when one paragraph mentions a code, because it does not
        // open with one.
        assertNull(LexiconSearch.textEntries("In the beginning.\n\nG26 is not here.\n\nAnother paragraph."));
        List<LexiconSearch.Entry> entries = LexiconSearch.textEntries("G025 ἀγαπάω: to love\n\nH7225 רֵאשִׁית: beginning\n\n");
        // Padding zeros are removed from the code, so G025 becomes G25, and the headword is the
        // text before the colon.
        assertEquals("G25", entries.get(0).code);
        assertEquals("ἀγαπάω", entries.get(0).headword);
        assertEquals("H7225", entries.get(1).code);
        // search takes entries, query, offset, limit, exact and an optional code list; a list
        // holding only G25 hides the H7225 match entirely.
        JSONObject result = LexiconSearch.search(entries, "ראשית", 0, 5, false, new JSONArray().put("G25"));
        assertEquals(0, result.getJSONArray("results").length());
        result = LexiconSearch.search(entries, "ראשית", 0, 5, false, new JSONArray().put("H7225"));
        assertEquals(entries.get(1).offset, result.getJSONArray("results").getJSONObject(0).getInt("offset"));
    }

    @Test public void lexiconResumesFromNextOffset() throws Exception {
        StringBuilder text = new StringBuilder();
        // Builds five entries, G1 to G5, each with a headword such as "λόγος1"; all of them match
        // the bare query "λογος" when exact is off.
        for (int i = 1; i <= 5; i++) text.append("G").append(i).append(" λόγος").append(i).append(": word\n\n");
        List<LexiconSearch.Entry> entries = LexiconSearch.textEntries(text.toString());
        // With limit 2, the first call returns G1 and G2, the second starts at G3, and the third
        // returns only G5 and reports complete.
        JSONObject first = LexiconSearch.search(entries, "λογος", 0, 2, false, null);
        JSONObject second = LexiconSearch.search(entries, "λογος", first.getInt("nextOffset"), 2, false, null);
        assertFalse(first.getBoolean("complete"));
        assertEquals("G3", second.getJSONArray("results").getJSONObject(0).getString("code"));
        JSONObject last = LexiconSearch.search(entries, "λογος", second.getInt("nextOffset"), 2, false, null);
        assertEquals(1, last.getJSONArray("results").length());
        assertTrue(last.getBoolean("complete"));
    }
}
