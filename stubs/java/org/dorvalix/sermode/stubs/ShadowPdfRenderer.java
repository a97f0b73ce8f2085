/*
 * Stand-in for Android's PDF renderer, which throws under Robolectric at sdk 35: it opens the
 * document the descriptor holds with Apache PDFBox and gives its page count (pages: see
 * ShadowPdfRendererPage).
 */
package org.dorvalix.sermode.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Loads the descriptor's whole content into one PDFBox document that each page shadow reads
 * through the package-private field.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realObject;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Positional reads leave the descriptor's own offset and ownership with the caller.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(65_536);
        for (long position = 0; ; ) {
            buffer.clear();
            int read = channel.read(buffer, position);
            if (read < 0) break;
            bytes.write(buffer.array(), 0, read);
            position += read;
        }
        document = Loader.loadPDF(bytes.toByteArray());
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Opening a page while another is open is allowed here, unlike Android, which throws
        // IllegalStateException.
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try { document.close(); } catch (IOException ignored) { }
    }

    @Implementation protected void finalize() { }
}
