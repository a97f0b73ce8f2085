/*
 * Turns an uploaded Word (docx) or EPUB archive into a restricted HTML string and a plain-text
 * copy of that HTML. read scans the ZIP once, enforcing entry count, path shape and size limits,
 * and keeps only the XML parts the chosen kind needs. Word body elements then go through word,
 * which maps paragraphs, runs, breaks and tables to tags using the numId:level map built by
 * numbering. EPUB spine documents are found through container.xml and the package file, then
 * filtered by safe against the ALLOWED and DROP sets. Every XML part, including the HTML that
 * plain parses again, goes through xml.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class DocumentReader {
    /**
     * Element names that safe writes back as bare tags. Any other element that is not in DROP is
     * unwrapped, so its children are kept without the tag. safe never copies attributes.
     */
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList("p","h1","h2","h3","h4","h5","h6","blockquote","ul","ol","li","table","thead","tbody","tfoot","tr","th","td","pre","code","hr","br","strong","em","b","i","u","s","sub","sup"));
    /**
     * safe removes these elements together with their whole subtree, and it checks this before
     * visiting any children.
     */
    private static final Set<String> DROP = new HashSet<>(Arrays.asList("script","style","iframe","object","embed","form","input","button","svg","math","img","video","audio","link","meta"));

    /**
     * text is computed from html by plain, so both fields describe the same body.
     */
    static final class Content {
        final String text;
        final String html;
        Content(String text, String html) { this.text = text; this.html = html; }
    }

    /**
     * kind selects the branch: "docx" means Word, and any other value is treated as EPUB. Each
     * limit or structure failure throws IllegalArgumentException.
     */
    static Content read(byte[] bytes, String kind) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int count = 0;
        long total = 0;
        long xml = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // The count includes entries that are later discarded, so an archive padded with
                // unneeded files still hits the limit.
                if (++count > 10_000) throw new IllegalArgumentException("문서 항목이 너무 많습니다.");
                String n = e.getName();
                // Splitting on "/" catches only a whole ".." segment. For example, "a/../b" fails,
                // while "a..b" passes.
                if (n.startsWith("/") || n.contains("\\") || Arrays.asList(n.split("/")).contains("..")) throw new IllegalArgumentException("문서 내부 경로가 잘못되었습니다.");
                // For EPUB, every .xhtml, .html or .htm file is kept, matched case-insensitively,
                // because the spine is not known until the package file is parsed. Images and
                // stylesheets are drained but dropped.
                boolean needed = kind.equals("docx") ? n.equals("word/document.xml") || n.equals("word/numbering.xml") : n.equals("META-INF/container.xml") || n.endsWith(".opf") || n.matches("(?i).*\\.(xhtml|html|htm)$");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Every entry is read through so the total decompressed size is bounded, but only needed ones are kept.
                for (int r; (r = zip.read(buffer)) != -1; ) {
                    // Both counters add up across all entries: total covers every decompressed
                    // byte, while xml covers only the kept bytes.
                    total += r; if (total > 100_000_000L) throw new IllegalArgumentException("문서 압축 해제 한도를 초과했습니다.");
                    if (needed) { xml += r; if (xml > 16_000_000L) throw new IllegalArgumentException("문서 본문이 너무 큽니다."); out.write(buffer, 0, r); }
                }
                // The duplicate check applies only to kept entries. Without it, a repeated name
                // would silently replace the earlier bytes.
                if (needed && entries.put(n, out.toByteArray()) != null) throw new IllegalArgumentException("문서에 중복 항목이 있습니다.");
            }
        }
        StringBuilder html = new StringBuilder();
        if (kind.equals("docx")) {
            byte[] doc = entries.get("word/document.xml"); if (doc == null) throw new IllegalArgumentException("Word 본문이 없습니다.");
            // The "*" namespace makes the element prefix irrelevant. Only the first body is
            // converted.
            NodeList bodies = xml(doc).getElementsByTagNameNS("*", "body");
            if (bodies.getLength() == 0) throw new IllegalArgumentException("Word 본문을 읽지 못했습니다.");
            Map<String,String> numbering = numbering(entries.get("word/numbering.xml"));
            // When numbering.xml is absent the map is empty, so every list paragraph falls back to
            // a bullet list.
            for (Element child : children(bodies.item(0))) html.append(word(child, numbering));
            // Consecutive list paragraphs are joined into a single list.
            String merged = html.toString().replace("</ol><ol>", "").replace("</ul><ul>", ""); html.setLength(0); html.append(merged);
        } else {
            String opf = null;
            // The first rootfile's full-path wins. If container.xml is missing or has no rootfile,
            // the next line takes the first .opf in archive order, which the LinkedHashMap
            // preserves.
            if (entries.containsKey("META-INF/container.xml")) { NodeList roots = xml(entries.get("META-INF/container.xml")).getElementsByTagNameNS("*", "rootfile"); if (roots.getLength() > 0) opf = ((Element) roots.item(0)).getAttribute("full-path"); }
            if (opf == null) for (String n : entries.keySet()) if (n.endsWith(".opf")) { opf = n; break; }
            if (opf == null || !entries.containsKey(opf)) throw new IllegalArgumentException("EPUB 읽기 순서 정보가 없습니다.");
            Document packageDocument = xml(entries.get(opf)); Map<String, String> manifest = new HashMap<>();
            NodeList items = packageDocument.getElementsByTagNameNS("*", "item");
            // The manifest maps each id to its href. When an id repeats, the last href wins.
            for (int index = 0; index < items.getLength(); index++) { Element item = (Element) items.item(index); manifest.put(item.getAttribute("id"), item.getAttribute("href")); }
            NodeList refs = packageDocument.getElementsByTagNameNS("*", "itemref"); if (refs.getLength() == 0) throw new IllegalArgumentException("EPUB 읽기 순서가 비어 있습니다.");
            for (int index = 0; index < refs.getLength(); index++) {
                // Spine items marked linear="no" are skipped, and the rest are appended in spine
                // order.
                Element ref = (Element) refs.item(index); if ("no".equals(ref.getAttribute("linear"))) continue;
                String href = manifest.get(ref.getAttribute("idref")); if (href == null) throw new IllegalArgumentException("EPUB 본문 연결이 잘못되었습니다.");
                // The href is resolved against the package file's own path. For example,
                // "OEBPS/content.opf" with "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml". A
                // root-level package with "../x.xhtml" stays "../x.xhtml" after normalize and is
                // refused below.
                URI target = new URI(opf).resolve(href).normalize();
                // The resolved target must be a relative archive path that was actually kept
                // during the scan.
                if (target.isAbsolute() || target.getAuthority() != null || target.getPath().startsWith("/") || target.getPath().startsWith("../") || !entries.containsKey(target.getPath())) throw new IllegalArgumentException("EPUB 내부 경로를 확인해 주세요.");
                NodeList bodies = xml(entries.get(target.getPath())).getElementsByTagNameNS("*", "body"); if (bodies.getLength() == 0) throw new IllegalArgumentException("EPUB 본문이 없습니다.");
                // Checking after each spine document stops an oversized book early. The check
                // after the branches covers the Word path.
                html.append(safe(bodies.item(0))); if (html.length() > 4_000_000) throw new IllegalArgumentException("문서 본문이 너무 큽니다.");
            }
        }
        if (html.length() > 4_000_000) throw new IllegalArgumentException("문서 본문이 너무 큽니다.");
        // The text limit is checked separately because plain adds two newlines after each
        // top-level node.
        String text = plain(html.toString()); if (text.length() > 2_000_000) throw new IllegalArgumentException("문서 텍스트가 너무 큽니다.");
        return new Content(text, html.toString());
    }

    /**
     * "&" is replaced first so that the entities produced by the later replacements are not
     * escaped twice.
     */
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    /**
     * Namespace-aware nodes report their local name, so "w:p" compares as "p". Other nodes fall
     * back to the full node name.
     */
    private static String tag(Node n) { return n.getLocalName() == null ? n.getNodeName() : n.getLocalName(); }
    /**
     * Only element children are collected, in document order. Text, comments and other node types
     * are skipped.
     */
    private static List<Element> children(Node n) { List<Element> result = new ArrayList<>(); for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) result.add((Element) c); return result; }
    /**
     * Matches at any depth, not only direct children, by local name in any namespace. word relies
     * on this to find properties nested inside pPr or rPr.
     */
    private static List<Element> descendants(Element e, String name) { List<Element> result = new ArrayList<>(); NodeList list = e.getElementsByTagNameNS("*", name); for (int index = 0; index < list.getLength(); index++) result.add((Element) list.item(index)); return result; }
    /**
     * The WordprocessingML namespace attribute is tried first, then the unqualified name. If
     * neither exists, the result is the empty string.
     */
    private static String attr(Element e, String name) { String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"; String value = e.getAttributeNS(w, name); return value.isEmpty() ? e.getAttribute(name) : value; }
    /**
     * Inline DTD subsets and entity declarations are refused. "&nbsp;" becomes a numeric reference
     * because no DTD is left to define it.
     */
    private static Document xml(byte[] bytes) throws Exception { String text = new String(bytes, StandardCharsets.UTF_8); if (text.matches("(?s).*<!DOCTYPE[^>]*\\[.*") || text.contains("<!ENTITY")) throw new IllegalArgumentException("문서의 외부 참조나 엔티티는 지원하지 않습니다."); return BoundedXml.parse(text.replaceAll("(?is)<!DOCTYPE[^>]*>", "").replace("&nbsp;", "&#160;").getBytes(StandardCharsets.UTF_8), 200_000, 128); }
    /**
     * Builds "numId:ilvl" keys that map to the level's numFmt value. For example, abstractNum 3
     * with level 0 formatted "decimal", referenced by num 5, yields "5:0" → "decimal". A num whose
     * abstract is unknown adds nothing.
     */
    private static Map<String,String> numbering(byte[] bytes) throws Exception { Map<String,String> result = new HashMap<>(); if (bytes == null) return result; Document d = xml(bytes); Map<String,Map<String,String>> abstracts = new HashMap<>(); NodeList abstractList = d.getElementsByTagNameNS("*", "abstractNum"); for (int abstractIndex = 0; abstractIndex < abstractList.getLength(); abstractIndex++) { Element abstractNode = (Element) abstractList.item(abstractIndex); Map<String,String> levels = new HashMap<>(); for (Element level : descendants(abstractNode, "lvl")) { List<Element> format = descendants(level, "numFmt"); if (!format.isEmpty()) levels.put(attr(level, "ilvl"), attr(format.get(0), "val")); } abstracts.put(attr(abstractNode, "abstractNumId"), levels); } NodeList numbers = d.getElementsByTagNameNS("*", "num"); for (int numberIndex = 0; numberIndex < numbers.getLength(); numberIndex++) { Element n = (Element) numbers.item(numberIndex); List<Element> ref = descendants(n, "abstractNumId"); if (!ref.isEmpty()) { Map<String,String> levels = abstracts.get(attr(ref.get(0), "val")); if (levels != null) for (Map.Entry<String,String> entry : levels.entrySet()) result.put(attr(n, "numId") + ":" + entry.getKey(), entry.getValue()); } } return result; }
    // Wraps each form-feed separated part in open/close, with page-break rules between the parts.
    private static String pageParts(String value, String open, String close) { String[] parts = value.split("\f", -1); StringBuilder result = new StringBuilder(); for (int index = 0; index < parts.length; index++) { if (index > 0) result.append("<hr class=\"doc-page-break\"/>"); if (!parts[index].isEmpty()) result.append(open).append(parts[index]).append(close); } return result.length() == 0 ? open + close : result.toString(); }
    /**
     * A paragraph gets a page rule when pageBreakBefore is not turned off, becomes h1 to h6 for
     * heading1-6 styles, and gets an alignment class for center or right. Only plain paragraphs
     * with a non-zero numId become lists: a "bullet" or unknown format gives ul, any other gives
     * ol. Runs wrap each page part in b, i, u or s and turn the inserted rule back into a form
     * feed, so the paragraph still splits there. For example, "a\fb" becomes "<p>a</p><hr
     * class=\"doc-page-break\"/><p>b</p>".
     */
    private static String word(Element e, Map<String,String> numbering) { String name = tag(e); StringBuilder value = new StringBuilder(); if (name.equals("p")) { String pageBefore = ""; for (Element x : descendants(e, "pageBreakBefore")) if (!Arrays.asList("0", "false", "off").contains(attr(x, "val"))) pageBefore = "<hr class=\"doc-page-break\"/>"; String tag = "p"; for (Element x : descendants(e, "pStyle")) { String v = attr(x, "val").toLowerCase(Locale.ROOT); if (v.matches("heading[1-6]")) tag = "h" + v.charAt(v.length() - 1); } String cls = ""; for (Element x : descendants(e, "jc")) if (Arrays.asList("center", "right").contains(attr(x, "val"))) cls = " class=\"doc-align-" + attr(x, "val") + "\""; for (Element c : children(e)) if (!tag(c).equals("pPr")) value.append(word(c, numbering)); List<Element> ids = descendants(e, "numId"); if (!tag.equals("p") || ids.isEmpty() || attr(ids.get(0), "val").equals("0")) return pageBefore + pageParts(value.toString(), "<" + tag + cls + ">", "</" + tag + ">"); List<Element> levels = descendants(e, "ilvl"); String kind = numbering.getOrDefault(attr(ids.get(0), "val") + ":" + (!levels.isEmpty() ? attr(levels.get(0), "val") : "0"), "bullet").equals("bullet") ? "ul" : "ol"; return pageBefore + pageParts(value.toString(), "<" + kind + "><li>", "</li></" + kind + ">"); } if (name.equals("r")) { for (Element c : children(e)) if (!tag(c).equals("rPr")) value.append(word(c, numbering)); String text = value.toString(); for (String style : new String[]{"b","i","u","strike"}) { List<Element> flags = descendants(e, style); if (!flags.isEmpty() && !Arrays.asList("0", "false", "off", "none").contains(attr(flags.get(0), "val"))) { String tag = style.equals("strike") ? "s" : style; text = pageParts(text, "<" + tag + ">", "</" + tag + ">").replace("<hr class=\"doc-page-break\"/>", "\f"); } } return text; } if (name.equals("t")) return esc(e.getTextContent()); if (name.equals("lastRenderedPageBreak") || (name.equals("br") && "page".equals(attr(e, "type")))) return "\f"; if (name.equals("br") || name.equals("cr")) return "<br/>"; if (name.equals("tab")) return "&#160;&#160;&#160;&#160;"; if (name.equals("drawing") || name.equals("pict") || name.equals("instrText") || name.equals("del")) return ""; for (Element c : children(e)) value.append(word(c, numbering)); String t = name.equals("tbl") ? "table" : name.equals("tr") ? "tr" : name.equals("tc") ? "td" : ""; return t.isEmpty() ? value.toString() : "<" + t + ">" + value + "</" + t + ">"; }
    /**
     * Names are lowercased before the set lookups, so "P" and "p" are treated alike. Only text and
     * element nodes produce output. For br and hr, the collected children are discarded and a
     * self-closing tag is written.
     */
    private static String safe(Node n) { if (n.getNodeType() == Node.TEXT_NODE) return esc(n.getTextContent()); if (n.getNodeType() != Node.ELEMENT_NODE) return ""; String name = tag(n).toLowerCase(Locale.ROOT); if (DROP.contains(name)) return ""; StringBuilder value = new StringBuilder(); for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) value.append(safe(c)); if (!ALLOWED.contains(name)) return value.toString(); return name.equals("br") || name.equals("hr") ? "<" + name + "/>" : "<" + name + ">" + value + "</" + name + ">"; }
    /**
     * The HTML is parsed again, and the text of each top-level element or non-blank text node
     * (prose left bare by unwrapped div or span elements) is followed by a blank line.
     */
    private static String plain(String html) throws Exception { Document d = xml(("<body>" + html + "</body>").getBytes(StandardCharsets.UTF_8)); StringBuilder r = new StringBuilder(); for (Node e = d.getDocumentElement().getFirstChild(); e != null; e = e.getNextSibling()) if (e instanceof Element || !e.getTextContent().isBlank()) r.append(e.getTextContent()).append("\n\n"); return r.toString(); }
}
