package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extracts bounded text and an HTML approximation from supported
 * document formats and legacy RTF.
 */
final class ManuscriptReader {
    static final int MAX_FILE_BYTES = 24_000_000;
    static final int MAX_EXPANDED = 48_000_000;
    static final int MAX_XML = 8_000_000;
    static final int MAX_FILES = 10;
    static final int MAX_BATCH_BYTES = 60_000_000;
    static final int MAX_TEXT = 400_000;
    static final int MAX_HTML = 3_200_000;
    static final String ENCRYPTED =
            "암호화되거나 보안 설정된 문서는 지원하지 않습니다. 원본 프로그램에서 암호를 해제한 사본을 저장해 주세요.";

    static final class Content {
        final String format;
        final String text;
        final String html;
        final List<String> warnings;
        final ExportHeader rtfHeader;

        Content(String format, String text, String html, List<String> warnings) {
            this(format, text, html, warnings, null);
        }

        Content(String format, String text, String html, List<String> warnings,
                ExportHeader rtfHeader) {
            this.format = format;
            this.text = text;
            this.html = html;
            this.warnings = warnings;
            this.rtfHeader = rtfHeader;
        }
    }

    /** Header detected by the RTF reader. */
    static final class ExportHeader {
        final String title;
        final String speaker;
        final String subjects;
        final String description;
        final int textStart;
        final int htmlStart;

        ExportHeader(String title, String speaker, String subjects, String description,
                     int textStart, int htmlStart) {
            this.title = title;
            this.speaker = speaker;
            this.subjects = subjects;
            this.description = description;
            this.textStart = textStart;
            this.htmlStart = htmlStart;
        }
    }

    static Content read(byte[] data, String fileName) throws Exception {
        if (data.length > MAX_FILE_BYTES)
            throw invalid("파일은 한 개당 24MB까지 가져올 수 있습니다.");
        if (data.length == 0) throw invalid("빈 파일입니다.");
        String extension = extension(fileName);
        List<String> warnings = new ArrayList<>();
        if (!List.of("docx", "doc", "hwpx", "hwp", "rtf", "txt", "md", "markdown")
                .contains(extension)) {
            throw invalid("DOCX·DOC·HWPX·HWP·RTF·TXT·Markdown 파일을 선택해 주세요.");
        }
        ExportHeader rtfHeader = null;
        String text;
        String html;
        if (extension.equals("docx")) {
            if (Compound.hasSignature(data)) throw invalid(ENCRYPTED);
            for (byte[] entry : validateZip(data, false).values()) xmlStructure(entry);
            DocumentReader.Content docx = DocumentReader.read(data, "docx");
            text = docx.text;
            html = docx.html;
            warnings.add("Word의 본문과 기본 서식을 가져옵니다. 그림·각주·메모·글상자 배치와 복잡한 서식은 원본과 다를 수 있습니다.");
        } else if (extension.equals("hwpx")) {
            if (Compound.hasSignature(data)) throw invalid(ENCRYPTED);
            Content hwpx = hwpx(validateZip(data, true));
            text = hwpx.text;
            html = hwpx.html;
            warnings.addAll(hwpx.warnings);
        } else if (extension.equals("hwp")) {
            if (!Compound.hasSignature(data))
                throw invalid("HWP 5.x 이전 버전 또는 올바르지 않은 한글 파일입니다. 원본 프로그램에서 HWPX로 저장해 주세요.");
            text = hwp(new Compound(data));
            html = "";
            warnings.add("한글 본문을 문단 순서로 가져옵니다. 표·글상자 안의 문장은 포함되지만 배치·글자 서식·그림·수식은 유지되지 않습니다.");
        } else if (extension.equals("doc")) {
            if (rtfSignature(data)) {
                Content rtf = Rtf.read(data);
                text = rtf.text;
                html = rtf.html;
                warnings.addAll(rtf.warnings);
            } else {
                text = doc(new Compound(data), warnings);
                html = "";
                warnings.add("Word 본문과 표 안의 문장을 가져옵니다. 글자 서식·그림·각주·머리말·메모·글상자는 유지되지 않습니다.");
            }
        } else if (extension.equals("rtf")) {
            Content rtf = Rtf.read(data);
            text = rtf.text;
            html = rtf.html;
            rtfHeader = rtf.rtfHeader;
            warnings.addAll(rtf.warnings);
        } else {
            if (Compound.hasSignature(data) || data.length > 3 && data[0] == 0x50 && data[1] == 0x4b
                    || rtfSignature(data))
                throw invalid("파일 내용과 확장자가 다릅니다. 원래 문서 확장자로 가져와 주세요.");
            text = decodeText(data, warnings);
            html = "";
        }
        if (rtfHeader != null) {
            int shift = normalize(text.substring(0, rtfHeader.textStart) + "X").length() - 1;
            rtfHeader = new ExportHeader(rtfHeader.title, rtfHeader.speaker,
                    rtfHeader.subjects, rtfHeader.description, shift,
                    rtfHeader.htmlStart);
        }
        text = normalize(text);
        if (text.length() > MAX_TEXT) throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다. 원본을 나누어 저장해 주세요.");
        if (html.length() > MAX_HTML) throw invalid("문서 서식이 너무 복잡합니다. TXT나 Markdown으로 저장해서 가져와 주세요.");
        if (text.trim().isEmpty()) throw invalid("가져올 텍스트 본문이 없습니다. 그림으로만 된 문서는 지원하지 않습니다.");
        return new Content(extension, text, html, warnings, rtfHeader);
    }

    static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private static String normalize(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n').replace("\0", "")
                .replaceFirst("^\ufeff", "").trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(byte[] data, int offset, int length, String charset)
            throws CharacterCodingException {
        return Charset.forName(charset).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, offset, length)).toString();
    }

    private static String decodeText(byte[] data, List<String> warnings) throws Exception {
        String text;
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
            text = decode(data, 2, data.length - 2, "UTF-16LE");
        else if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
            text = decode(data, 2, data.length - 2, "UTF-16BE");
        else {
            try {
                text = decode(data, 0, data.length, "UTF-8");
            } catch (CharacterCodingException ignored) {
                try {
                    text = decode(data, 0, data.length, "MS949");
                    warnings.add("이전 한글 문자 인코딩(CP949)으로 읽었습니다. 가져오기 전에 글자가 올바른지 확인해 주세요.");
                } catch (CharacterCodingException ignoredAgain) {
                    throw invalid("텍스트의 문자 인코딩을 읽지 못했습니다. UTF-8 형식으로 저장해 주세요.");
                }
            }
        }
        long suspicious = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0 || c < 32 && c != '\t' && c != '\n' && c != '\r' && c != '\f') suspicious++;
        }
        if (suspicious > 0)
            throw invalid("텍스트 파일이 아니거나 인코딩이 잘못되었습니다. UTF-8 TXT로 저장해 주세요.");
        return text;
    }

    private static Map<String, byte[]> validateZip(byte[] data, boolean hwpx) throws Exception {
        if (!(data.length >= 4 && data[0] == 0x50 && data[1] == 0x4b))
            throw invalid("올바른 문서 압축 형식이 아닙니다.");
        Map<String, byte[]> retained = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        int entries = 0;
        long expanded = 0;
        long xml = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (++entries > 4096 || name.length() > 300) throw invalid("문서 내부 항목이 너무 많습니다.");
                if (name.startsWith("/") || name.contains("\\") || name.contains(":")
                        || Arrays.asList(name.split("/")).contains("..") || !seen.add(name))
                    throw invalid("문서 내부 경로가 잘못되었거나 중복되었습니다.");
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.contains("encryption") || lower.contains("encryptedpackage"))
                    throw invalid(ENCRYPTED);
                boolean keep = hwpx
                        ? name.equals("Contents/content.hpf") || name.equals("Contents/header.xml")
                                || name.matches("Contents/section[0-9]+\\.xml")
                        : name.equals("word/document.xml") || name.equals("word/numbering.xml");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    expanded += read;
                    if (expanded > MAX_EXPANDED) throw invalid("문서 압축 해제 한도를 초과했습니다.");
                    if (keep) {
                        xml += read;
                        if (output.size() + read > MAX_XML || xml > MAX_XML * 2)
                            throw invalid("문서 XML 본문이 너무 큽니다.");
                        output.write(buffer, 0, read);
                    }
                }
                if (keep) retained.put(name, output.toByteArray());
            }
        } catch (ZipException invalid) {
            throw invalid("손상되었거나 암호화된 문서입니다. 원본 프로그램에서 다시 저장해 주세요.");
        }
        if (entries == 0) throw invalid("문서 압축 내용이 비어 있습니다.");
        return retained;
    }

    private static Document xml(byte[] data) throws Exception {
        if (data == null || data.length > MAX_XML) throw invalid("문서 XML이 없거나 너무 큽니다.");
        return BoundedXml.parse(data, 100_000, 96);
    }

    private static void xmlStructure(byte[] data) throws Exception {
        BoundedXml.guard(data, 100_000, 96);
    }

    private static String local(Node node) {
        return node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
    }

    private static boolean hasChild(Element element, String name) {
        return element.getElementsByTagNameNS("*", name).getLength() > 0;
    }

    private static Content hwpx(Map<String, byte[]> files) throws Exception {
        if (!files.containsKey("Contents/content.hpf"))
            throw invalid("한글 HWPX 문서 정보가 없습니다.");
        Document hpf = xml(files.get("Contents/content.hpf"));
        NodeList manifestItems = hpf.getElementsByTagNameNS("*", "item");
        Map<String, String> hrefs = new HashMap<>();
        for (int i = 0; i < manifestItems.getLength(); i++) {
            Element item = (Element) manifestItems.item(i);
            hrefs.put(item.getAttribute("id"), item.getAttribute("href"));
        }
        List<String> sections = new ArrayList<>();
        NodeList spineItems = hpf.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < spineItems.getLength(); i++) {
            String href = hrefs.get(((Element) spineItems.item(i)).getAttribute("idref"));
            if (href == null) throw invalid("한글 HWPX 읽기 순서가 손상되었습니다.");
            if (href.startsWith("/") || href.contains("\\") || href.contains(":")
                    || Arrays.asList(href.split("/")).contains(".."))
                throw invalid("한글 HWPX 내부 경로가 잘못되었습니다.");
            if (href.matches("section[0-9]+\\.xml")) href = "Contents/" + href;
            if (href.matches("Contents/section[0-9]+\\.xml")) {
                if (!files.containsKey(href) || sections.contains(href))
                    throw invalid("한글 HWPX 본문 연결이 손상되었습니다.");
                sections.add(href);
            } else if (!href.equals("Contents/header.xml") && !href.equals("header.xml")) {
                throw invalid("지원하지 않는 한글 HWPX 본문 연결입니다.");
            }
        }
        if (sections.isEmpty()) throw invalid("한글 HWPX 본문 읽기 순서가 없습니다.");
        Map<String, String> charStyle = new HashMap<>();
        if (files.containsKey("Contents/header.xml")) {
            NodeList shapes = xml(files.get("Contents/header.xml")).getElementsByTagNameNS("*", "charPr");
            for (int i = 0; i < shapes.getLength(); i++) {
                Element shape = (Element) shapes.item(i);
                charStyle.put(shape.getAttribute("id"),
                        (hasChild(shape, "bold") ? "b" : "") + (hasChild(shape, "italic") ? "i" : ""));
            }
        }
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();
        for (String section : sections) {
            hwpxNode(xml(files.get(section)).getDocumentElement(), charStyle, text, html, false);
            if (text.length() > MAX_TEXT || html.length() > MAX_HTML) throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
        }
        return new Content("hwpx", text.toString(), html.toString(), Arrays.asList(
                "한글 본문과 굵게·기울임을 가져옵니다. 표·글상자의 배치, 그림·수식·각주와 복잡한 서식은 원본과 다를 수 있습니다."));
    }

    private static void hwpxNode(Node node, Map<String, String> charStyle, StringBuilder text,
                                 StringBuilder html, boolean sourceHasBreaks) {
        String name = local(node);
        if (List.of("header", "footer", "footNote", "endNote", "memo", "script", "equation",
                "pic", "ole", "linesegarray").contains(name)) return;
        if (name.equals("t")) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE
                        || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    String value = child.getNodeValue();
                    text.append(value);
                    html.append(escape(value));
                } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                    hwpxNode(child, charStyle, text, html, true);
                }
            }
            if (text.length() > MAX_TEXT || html.length() > MAX_HTML)
                throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
            return;
        }
        if (name.equals("lineBreak")) {
            text.append('\n');
            html.append("<br/>");
            return;
        }
        if (name.equals("tab")) {
            text.append('\t');
            html.append("&#160;&#160;&#160;&#160;");
            return;
        }
        if (name.equals("nbSpace") || name.equals("fwSpace")) {
            text.append(name.equals("nbSpace") ? '\u00a0' : '\u3000');
            html.append(name.equals("nbSpace") ? "&#160;" : "&#12288;");
            return;
        }
        if (name.equals("p") && sourceHasBreaks) {
            text.append('\n');
            html.append("<br/>");
        } else if (name.equals("p")) {
            html.append("<p>");
        }
        String style = name.equals("run") && node instanceof Element element
                ? charStyle.getOrDefault(element.getAttribute("charPrIDRef"), "") : "";
        if (style.contains("b")) html.append("<strong>");
        if (style.contains("i")) html.append("<em>");
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hwpxNode(child, charStyle, text, html,
                        sourceHasBreaks || name.equals("p"));
            }
        }
        if (style.contains("i")) html.append("</em>");
        if (style.contains("b")) html.append("</strong>");
        if (name.equals("p")) {
            text.append("\n\n");
            html.append(sourceHasBreaks ? "<br/>" : "</p>");
        }
        if (text.length() > MAX_TEXT || html.length() > MAX_HTML)
            throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
    }

    private static String hwp(Compound compound) throws Exception {
        byte[] header = compound.read("FileHeader");
        if (header.length < 40
                || !new String(header, 0, 17, StandardCharsets.US_ASCII).equals("HWP Document File"))
            throw invalid("올바른 한글 HWP 파일이 아닙니다.");
        if ((header[35] & 0xff) != 5)
            throw invalid("HWP 5.x 파일만 지원합니다. 원본 프로그램에서 HWPX로 저장해 주세요.");
        int flags = readInt32(header, 36);
        // 보호·암호화 관련 속성 비트가 하나라도 있으면 거절합니다.
        if ((flags & 0x2516) != 0) throw invalid(ENCRYPTED);
        List<String> sections = new ArrayList<>();
        for (String path : compound.paths()) if (path.matches("BodyText/Section[0-9]+"))
            sections.add(path);
        sections.sort(Comparator.comparingInt(path -> Integer.parseInt(
                path.substring("BodyText/Section".length()))));
        if (sections.isEmpty()) throw invalid("한글 본문이 없습니다. 미리보기 텍스트만으로 가져오지 않습니다.");
        StringBuilder text = new StringBuilder();
        int total = 0;
        int paragraphs = 0;
        for (String sectionPath : sections) {
            byte[] section = compound.read(sectionPath);
            if ((flags & 1) != 0) {
                Inflater inflater = new Inflater(true);
                try (InflaterInputStream input = new InflaterInputStream(
                        new ByteArrayInputStream(section), inflater);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > 16_000_000) throw invalid("한글 본문 압축 해제 한도를 초과했습니다.");
                        output.write(buffer, 0, read);
                    }
                    if (!inflater.finished()) throw invalid("한글 압축 본문이 손상되었습니다.");
                    section = output.toByteArray();
                } finally {
                    inflater.end();
                }
            } else {
                total += section.length;
                if (total > 16_000_000) throw invalid("한글 본문이 너무 큽니다.");
            }
            for (int offset = 0; offset < section.length; ) {
                int tagData = readInt32(section, offset);
                offset += 4;
                int tag = tagData & 0x3ff;
                int size = (tagData >>> 20) & 0xfff;
                if (size == 0xfff) {
                    size = readSize32(section, offset);
                    offset += 4;
                }
                checkRange(section, offset, size);
                if (++paragraphs > 100_000) throw invalid("한글 문단 구조가 너무 복잡합니다.");
                if (tag == 0x43) {
                    if ((size & 1) != 0) throw invalid("한글 문단 텍스트가 손상되었습니다.");
                    int end = offset + size;
                    for (int p = offset; p < end; p += 2) {
                        int c = readUInt16(section, p);
                        if (c == 9) {
                            text.append('\t');
                            if (p + 16 > end) throw invalid("한글 제어 문자가 손상되었습니다.");
                            p += 14;
                        } else if (c == 10) text.append('\n');
                        else if (c == 13) {
                            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
                                text.append('\n');
                        } else if (c >= 1 && c <= 23 && c != 10 && c != 13) {
                            if (p + 16 > end) throw invalid("한글 제어 문자가 손상되었습니다.");
                            p += 14;
                        } else if (c == 24) text.append('-');
                        else if (c == 30 || c == 31) text.append(' ');
                        else if (c >= 32) text.append((char) c);
                    }
                    text.append('\n');
                    if (text.length() > MAX_TEXT) throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
                }
                offset += size;
            }
        }
        return text.toString();
    }

    // Code points for bytes 0x80-0x9f in compressed (8-bit) DOC pieces.
    private static final int[] WIN1252_TOP = {
            128, 129, 8218, 402, 8222, 8230, 8224, 8225, 710, 8240, 352, 8249, 338, 141,
            142, 143, 144, 8216, 8217, 8220, 8221, 8226, 8211, 8212, 732, 8482, 353,
            8250, 339, 157, 158, 376
    };

    private static String docCompressed(byte[] word, int offset, int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = offset; i < offset + length; i++) {
            int c = word[i] & 0xff;
            text.append((char) (c < 128 || c > 159 ? c : WIN1252_TOP[c - 128]));
        }
        return text.toString();
    }

    private static String doc(Compound compound, List<String> warnings) throws Exception {
        // Reject documents carrying encryption metadata streams.
        if (compound.has("EncryptedPackage") || compound.has("EncryptionInfo"))
            throw invalid(ENCRYPTED);
        byte[] word = compound.read("WordDocument");
        if (readUInt16(word, 0) != 0xa5ec || readUInt16(word, 2) < 193)
            throw invalid("Word 97 이후 DOC 파일을 지원합니다. 원본 프로그램에서 DOCX로 저장해 주세요.");
        int flags = readUInt16(word, 10);
        if ((flags & 0x100) != 0) throw invalid(ENCRYPTED); // fEncrypted
        byte[] table = compound.read((flags & 0x200) != 0 ? "1Table" : "0Table");
        int clwRun = readUInt16(word, 32);
        int cursor = 32 + 2 + clwRun * 2;
        int count = readUInt16(word, cursor);
        cursor += 2;
        if (count < 11 || count > 256) throw invalid("Word 문서 정보가 손상되었습니다.");
        int fibSize = count * 4;
        checkRange(word, cursor, fibSize);
        int ccpText = readSize32(word, cursor + 0x0c);
        int ccpTextBoxes = readSize32(word, cursor + 0x24);
        if (ccpText > MAX_TEXT + 10_000)
            throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
        if (ccpTextBoxes > 0) warnings.add("이 DOC에는 글상자가 있습니다. 글상자 안의 원고는 별도로 복사하거나 DOCX로 저장해서 확인해 주세요.");
        cursor += fibSize;
        int fcLcbCount = readUInt16(word, cursor);
        cursor += 2;
        if (fcLcbCount < 34 || fcLcbCount > 1024)
            throw invalid("Word 본문 위치 정보가 없습니다.");
        checkRange(word, cursor, fcLcbCount * 8);
        // Offset and length of the piece table in the table stream.
        cursor += 264;
        int plcOffset = readSize32(word, cursor);
        cursor += 4;
        checkRange(table, plcOffset, readSize32(word, cursor));
        int plcEnd = plcOffset + readSize32(word, cursor);
        int current = plcOffset;
        while (current < plcEnd && (table[current] & 0xff) == 1) {
            current += readUInt16(table, current + 1) + 3;
            if (current > plcEnd) throw invalid("Word 본문 위치 정보가 손상되었습니다.");
        }
        if (current >= plcEnd || (table[current] & 0xff) != 2)
            throw invalid("Word 본문 조각 정보가 없습니다.");
        int plcfSize = readSize32(table, current + 1);
        current += 5;
        if (plcfSize < 4 || (plcfSize - 4) % 12 != 0 || plcfSize > plcEnd - current)
            throw invalid("Word 본문 조각이 손상되었습니다.");
        int pieces = (plcfSize - 4) / 12;
        if (pieces > 50_000) throw invalid("Word 본문 조각이 너무 많습니다.");
        int descriptors = current + (pieces + 1) * 4;
        StringBuilder text = new StringBuilder();
        int previousEnd = 0;
        for (int piece = 0; piece < pieces; piece++) {
            int start = readSize32(table, current + piece * 4);
            int end = readSize32(table, current + (piece + 1) * 4);
            if (end < start || piece == 0 && start != 0)
                throw invalid("Word 본문 순서가 손상되었습니다.");
            if (start >= ccpText) break;
            int length = Math.min(end, ccpText) - start;
            if (start != previousEnd) throw invalid("Word 본문 일부가 누락되었습니다.");
            previousEnd = start + length;
            long stored = readUInt32(table, descriptors + piece * 8 + 2);
            boolean compressed = (stored & 0x40000000L) != 0;
            long fc = stored & 0x3fffffffL;
            if (compressed) fc /= 2;
            int byteOffset = (int) fc;
            int byteLength = compressed ? length : length * 2;
            checkRange(word, byteOffset, byteLength);
            text.append(compressed
                    ? docCompressed(word, byteOffset, byteLength)
                    : decode(word, byteOffset, byteLength, "UTF-16LE"));
        }
        if (previousEnd != ccpText)
            throw invalid("Word 본문 일부가 누락되었습니다. DOCX로 다시 저장해 주세요.");
        // Drop Word field instruction text while keeping the displayed field result.
        StringBuilder visible = new StringBuilder();
        Deque<Boolean> fields = new ArrayDeque<>();
        int hidden = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\u0013' -> {
                    if (fields.size() > 96) throw invalid("Word 필드 구조가 너무 복잡합니다.");
                    fields.push(true);
                    hidden++;
                }
                case '\u0014' -> {
                    if (!fields.isEmpty() && fields.pop()) {
                        hidden--;
                        fields.push(false);
                    }
                }
                case '\u0015' -> {
                    if (!fields.isEmpty() && fields.pop()) hidden--;
                }
                default -> {
                    if (hidden > 0) continue;
                    if (c == '\r' || c == '\u000b' || c == '\f') visible.append('\n');
                    else if (c == 7 || c == '\t') visible.append('\t');
                    else if (c >= 32 && c != '\ufffc') visible.append(c);
                }
            }
        }
        return visible.toString();
    }

    private static void checkRange(byte[] data, int offset, int size) {
        if (offset < 0 || size < 0 || offset > data.length || size > data.length - offset)
            throw invalid("문서 내용이 손상되었거나 잘렸습니다.");
    }

    private static int readUInt16(byte[] data, int offset) {
        checkRange(data, offset, 2);
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int readInt32(byte[] data, int offset) {
        checkRange(data, offset, 4);
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    private static long readUInt32(byte[] data, int offset) {
        return readInt32(data, offset) & 0xffffffffL;
    }

    private static int readSize32(byte[] data, int offset) {
        long value = readUInt32(data, offset);
        if (value > Integer.MAX_VALUE) throw invalid("문서의 크기 정보가 잘못되었습니다.");
        return (int) value;
    }

    private static boolean rtfSignature(byte[] data) {
        return data.length >= 5 && data[0] == '{' && data[1] == '\\' && data[2] == 'r'
                && data[3] == 't' && data[4] == 'f';
    }

    final static class Compound {
        private final byte[] data;
        private final int sector;
        private final int sectors;
        private int[] fat;
        private int[] miniFat;
        private byte[] directory;
        private byte[] mini = new byte[0];
        private final Map<String, Integer> streams = new LinkedHashMap<>();
        private final Set<Integer> walked = new HashSet<>();

        Compound(byte[] data) throws Exception {
            if (!hasSignature(data))
                throw invalid("올바른 DOC·HWP 문서 형식이 아닙니다. 원본 프로그램에서 다시 저장해 주세요.");
            this.data = data;
            int majorVersion = readUInt16(data, 26);
            int sectorShift = readUInt16(data, 30);
            if (readUInt16(data, 28) != 0xfffe || readUInt16(data, 32) != 6
                    || majorVersion == 3 && sectorShift != 9
                    || majorVersion == 4 && sectorShift != 12
                    || majorVersion != 3 && majorVersion != 4
                    || readUInt32(data, 56) != 4096)
                throw invalid("지원하지 않는 복합 문서 형식입니다.");
            sector = 1 << sectorShift;
            if (data.length % sector != 0 || data.length < sector * 3)
                throw invalid("복합 문서의 크기가 잘못되었습니다.");
            sectors = data.length / sector - 1;
            int fatSectors = readSize32(data, 44);
            int difatSectors = readSize32(data, 72);
            if (fatSectors < 1 || fatSectors > sectors || difatSectors > sectors)
                throw invalid("복합 문서 할당 정보가 잘못되었습니다.");
            List<Integer> fatIndexes = new ArrayList<>();
            Set<Integer> difatIndexes = new HashSet<>();
            for (int i = 0; i < 109; i++) {
                int sid = readInt32(data, 76 + i * 4);
                if (sid >= 0) fatIndexes.add(sid);
                else if (sid != -1) throw invalid("복합 문서 FAT 정보가 잘못되었습니다.");
            }
            int difat = readInt32(data, 68);
            for (int i = 0; i < difatSectors; i++) {
                validSector(difat);
                if (!difatIndexes.add(difat)) throw invalid("문서에 순환하는 할당 정보가 있습니다.");
                int offset = (difat + 1) * sector;
                for (int j = 0; j < sector / 4 - 1; j++) {
                    int sid = readInt32(data, offset + j * 4);
                    if (sid >= 0) fatIndexes.add(sid);
                    else if (sid != -1) throw invalid("복합 문서 DIFAT 정보가 잘못되었습니다.");
                }
                difat = readInt32(data, offset + sector - 4);
            }
            if (fatIndexes.size() != fatSectors
                    || difatSectors > 0 && difat != 0xfffffffe)
                throw invalid("복합 문서 FAT 수가 맞지 않습니다.");
            fat = new int[fatSectors * (sector / 4)];
            Set<Integer> used = new HashSet<>();
            int at = 0;
            for (int item : fatIndexes) {
                validSector(item);
                if (!used.add(item)) throw invalid("문서 할당 정보가 중복되었습니다.");
                int offset = (item + 1) * sector;
                for (int j = 0; j < sector / 4; j++, at++) fat[at] = readInt32(data, offset + j * 4);
            }
            directory = chain(readInt32(data, 48), -1, false, 1_048_576);
            if (directory.length < 128 || directory[66] != 5)
                throw invalid("문서 디렉터리가 잘못되었습니다.");
            int miniFatSectors = readSize32(data, 64);
            if (miniFatSectors > sectors) throw invalid("문서 소형 할당 정보가 잘못되었습니다.");
            byte[] miniFatBytes = miniFatSectors == 0 ? new byte[0]
                    : chain(readInt32(data, 60), miniFatSectors * sector, false, MAX_FILE_BYTES);
            miniFat = new int[miniFatBytes.length / 4];
            for (int i = 0; i < miniFat.length; i++) miniFat[i] = readInt32(miniFatBytes, i * 4);
            int miniSize = streamSize(0);
            if (miniSize > 0)
                mini = chain(readInt32(directory, 116), miniSize, false, MAX_FILE_BYTES);
            walk(readInt32(directory, 76), "", 0);
        }

        static boolean hasSignature(byte[] data) {
            return data.length >= 8 && (data[0] & 0xff) == 0xd0 && (data[1] & 0xff) == 0xcf
                    && (data[2] & 0xff) == 0x11 && (data[3] & 0xff) == 0xe0
                    && (data[4] & 0xff) == 0xa1 && (data[5] & 0xff) == 0xb1
                    && (data[6] & 0xff) == 0x1a && (data[7] & 0xff) == 0xe1;
        }

        private void validSector(int id) {
            if (id < 0 || id >= sectors) throw invalid("문서 할당 영역이 파일 범위를 벗어났습니다.");
        }

        private byte[] chain(int first, int size, boolean mini, int limit) throws Exception {
            if (size < -1 || size > limit) throw invalid("문서 내부 스트림이 너무 큽니다.");
            if (size == 0) return new byte[0];
            int unit = mini ? 64 : sector;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            BitSet visited = new BitSet();
            int current = first;
            int remaining = size;
            int[] map = mini ? miniFat : fat;
            byte[] from = mini ? this.mini : data;
            while (current != 0xfffffffe) {
                if (current < 0 || current >= map.length || visited.get(current))
                    throw invalid("문서에 손상되거나 순환하는 스트림이 있습니다.");
                visited.set(current);
                int offset = mini ? current * 64 : (current + 1) * sector;
                checkRange(from, offset, unit);
                int write = size < 0 ? unit : Math.min(unit, remaining);
                if (output.size() + write > limit) throw invalid("문서 내부 스트림이 너무 큽니다.");
                output.write(from, offset, write);
                if (size >= 0) {
                    remaining -= write;
                    if (remaining == 0) {
                        if (map[current] != 0xfffffffe)
                            throw invalid("문서 스트림 길이가 맞지 않습니다.");
                        break;
                    }
                }
                current = map[current];
            }
            if (size >= 0 && remaining != 0) throw invalid("문서 스트림이 중간에 잘렸습니다.");
            return output.toByteArray();
        }

        private int streamSize(int offset) {
            long size = readUInt32(directory, offset + 120);
            if (readUInt16(data, 26) == 4 && readUInt32(directory, offset + 124) != 0
                    || size > MAX_FILE_BYTES) throw invalid("문서 내부 스트림이 너무 큽니다.");
            return (int) size;
        }

        private void walk(int sid, String parent, int depth) throws Exception {
            if (sid == -1) return;
            if (depth > 96 || sid < 0 || sid >= directory.length / 128 || !walked.add(sid))
                throw invalid("문서 디렉터리 구조가 손상되었습니다.");
            int offset = sid * 128;
            int type = directory[offset + 66] & 0xff;
            if (type != 1 && type != 2) throw invalid("문서 디렉터리 항목이 잘못되었습니다.");
            int nameSize = readUInt16(directory, offset + 64);
            if (nameSize < 2 || nameSize > 64 || (nameSize & 1) != 0)
                throw invalid("문서 내부 이름이 잘못되었습니다.");
            String name = decode(directory, offset, nameSize - 2, "UTF-16LE");
            if (name.contains("/") || name.contains("\\") || name.equals(".."))
                throw invalid("문서 내부 이름이 잘못되었습니다.");
            walk(readInt32(directory, offset + 68), parent, depth + 1);
            String path = parent + name;
            if (streams.containsKey(path)) throw invalid("문서 내부 이름이 중복되었습니다.");
            streams.put(path, sid);
            if (type == 1) walk(readInt32(directory, offset + 76), path + "/", depth + 1);
            walk(readInt32(directory, offset + 72), parent, depth + 1);
        }

        boolean has(String path) {
            return streams.containsKey(path);
        }

        Set<String> paths() {
            return streams.keySet();
        }

        byte[] read(String path) throws Exception {
            Integer sid = streams.get(path);
            if (sid == null) throw invalid("문서 본문 항목을 찾지 못했습니다.");
            int offset = sid * 128;
            if (directory[offset + 66] != 2) throw invalid("본문 항목이 스트림이 아닙니다.");
            int size = streamSize(offset);
            return chain(readInt32(directory, offset + 116), size, size < 4096, MAX_FILE_BYTES);
        }
    }

    final static class Rtf {
        private static final Set<String> SKIP = new HashSet<>(Arrays.asList(
                "fonttbl", "colortbl", "stylesheet", "info", "pict", "object", "objdata",
                "filetbl", "revtbl", "rsidtbl", "listtable", "listoverridetable",
                "generator", "xmlnstbl", "datastore", "themedata", "colorschememapping",
                "header", "headerl", "headerr", "footer", "footerl", "footerr",
                "footnote", "annotation", "fldinst", "nonshppict", "shppict"));
        private final StringBuilder text = new StringBuilder();
        private final StringBuilder html = new StringBuilder("<p>");
        private final StringBuilder run = new StringBuilder();
        private State state = new State();
        private int fallback;
        private int defaultCodepage = 1252;
        private final List<String> warnings = new ArrayList<>();
        private final Map<Integer, Integer> fontCodepages = new HashMap<>();
        private int paragraphStart;
        private boolean headerPossible = true;
        private final List<String> headerLines = new ArrayList<>();
        private String headerSubjects = "";
        private String headerDescription = "";
        private ExportHeader header;

        static Content read(byte[] data) throws Exception {
            return new Rtf().parse(data);
        }

        private void flush() {
            if (run.length() == 0) return;
            String value = run.toString();
            text.append(value);
            String out = escape(value);
            if (state.strike) out = "<s>" + out + "</s>";
            if (state.underline) out = "<u>" + out + "</u>";
            if (state.italic) out = "<em>" + out + "</em>";
            if (state.bold) out = "<strong>" + out + "</strong>";
            html.append(out);
            run.setLength(0);
            if (text.length() > MAX_TEXT || html.length() > MAX_HTML)
                throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
        }

        private void emit(String value) {
            if (!state.skip) run.append(value);
            if (run.length() > MAX_TEXT)
                throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
        }

        private void paragraph() {
            if (!headerPossible || header != null) return;
            String value = text.substring(paragraphStart).replace('\u00a0', ' ').trim();
            if (value.length() > 10_000 || headerLines.size() > 4) {
                headerPossible = false;
                return;
            }
            if (headerLines.isEmpty()) {
                if (state.style == 1 && state.bottom && !state.top
                        && !value.isEmpty() && value.length() <= 200) {
                    headerLines.add(value);
                } else {
                    headerPossible = false;
                }
                return;
            }
            if (state.top && !state.bottom && value.isEmpty()) {
                if (headerLines.size() >= 2) header = new ExportHeader(headerLines.get(0),
                        headerLines.get(1), headerSubjects, headerDescription,
                        text.length() + 1, html.length() + 4);
                headerPossible = false;
                return;
            }
            if (state.top || state.bottom || state.style != 0 || value.isEmpty()) {
                headerPossible = false;
                return;
            }
            if (headerLines.size() == 1 && state.spaceBefore == 240 && value.length() <= 500) {
                headerLines.add(value);
            } else if (headerLines.size() >= 2 && state.spaceBefore == 240
                    && headerSubjects.isEmpty() && headerDescription.isEmpty()) {
                headerSubjects = value;
                headerLines.add(value);
            } else if (headerLines.size() >= 2 && state.spaceBefore == 0
                    && headerDescription.isEmpty()) {
                headerDescription = value;
                headerLines.add(value);
            } else {
                headerPossible = false;
            }
        }

        private String codepage(byte[] value) throws Exception {
            String charset = state.codepage == 949 ? "MS949"
                    : state.codepage == 65001 ? "UTF-8"
                    : state.codepage == 932 ? "MS932" : state.codepage == 936 ? "GBK"
                    : state.codepage == 950 ? "Big5" : "windows-" + state.codepage;
            try {
                return decode(value, 0, value.length, charset);
            } catch (IllegalArgumentException | CharacterCodingException unsupported) {
                throw invalid("RTF 문자 인코딩을 읽지 못했습니다. 원본에서 DOCX 또는 UTF-8 TXT로 저장해 주세요.");
            }
        }

        private void character(String value) {
            if (fallback > 0) fallback--;
            else emit(value);
        }

        private Content parse(byte[] data) throws Exception {
            if (!rtfSignature(data)) throw invalid("올바른 RTF 문서가 아닙니다.");
            String source = new String(data, StandardCharsets.ISO_8859_1);
            Deque<State> stack = new ArrayDeque<>();
            boolean complete = false;
            int i = 0;
            while (i < source.length()) {
                if (text.length() + run.length() > MAX_TEXT || html.length() > MAX_HTML)
                    throw invalid("설교 한 편은 40만 자까지 가져올 수 있습니다.");
                char c = source.charAt(i++);
                if (complete) {
                    if (!Character.isWhitespace(c))
                        throw invalid("RTF 문서 끝이 손상되었습니다.");
                    continue;
                }
                if (c == '{') {
                    flush();
                    if (stack.size() >= 96) throw invalid("RTF 문서 구조가 너무 복잡합니다.");
                    stack.push(state);
                    state = state.copy();
                } else if (c == '}') {
                    flush();
                    if (stack.isEmpty()) throw invalid("RTF 문서 괄호가 손상되었습니다.");
                    state = stack.pop();
                    fallback = 0;
                    if (stack.isEmpty()) {
                        complete = true;
                    }
                } else if (c == '\r' || c == '\n') {
                    // RTF 규격에서 raw CR/LF 문자는 무의미한 whitespace입니다.
                } else if (c == '\\') {
                    if (i >= source.length()) throw invalid("RTF 문서가 중간에 잘렸습니다.");
                    c = source.charAt(i++);
                    if (c == '\\' || c == '{' || c == '}') character(String.valueOf(c));
                    else if (c == '*') {
                        flush();
                        state.skip = true;
                    } else if (c == '\'') {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        int end;
                        do {
                            end = i + 2;
                            if (end > source.length())
                                throw invalid("RTF 문자 코드가 잘렸습니다.");
                            try {
                                bytes.write(Integer.parseInt(source.substring(i, end), 16));
                            } catch (NumberFormatException invalid) {
                                throw invalid("RTF 문자 코드가 잘못되었습니다.");
                            }
                            i = end + 2;
                        } while (i < source.length() && source.charAt(end) == '\\'
                                && source.charAt(end + 1) == '\'');
                        byte[] value = bytes.toByteArray();
                        if (fallback > 0) {
                            int skip = Math.min(fallback, value.length);
                            fallback -= skip;
                            value = Arrays.copyOfRange(value, skip, value.length);
                        }
                        if (!state.skip && value.length > 0) emit(codepage(value));
                        i = end;
                    } else if (c == '~') character("\u00a0");
                    else if (c == '_') character("-");
                    else if (c == '-' || !isLetter(c)) {
                        // Optional hyphens and other one-byte control symbols are ignored.
                    } else {
                        int start = i - 1;
                        while (i < source.length() && isLetter(source.charAt(i))) i++;
                        String word = source.substring(start, i);
                        if (word.length() > 64) throw invalid("RTF 제어 정보가 잘못되었습니다.");
                        boolean negative = i < source.length() && source.charAt(i) == '-';
                        if (negative) i++;
                        int digitsStart = i;
                        while (i < source.length() && source.charAt(i) >= '0'
                                && source.charAt(i) <= '9') i++;
                        if (i - digitsStart > 10)
                            throw invalid("RTF 숫자 값이 너무 큽니다.");
                        boolean hasValue = i > digitsStart;
                        int value = 0;
                        if (hasValue) try {
                            value = Integer.parseInt((negative ? "-" : "")
                                    + source.substring(digitsStart, i));
                        } catch (NumberFormatException invalid) {
                            throw invalid("RTF 숫자 값이 잘못되었습니다.");
                        }
                        if (i < source.length() && source.charAt(i) == ' ') i++;
                        if (word.equals("bin")) {
                            if (!hasValue || value < 0 || value > source.length() - i)
                                throw invalid("RTF 첨부 정보가 손상되었습니다.");
                            i += value;
                            continue;
                        }
                        if (SKIP.contains(word)) {
                            flush();
                            state.skip = true;
                            if (word.equals("fonttbl")) state.fontTable = true;
                            continue;
                        }
                        if (word.equals("ansicpg")) {
                            flush();
                            state.codepage = value;
                            defaultCodepage = value;
                        } else if (word.equals("f")) {
                            flush();
                            state.font = value;
                            if (!state.fontTable) {
                                state.codepage = fontCodepages.getOrDefault(value, defaultCodepage);
                            }
                        } else if (state.fontTable && (word.equals("cpg") || word.equals("fcharset"))) {
                            int codePage = word.equals("cpg") ? value : fontCharset(value);
                            if (codePage > 0) fontCodepages.put(state.font, codePage);
                            if (fontCodepages.size() > 4096)
                                throw invalid("RTF 글꼴 정보가 너무 많습니다.");
                        } else if (word.equals("uc")) {
                            if (value < 0 || value > 16) throw invalid("RTF 유니코드 정보가 잘못되었습니다.");
                            state.uc = value;
                        } else if (word.equals("u")) {
                            if (!hasValue || value < Short.MIN_VALUE || value > 0xffff)
                                throw invalid("RTF 유니코드 문자가 잘못되었습니다.");
                            emit(String.valueOf((char) value));
                            fallback = state.uc;
                        } else if (!state.skip) {
                            if (word.equals("pard")) {
                                state.style = 0;
                                state.spaceBefore = 0;
                                state.top = false;
                                state.bottom = false;
                            } else if (word.equals("s")) state.style = value;
                            else if (word.equals("sb")) state.spaceBefore = value;
                            else if (word.equals("brdrt")) state.top = true;
                            else if (word.equals("brdrb")) state.bottom = true;
                            else if (word.equals("par") || word.equals("line") || word.equals("row")
                                    || word.equals("page")) {
                                flush();
                                if (word.equals("par")) paragraph();
                                else if (!word.equals("line")) headerPossible = false;
                                text.append('\n');
                                html.append(word.equals("line") ? "<br/>" : "</p><p>");
                                if (!word.equals("line")) paragraphStart = text.length();
                                fallback = 0;
                            } else if (word.equals("tab") || word.equals("cell"))
                                emit("\t");
                            else if (word.equals("emdash")) emit("\u2014");
                            else if (word.equals("endash")) emit("\u2013");
                            else if (word.equals("bullet")) emit("\u2022");
                            else if (word.equals("lquote")) emit("\u2018");
                            else if (word.equals("rquote")) emit("\u2019");
                            else if (word.equals("ldblquote")) emit("\u201c");
                            else if (word.equals("rdblquote")) emit("\u201d");
                            else if (List.of("b", "i", "ul", "ulnone", "strike", "plain").contains(word)) {
                                flush();
                                boolean enabled = !hasValue || value != 0;
                                if (word.equals("b")) state.bold = enabled;
                                else if (word.equals("i")) state.italic = enabled;
                                else if (word.equals("ul")) state.underline = enabled;
                                else if (word.equals("strike")) state.strike = enabled;
                                else if (word.equals("ulnone")) state.underline = false;
                                else {
                                    state.bold = false;
                                    state.italic = false;
                                    state.underline = false;
                                    state.strike = false;
                                }
                            }
                        }
                    }
                } else {
                    int start = i - 1;
                    while (i < source.length()) {
                        c = source.charAt(i);
                        if (c == '\\' || c == '{' || c == '}' || c == '\r' || c == '\n') break;
                        i++;
                    }
                    byte[] value = source.substring(start, i).getBytes(StandardCharsets.ISO_8859_1);
                    if (fallback > 0) {
                        int skip = Math.min(fallback, value.length);
                        fallback -= skip;
                        value = Arrays.copyOfRange(value, skip, value.length);
                    }
                    if (!state.skip && value.length > 0) emit(codepage(value));
                }
            }
            flush();
            if (!complete || !stack.isEmpty()) throw invalid("RTF 문서가 중간에 잘렸습니다.");
            html.append("</p>");
            warnings.add("RTF 본문과 기본 글자 서식을 가져옵니다. 그림·각주·메모·표 배치와 일부 목록 서식은 유지되지 않습니다.");
            return new Content("rtf", text.toString(), html.toString(), warnings,
                    header);
        }

        private int fontCharset(int charset) {
            return switch (charset) {
                case 238 -> 1250;
                case 204 -> 1251;
                case 161 -> 1253;
                case 162 -> 1254;
                case 177 -> 1255;
                case 178 -> 1256;
                case 186 -> 1257;
                case 163 -> 1258;
                case 222 -> 874;
                case 128 -> 932;
                case 134 -> 936;
                case 129 -> 949;
                case 136 -> 950;
                case 0, 1 -> defaultCodepage;
                default -> 0;
            };
        }

        private static boolean isLetter(char c) {
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
        }

        private static final class State {
            int uc = 1;
            int codepage = 1252;
            int font, style, spaceBefore;
            boolean skip, bold, italic, underline, strike, fontTable, top, bottom;

            State copy() {
                State next = new State();
                next.skip = skip;
                next.bold = bold;
                next.italic = italic;
                next.underline = underline;
                next.strike = strike;
                next.fontTable = fontTable;
                next.uc = uc;
                next.codepage = codepage;
                next.font = font;
                next.style = style;
                next.spaceBefore = spaceBefore;
                next.top = top;
                next.bottom = bottom;
                return next;
            }
        }
    }
}
