/*
 * Robolectric tests drive the file features through a Page host: pick() answers a file chooser
 * with fixtures from src/test/resources/files, request and send call named bridge actions, and
 * fetch reads the app's local URL routes. Each test gets a fresh Page from open(), and pick()
 * fails the test whenever the chooser reply carries an error, so callers only see the JSON result.
 * The later tests call the readers and validators directly, using small zip archives built in
 * memory by zip(), and check that they refuse oversized, badly formed or escaping input.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.ShadowPrintManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private Page page;

    @Before public void open() { page = new Page(); }

    /**
     * Resolves a fixture by relative path, so the tests expect the project directory as the
     * working directory.
     */
    static File file(String name) { return new File("src/test/resources/files/" + name); }

    private JSONObject pick(String kind, File... files) throws Exception {
        // choose sends the action and answers the chooser with the given files; the kind field
        // selects which import rules apply.
        Page.Reply reply = page.choose("pick", new JSONObject().put("kind", kind).toString(), files);
        // The error doubles as the assertion message, so a failing pick prints the app's own
        // reason.
        assertNull(reply.error, reply.error);
        return reply.json();
    }

    @Test public void manuscriptsImportTogetherAndAFailingFileKeepsTheOthers() throws Exception {
        // Six fixtures go in one pick and the reply lists one entry per file in the same order, so
        // indices 0 to 5 below map to docx, doc, hwpx, rtf, cp949 text and pdf.
        JSONArray files = pick("manuscripts", file("sermon.docx"), file("sermon.doc"), file("sermon.hwpx"),
                file("sermon-header.rtf"), file("notes-cp949.txt"), file("two-pages.pdf")).getJSONArray("files");
        // Word formatting survives as HTML: the heading, bold run and numbered list each appear as
        // their tags.
        assertTrue(files.getJSONObject(0).getString("html").contains("<h1>하나님의 사랑</h1>"));
        assertTrue(files.getJSONObject(0).getString("html").contains("<b>세상을</b>"));
        assertTrue(files.getJSONObject(0).getString("html").contains("<ol><li>사랑의 근원</li>"));
        assertTrue(files.getJSONObject(1).getString("text").contains("사랑의 증거"));
        assertTrue(files.getJSONObject(2).getString("html").contains("부활의 소망"));
        // The RTF entry carries its header fields as a separate rtfHeader object, apart from the
        // text.
        JSONObject header = files.getJSONObject(3).getJSONObject("rtfHeader");
        assertEquals("The Love of God", header.getString("title"));
        assertEquals("Pastor Kim", header.getString("speaker"));
        // This fixture is CP949-encoded, so the check passes only if that encoding is read instead
        // of UTF-8.
        assertTrue(files.getJSONObject(4).getString("text").contains("믿음 소망 사랑"));
        // A PDF is not accepted as a manuscript; its entry holds an error while the five before it
        // still import.
        assertTrue(files.getJSONObject(5).has("error"));
    }

    @Test public void resourcesOfEachFormat() throws Exception {
        JSONObject pdf = pick("resource", file("two-pages.pdf"));
        assertEquals(2, pdf.getInt("pages"));
        WebResourceResponse png = page.fetch("/pdf/" + pdf.getString("file") + "/1", "GET");
        assertEquals("image/png", png.getMimeType());
        byte[] bytes = png.getData().readAllBytes();
        // The first four bytes must be the start of the PNG signature: 0x89 then P, N, G.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(bytes, 4));
        // With pages reported as 2, index 1 renders and index 2 is 404, so page indices run 0 and
        // 1.
        assertEquals(404, page.fetch("/pdf/" + pdf.getString("file") + "/2", "GET").getStatusCode());
        assertEquals("application/pdf", page.fetch("/resource/" + pdf.getString("file"), "GET").getMimeType());
        assertTrue(pick("resource", file("sermon.docx")).getString("html").contains("<h1>"));
        String epub = pick("resource", file("commentary.epub")).getString("text");
        assertTrue(epub.contains("요한복음 3장") && epub.contains("독생자를 주셨으니"));
        assertTrue(pick("resource", file("outline.md")).getString("text").startsWith("# 설교 개요"));
        // HTML resources come back as raw text with their tags kept, unlike DOCX, which yields an
        // html field.
        assertTrue(pick("resource", file("sermon.html")).getString("text").contains("<ol>"));
        JSONObject study = pick("resource", file("sermon.sermode-study"));
        assertEquals("요한복음 강해", study.getJSONObject("study").getString("title"));
        assertEquals(2, study.getInt("pages"));
        assertTrue(pick("notes", file("notes-utf8.txt")).getString("text").contains("요한복음"));
    }

    @Test public void studySourceConnectsServesAndIsForgotten() throws Exception {
        // The studySource kind hands back a key instead of a file name, and every later call names
        // the source by that key.
        String key = pick("studySource", file("two-pages.pdf")).getString("sourceKey");
        assertTrue(page.request("checkStudySource", new JSONObject().put("sourceKey", key)).json().getBoolean("available"));
        try (java.io.InputStream source = page.fetch("/study-source/" + key, "GET").getData()) { assertEquals(898, source.readAllBytes().length); }
        // Sources also render pages, under /pdf-source/<key>/<index>, starting at index 0.
        assertEquals("image/png", page.fetch("/pdf-source/" + key + "/0", "GET").getMimeType());
        page.request("forgetStudySource", new JSONObject().put("_accountId", "").put("sourceKey", key));
        assertFalse(page.request("checkStudySource", new JSONObject().put("sourceKey", key)).json().getBoolean("available"));
    }

    @Test public void personalFilesSaveAndRead() throws Exception {
        // The text field is itself a JSON document carried as a string, hence the nested escapes;
        // reading it back yields the inner document unchanged.
        JSONObject json = page.request("savePersonalFile", "{\"kind\":\"json\",\"text\":\"{\\\"memo\\\":1}\"}").json();
        assertEquals("{\"memo\":1}", page.request("readPersonalFile", new JSONObject().put("file", json.getString("file"))).json().getString("text"));
        String study = Files.readString(file("sermon.sermode-study").toPath());
        JSONObject saved = page.request("savePersonalFile", new JSONObject().put("kind", "study").put("text", study)).json();
        assertTrue(saved.getString("file").endsWith(".study"));
        // Study pages are addressed from 1 here, unlike the zero-based PDF page routes.
        assertEquals("하나님의 사랑", page.request("readStudyPage", new JSONObject().put("file", saved.getString("file")).put("page", 1))
                .json().getJSONArray("blocks").getJSONObject(0).getString("text"));
    }

    @Test public void exportsWriteTheChosenFile() throws Exception {
        // The chooser is answered with this temp file, so export writes there and the test reads
        // it back.
        File text = File.createTempFile("sermon", ".md");
        assertNull(page.choose("export", "{\"name\":\"a.md\",\"text\":\"# 원고\"}", text).error);
        assertEquals("# 원고", Files.readString(text.toPath()));
        File fonts = File.createTempFile("fonts", ".tar.gz");
        assertNull(page.choose("exportLicenseSource", "{\"id\":\"liberation-fonts-1.07.4\"}", fonts).error);
        byte[] archive = Files.readAllBytes(fonts.toPath());
        // A gzip stream begins with 0x1f 0x8b; the size floor rules out a nearly empty archive.
        assertTrue(archive.length > 100_000 && (archive[0] & 0xff) == 0x1f && (archive[1] & 0xff) == 0x8b);
        // Through request, with no chooser, an unknown source id is still refused by name.
        assertEquals("지원하지 않는 소스 파일입니다.", page.request("exportLicenseSource", "{\"id\":\"other\"}").error);
        assertNull(page.request("openLicenseWebsite", "{\"id\":\"gpl-2.0\"}").error);
    }

    @Test public void removeAndCheckFiles() throws Exception {
        String pdf = pick("resource", file("two-pages.pdf")).getString("file");
        JSONObject checked = page.request("checkFiles", new JSONObject().put("files", new JSONArray().put(pdf).put("../x"))).json();
        assertTrue(checked.getBoolean(pdf));
        // A name that climbs out with ../ is reported as absent rather than raising an error.
        assertFalse(checked.getBoolean("../x"));
        page.request("removeFile", new JSONObject().put("_accountId", "").put("file", pdf));
        assertFalse(page.request("checkFiles", new JSONObject().put("files", new JSONArray().put(pdf))).json().getBoolean(pdf));
    }

    @Test public void printOpensTheSystemDialogAndFinishes() throws Exception {
        // JOBS is a static list, so its size is recorded first and the test checks growth from
        // there.
        int jobs = ShadowPrintManager.JOBS.size();
        // send returns a request id without waiting, because the reply only arrives after the
        // print page has loaded.
        String id = page.send("printManuscript", "{\"name\":\"부활절\",\"mode\":\"pdf\",\"html\":\"<p>그가 살아나셨느니라</p>\"}");
        android.view.ViewGroup root = (android.view.ViewGroup) page.web().getParent();
        // Polls for up to ten seconds until the print WebView sits beside the main one as the
        // root's second child.
        for (long end = System.currentTimeMillis() + 10_000; root.getChildCount() < 2 && System.currentTimeMillis() < end; ) Page.idle();
        android.webkit.WebView print = (android.webkit.WebView) root.getChildAt(1);
        // Under Robolectric the page does not finish loading on its own, so onPageFinished is
        // fired by hand to let printing go on.
        org.robolectric.Shadows.shadowOf(print).getWebViewClient().onPageFinished(print, "https://print.sermode.local/");
        Page.Reply reply = Page.await(id);
        assertNull(reply.error, reply.error);
        JSONObject opened = reply.json();
        assertEquals("pdf", opened.getString("mode"));
        assertEquals(jobs + 1, ShadowPrintManager.JOBS.size());
        // The print WebView is removed after the job is handed over; the loop waits for the root
        // to drop back to one child.
        for (long end = System.currentTimeMillis() + 10_000; root.getChildCount() > 1 && System.currentTimeMillis() < end; ) Page.idle();
        assertEquals(1, root.getChildCount());
        assertTrue(ShadowPrintManager.JOBS.get(jobs).output.length() > 0);
        assertEquals("출력 방식을 확인해 주세요.", page.request("printManuscript", "{\"mode\":\"fax\",\"html\":\"x\"}").error);
    }

    @Test public void harmlessMistakes() throws Exception {
        File wrong = File.createTempFile("notes", ".exe");
        Files.writeString(wrong.toPath(), "x");
        // An unsupported extension fails the whole pick, and the message begins with the list of
        // accepted formats.
        assertTrue(page.choose("pick", "{\"kind\":\"resource\"}", wrong).error.startsWith("PDF·DOCX"));
        File empty = File.createTempFile("empty", ".txt");
        // An empty file becomes a per-file error at index 0 while the other file still imports.
        assertEquals("빈 파일입니다.", page.choose("pick", "{\"kind\":\"manuscripts\"}", empty, file("outline.md"))
                .json().getJSONArray("files").getJSONObject(0).getString("error"));
        File[] eleven = new File[11];
        java.util.Arrays.fill(eleven, file("outline.md"));
        // Eleven files exceed the limit the message names, so the pick as a whole is refused.
        assertTrue(page.choose("pick", "{\"kind\":\"manuscripts\"}", eleven).error.contains("10개"));
        // This pick is left waiting with no files supplied, so a second pick made meanwhile is
        // refused.
        String first = page.send("pick", "{\"kind\":\"resource\"}");
        assertEquals("이미 파일을 선택하고 있습니다.", page.request("pick", "{\"kind\":\"resource\"}").error);
        // Answering the waiting chooser with no files ends the first pick with an empty JSON
        // object.
        Page.answer(page.activity());
        assertEquals(0, Page.await(first).json().length());
    }

    // The rules the file jobs rest on.

    private static byte[] zip(String... entries) throws Exception {
        // Arguments alternate entry name and content; an odd count would index past the array when
        // reading the content.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the archive's directory, so the bytes are taken only
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test public void manuscriptReaderRefusals() throws Exception {
        byte[] compound = Files.readAllBytes(file("sermon.doc").toPath());
        // The .doc fixture is a compound file; under a .docx name it is refused with the password
        // message instead of being parsed.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read(compound, "x.docx")).getMessage().contains("암호"));
        // DOCX bytes named .txt fail on the extension check, so content and extension must agree.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read(Files.readAllBytes(file("sermon.docx").toPath()), "x.txt"))
                .getMessage().contains("확장자"));
        // A zero-filled buffer one byte past 24,000,000 is refused.
        assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read(new byte[24_000_001], "x.txt"));
        // A zip holding an entry named EncryptedPackage is refused even under a .docx name.
        assertThrows(IllegalArgumentException.class, () -> ManuscriptReader.read(zip("EncryptedPackage", "x"), "x.docx"));
        assertEquals("rtf", ManuscriptReader.read(Files.readAllBytes(file("plain.rtf").toPath()), "plain.rtf").format);
        assertTrue(ManuscriptReader.read(Files.readAllBytes(file("plain.rtf").toPath()), "plain.rtf").text.startsWith("하나님의"));
    }

    @Test public void documentReaderPathAndSizeLimits() throws Exception {
        // An entry whose path starts with ../ is refused even though the rest names the expected
        // document part.
        assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(zip("../word/document.xml", "<w/>"), "docx"));
        // The manifest item's href climbs two levels above the OPF folder, outside the archive.
        String opf = "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest><item id=\"a\" href=\"../../x.xhtml\"/></manifest><spine><itemref idref=\"a\"/></spine></package>";
        assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(zip("OEBPS/content.opf", opf), "epub"));
        // The document part holds one character past 16,000,000 and is refused.
        assertThrows(IllegalArgumentException.class, () -> DocumentReader.read(zip("word/document.xml", "<w>" + "a".repeat(16_000_001) + "</w>"), "docx"));
    }

    @Test public void boundedXmlRefusesADoctype() {
        // A DOCTYPE declaring an internal entity makes the parse throw, so &a; is never expanded.
        assertThrows(IllegalArgumentException.class, () -> BoundedXml.parse(
                "<?xml version=\"1.0\"?><!DOCTYPE x [<!ENTITY a \"b\">]><x>&a;</x>".getBytes(StandardCharsets.UTF_8), 100, 10));
        // Three nested elements are refused when the last argument is 2, while the call above
        // passes 10.
        assertThrows(IllegalArgumentException.class, () -> BoundedXml.parse("<a><b><c/></b></a>".getBytes(StandardCharsets.UTF_8), 100, 2));
    }

    @Test public void studyValidationRefusesBrokenDocuments() throws Exception {
        JSONObject good = new JSONObject(Files.readString(file("sermon.sermode-study").toPath()));
        StudyResource.validate(good);
        // Each copy goes through toString, so every mutation below changes its own tree rather
        // than the fixture.
        JSONObject wrongPage = new JSONObject(good.toString());
        // The second page claims number 3, which breaks the sequence 1, 2.
        wrongPage.getJSONArray("pages").getJSONObject(1).put("number", 3);
        JSONObject danglingNote = new JSONObject(good.toString());
        danglingNote.getJSONArray("pages").getJSONObject(0).getJSONArray("noteLinks").getJSONObject(0).put("id", "n9");
        JSONObject badBook = new JSONObject(good.toString());
        badBook.getJSONArray("index").getJSONObject(0).put("book", "XYZ");
        JSONObject pageCount = new JSONObject(good.toString());
        // The source claims 5 pages while the document has two.
        pageCount.getJSONObject("meta").getJSONObject("source").put("pages", 5);
        for (JSONObject bad : new JSONObject[] {wrongPage, danglingNote, badBook, pageCount})
            assertThrows(IllegalArgumentException.class, () -> StudyResource.validate(bad));
    }

    @Test public void materialNamesMustBeHashNamed() throws Exception {
        File root = Files.createTempDirectory("files").toFile();
        // The accepted shape: 64 lowercase letters followed by a short extension.
        MaterialCleanup.path(root, "a".repeat(64) + ".pdf");
        // Each rejected name breaks one rule: uppercase letters, 63 characters, an overlong
        // extension, or a ../ prefix.
        for (String bad : new String[] {"A".repeat(64) + ".pdf", "a".repeat(63) + ".pdf", "a".repeat(64) + ".toolongext", "../" + "a".repeat(64) + ".pdf"})
            assertThrows(IllegalArgumentException.class, () -> MaterialCleanup.path(root, bad));
    }
}
