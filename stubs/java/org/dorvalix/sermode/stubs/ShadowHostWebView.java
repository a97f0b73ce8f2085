/*
 * Stand-in for the parts of the WebView engine that Robolectric does not play: every script the
 * app evaluates is kept in order (so the start and the tests can read each reply and callback,
 * not only the last), each JavaScript interface added is kept, a visual-state callback comes once
 * the main looper runs, and the print adapter writes a one-page A4 PDF (the page is not rendered).
 */
package org.dorvalix.sermode.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    public static final class Script {
        public final WebView view; public final String source; public final ValueCallback<String> callback;
        Script(WebView view, String source, ValueCallback<String> callback) { this.view = view; this.source = source; this.callback = callback; }
    }

    private static final List<Script> SCRIPTS = new ArrayList<>();

    /** The scripts evaluated since index from. */
    public static synchronized List<Script> since(int from) { return new ArrayList<>(SCRIPTS.subList(Math.min(from, SCRIPTS.size()), SCRIPTS.size())); }

    public static synchronized int count() { return SCRIPTS.size(); }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (ShadowHostWebView.class) { SCRIPTS.add(new Script((WebView) realView, script, callback)); }
        super.evaluateJavascript(script, callback);
    }

    private static final java.util.Map<String, Object> INTERFACES = new java.util.HashMap<>();

    /** The object last added to any WebView under this JavaScript name. */
    public static synchronized Object javascriptInterface(String name) { return INTERFACES.get(name); }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        synchronized (ShadowHostWebView.class) { INTERFACES.put(name, object); }
        super.addJavascriptInterface(object, name);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
        return new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                           LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                                          WriteResultCallback callback) {
                try (PDDocument document = new PDDocument();
                     FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    document.addPage(new PDPage(PDRectangle.A4));
                    document.save(output);
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch (Exception error) { callback.onWriteFailed(error.getMessage()); }
            }
        };
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
