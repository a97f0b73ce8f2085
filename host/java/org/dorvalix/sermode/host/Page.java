/*
 * Host code for the start and the tests: plays the page's part against the running app. Robolectric
 * runs no JavaScript, so requests go straight to the activity's SermodeNative bridge and replies
 * are read from the scripts the app evaluates.
 */
package org.dorvalix.sermode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvalix.sermode.MainActivity;
import org.dorvalix.sermode.stubs.DocumentsStub;
import org.dorvalix.sermode.stubs.ShadowHostWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class Page {
    private static final AtomicInteger IDS = new AtomicInteger();
    public final ActivityController<MainActivity> controller;
    private int seen = ShadowHostWebView.count();

    /** A reply: result is a JSON value or null; error is the message or null. */
    public static final class Reply {
        public final Object result; public final String error;
        Reply(Object result, String error) { this.result = result; this.error = error; }
        public JSONObject json() { return (JSONObject) result; }
        @Override public String toString() { return error != null ? "error: " + error : String.valueOf(result); }
    }

    public Page() { this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

    public Page(Intent intent) {
        Robolectric.setupContentProvider(DocumentsStub.class, DocumentsStub.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public MainActivity activity() { return controller.get(); }

    public WebView web() {
        ViewGroup content = activity().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Sends a request as the page does and waits for its reply. */
    public Reply request(String type, String payload) { return await(send(type, payload)); }

    public Reply request(String type, JSONObject payload) { return request(type, payload.toString()); }

    public String send(String type, String payload) {
        String id = "h-" + IDS.incrementAndGet();
        ((MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("SermodeNative")).request(id, type, payload);
        return id;
    }

    /** The app's reply script to id, or null while there is none. */
    public static String reply(String id) {
        String prefix = "window.sermodeReply(" + JSONObject.quote(id) + ",";
        for (ShadowHostWebView.Script script : ShadowHostWebView.since(0)) if (script.source.startsWith(prefix)) return script.source;
        return null;
    }

    /** Runs the main looper until the app has replied to id (60 s at most). */
    public static Reply await(String id) {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            idle();
            String reply = reply(id);
            if (reply != null) return parse(reply);
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new IllegalStateException(error); }
        }
        throw new AssertionError("no reply to " + id);
    }

    static Reply parse(String script) {
        JSONArray values;
        try { values = new JSONArray("[" + script.substring("window.sermodeReply(".length(), script.length() - 1) + "]"); }
        catch (org.json.JSONException error) { throw new AssertionError(script, error); }
        Object result = values.opt(1);
        return new Reply(result == JSONObject.NULL ? null : result, values.isNull(2) ? null : values.optString(2));
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The scripts the app evaluated since the last call (replies, progress, lifecycle callbacks). */
    public List<ShadowHostWebView.Script> scripts() {
        idle();
        List<ShadowHostWebView.Script> scripts = ShadowHostWebView.since(seen);
        seen += scripts.size();
        return scripts;
    }

    /**
     * Sends a request that opens the file picker or the save dialog, answers it with the files
     * (none: cancelled) and returns the reply.
     */
    public Reply choose(String type, String payload, File... files) {
        String id = send(type, payload);
        long end = System.currentTimeMillis() + 60_000;
        while (asked(activity()) == null && System.currentTimeMillis() < end) idle();
        answer(activity(), files);
        return await(id);
    }

    /**
     * Answers the activity's open picker with content URIs of the files (their name and size come
     * from the document provider stand-in), or its save dialog with the file to write; no files
     * cancel it. False when nothing is open.
     */
    public static boolean answer(Activity activity, File... files) {
        ShadowActivity.IntentForResult asked = asked(activity);
        if (asked == null) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        if (files.length == 0) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            return true;
        }
        Intent data = new Intent();
        List<Uri> uris = new ArrayList<>();
        for (File file : files) {
            if (Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction())) {
                try { file.getAbsoluteFile().createNewFile(); } catch (IOException error) { throw new UncheckedIOException(error); }
            }
            uris.add(DocumentsStub.uri(file.getAbsoluteFile()));
        }
        if (asked.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) && uris.size() > 1) {
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
            data.setClipData(clip);
        } else data.setData(uris.get(0));
        data.addFlags(asked.intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        return true;
    }

    /**
     * The file picker or save dialog the activity opened and still waits on, if any (other
     * screens, such as settings or a browser, are passed over).
     */
    public static ShadowActivity.IntentForResult asked(Activity activity) {
        ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(activity).peekNextStartedActivityForResult()) != null
                && !Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction()) && !Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction()))
            shadowOf(activity).getNextStartedActivityForResult();
        return asked;
    }

    /** Asks the page's WebView client for https://app.sermode.local/path, as the page's loads do. */
    public WebResourceResponse fetch(String path, String method) {
        Uri uri = Uri.parse("https://app.sermode.local" + (path.startsWith("/") ? path : "/" + path));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebView web = web();
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }
}
