/*
 * Stand-in for a page of Android's PDF renderer (see ShadowPdfRenderer): its size is the crop box
 * in points, and render paints the page with PDFBox onto a transparent layer laid over the
 * bitmap's own pixels.
 */
package org.dorvalix.sermode.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Pages read the crop box from the owner's shared PDFBox document on every size and render call.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int value) {
        renderer = Shadow.extract(owner);
        index = value;
    }

    private PDRectangle box() { return renderer.document.getPage(index).getCropBox(); }

    @Implementation protected int getIndex() { return index; }
    @Implementation protected int getWidth() { return Math.round(box().getWidth()); }
    @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
        int width = destination.getWidth(), height = destination.getHeight();
        // Clip, transform and mode are ignored and both axes use the width scale, unlike Android,
        // which applies the transform or, without one, stretches the page over the whole bitmap.
        BufferedImage page = new PDFRenderer(renderer.document).renderImage(index, width / box().getWidth(), ImageType.ARGB);
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < Math.min(height, page.getHeight()); y++) {
            for (int x = 0; x < Math.min(width, page.getWidth()); x++) {
                int source = page.getRGB(x, y), alpha = source >>> 24, target = pixels[y * width + x];
                if (alpha == 0) continue;
                int red = blend(source >> 16, target >> 16, alpha), green = blend(source >> 8, target >> 8, alpha), blue = blend(source, target, alpha);
                pixels[y * width + x] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int blend(int source, int target, int alpha) {
        return ((source & 0xff) * alpha + (target & 0xff) * (255 - alpha)) / 255;
    }

    @Implementation protected void close() { }
    @Implementation protected void finalize() { }
}
