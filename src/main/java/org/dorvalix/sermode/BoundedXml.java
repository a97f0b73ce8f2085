/*
 * Bounds XML bytes before they become a DOM. guard streams the input once through a counting SAX
 * handler that limits size, node count, depth and attributes, and it refuses any DOCTYPE or
 * external entity. parse calls guard first and then builds the Document with a similarly
 * restricted DOM parser. Every parser failure surfaces as the same IllegalArgumentException from
 * rejected.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

final class BoundedXml {
    private static IllegalArgumentException rejected() {
        return new IllegalArgumentException("문서 XML이 손상되었거나 구조가 너무 복잡합니다. 외부 참조·엔티티는 지원하지 않습니다.");
    }

    static void guard(byte[] bytes, int maxNodes, int maxDepth) throws Exception {
        if (bytes == null || bytes.length > 16_000_000) throw rejected();
        // ISO-8859-1 maps each byte to one char, so any input decodes. Dropping NUL chars lets
        // UTF-16 markup match the ASCII search, and upper-casing catches lower-case spellings.
        String probe = new String(bytes, StandardCharsets.ISO_8859_1)
                .replace("\0", "")
                .toUpperCase(Locale.ROOT);
        // The scan matches these markers anywhere, even inside comments or text, and rejects the
        // input before any parser runs.
        if (probe.contains("<!DOCTYPE") || probe.contains("<!ENTITY")) throw rejected();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Exception ignored) {
        }
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // Each optional call keeps the parser default when a feature name is unknown, so these
        // settings are best effort.
        optional(reader, "http://xml.org/sax/features/external-general-entities", false);
        optional(reader, "http://xml.org/sax/features/external-parameter-entities", false);
        optional(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        optional(reader, "http://apache.org/xml/features/disallow-doctype-decl", true);
        DefaultHandler2 handler = new DefaultHandler2() {
            int count;
            int currentDepth;
            void node() throws SAXException {
                // Elements, non-empty text chunks, processing instructions, comments and CDATA
                // sections share one budget; with maxNodes 3, the fourth such event aborts.
                if (++count > maxNodes) throw new SAXException("structure");
            }
            @Override
            public void startElement(String uri, String name, String qName, Attributes attrs)
                    throws SAXException {
                node();
                // Depth rises before the check, so the root has depth 1, and maxDepth 1 permits
                // only a root with no child elements.
                currentDepth += 1;
                if (currentDepth > maxDepth || attrs.getLength() > 200)
                    throw new SAXException("structure");
            }
            @Override
            public void endElement(String uri, String name, String qName) {
                currentDepth -= 1;
            }
            @Override
            public void characters(char[] chars, int start, int length) throws SAXException {
                // A parser may split one text run into several calls, and each call costs a node.
                if (length > 0) node();
            }
            @Override
            public void processingInstruction(String target, String data) throws SAXException {
                node();
            }
            @Override
            public void comment(char[] chars, int start, int length) throws SAXException {
                node();
            }
            @Override
            public void startCDATA() throws SAXException {
                node();
            }
            @Override
            public void startDTD(String name, String publicId, String systemId) throws SAXException {
                throw new SAXException("DTD not allowed");
            }
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                throw new SAXException("External entity not allowed");
            }
            @Override
            public InputSource resolveEntity(String root, String publicId, String base, String systemId)
                    throws SAXException {
                throw new SAXException("External entity not allowed");
            }
        };
        reader.setContentHandler(handler);
        reader.setEntityResolver(handler);
        reader.setErrorHandler(handler);
        try {
            // This sits inside the try, so a reader that does not recognize the lexical-handler
            // property throws a SAXException. The input is then rejected rather than parsed
            // without comment and DTD callbacks.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            reader.parse(new InputSource(new ByteArrayInputStream(bytes)));
        } catch (SAXException ignored) {
            throw rejected();
        }
    }

    static Document parse(byte[] bytes, int maxNodes, int maxDepth) throws Exception {
        // If guard throws, no DOM is built, so the builder sees only input already within the
        // limits.
        guard(bytes, maxNodes, maxDepth);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setIgnoringComments(true);
        // Comments are dropped, and adjacent text and CDATA merge into single text nodes.
        factory.setCoalescing(true);
        optional(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        optional(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        optional(factory, "http://xml.org/sax/features/external-general-entities", false);
        optional(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        try {
            factory.setXIncludeAware(false);
        } catch (UnsupportedOperationException ignored) {
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any external entity lookup fails here and becomes rejected below.
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External entity not allowed");
        });
        builder.setErrorHandler(new DefaultHandler());
        try {
            return builder.parse(new ByteArrayInputStream(bytes));
        } catch (SAXException ignored) {
            throw rejected();
        }
    }

    private static void optional(XMLReader reader, String feature, boolean enabled) {
        try { reader.setFeature(feature, enabled); } catch (SAXException ignored) { }
    }

    private static void optional(DocumentBuilderFactory factory, String feature, boolean enabled) {
        try { factory.setFeature(feature, enabled); } catch (ParserConfigurationException ignored) { }
    }

    private BoundedXml() {}
}
