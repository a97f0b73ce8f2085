/*
 * Stand-in for the parts of the WebView engine that Robolectric does not play: every script the
 * app evaluates is kept in order (so the start and the tests can read each reply and callback,
 * not only the last), and a visual-state callback comes once the main looper runs.
 */
package org.dorvalix.sermode.stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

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

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }
}
