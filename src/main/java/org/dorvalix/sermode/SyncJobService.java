/*
 * Runs one background sync: when SyncRuntime grants the slot it opens account storage, loads a
 * local page into a WebView with network loads blocked, and lets that page work through the
 * SermodeNative bridge. Bridge.request hands each call to Store.IO or, for cloud calls, the
 * network executor, and reply posts the answer back to the page on the main thread through
 * window.sermodeReply. A run ends through finish on a jobComplete call, renderer loss, main-frame
 * load error, 8-minute timeout or abort, or through onStopJob; the alive flag turns later endings
 * and late replies into no-ops.
 */
package org.dorvalix.sermode;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Runs the hidden background page for a sync job and destroys it after every outcome. Cloud
// requests use a separate worker so network waits cannot block storage reads or writes.
public final class SyncJobService extends JobService {
    /**
     * Posts replies, the timeout and worker-requested finish calls to the main thread, where the
     * WebView is used.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private Store store;
    private NotionConnection notion;
    private CloudClient cloud;
    private WebView web;
    private JobParameters parameters;
    /**
     * True from a granted start until the first ending; read from bridge and worker threads, hence
     * volatile.
     */
    private volatile boolean alive;
    /**
     * Absolute wall-clock time in ms at which the page asked to retry, with 0 meaning no
     * reschedule; set by jobComplete and consumed once by finish.
     */
    private long retryAt;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false tells the system no work is running; this happens while the app is in
        // the foreground or another sync holds the slot.
        if (!SyncRuntime.beginJob(this)) return false;
        parameters = jobParameters;
        alive = true;
        retryAt = 0;
        try {
            store = AccountStorage.open(this);
        } catch (Exception error) {
            SyncRuntime.endJob(this);
            alive = false;
            return false;
        }
        notion = new NotionConnection(this);
        cloud = new CloudClient(this);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // The page cannot load from the network; its only two resources come from
        // shouldInterceptRequest, and cloud access goes through the bridge instead.
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new Bridge(), "SermodeNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Clearing the field first stops destroyWeb from destroying the same dead view
                // again; returning true keeps the app process running after the renderer is gone.
                if (web == view) web = null;
                view.destroy();
                StartupRecovery.failed(SyncJobService.this, detail.didCrash()
                        ? "sync-renderer-crash" : "sync-renderer-terminated");
                SyncJobService.this.finish();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation away from the loaded page is cancelled.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                try {
                    // Only these two paths on this host are served, from assets of the same name;
                    // every other request, and any asset that fails to open, gets an empty
                    // response.
                    if ("https".equals(uri.getScheme()) && "app.sermode.local".equals(uri.getHost())
                            && ("/background.html".equals(path) || "/background.js".equals(path))) {
                        return new WebResourceResponse(path.endsWith(".js")
                                ? "text/javascript" : "text/html", "UTF-8", getAssets().open(
                                path.substring(1)));
                    }
                } catch (Exception error) {
                    // Unreadable assets are served as an empty response.
                }
                return empty();
            }

            @Override
            public void onReceivedError(WebView ignored, WebResourceRequest request,
                    WebResourceError error) { if (request.isForMainFrame()) finish(); }
        });
        web.loadUrl("https://app.sermode.local/background.html");
        // If the page has not finished after 480,000 ms (8 minutes), a failure is recorded on the
        // storage executor and the run ends; destroyWeb removes this callback when the run ends
        // first.
        main.postDelayed(() -> {
            if (!alive) return;
            // Record the timeout without relying on the page.
            Store.IO.execute(() -> store.noteSyncFailure());
            finish();
        }, 480_000L);
        return true;
    }

    private WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }

    private void reply(String id, Object value, String error) {
        // id and error are quoted as JSON strings, while value is inserted through its toString,
        // so it must already print as a JSON value such as a JSONObject; null becomes the literal
        // null.
        String script = "window.sermodeReply(" + JSONObject.quote(id) + ","
                + (value == null ? "null" : value.toString()) + ","
                + (error != null ? JSONObject.quote(error) : "null") + ")";
        // Checked again when the post runs, so a reply for a run that has since ended is dropped.
        main.post(() -> { if (alive && web != null) web.evaluateJavascript(script, null); });
    }

    private void destroyWeb() {
        // Set before crossing to the UI thread so two terminal paths cannot both complete the job.
        alive = false;
        // Removing all callbacks also cancels the timeout and any reply not yet delivered.
        main.removeCallbacksAndMessages(null);
        // Releasing the slot here is what lets SyncRuntime grant a manual sync or a new job.
        SyncRuntime.endJob(this);
        if (web != null) {
            web.removeJavascriptInterface("SermodeNative");
            web.stopLoading();
            web.destroy();
            web = null;
        }
    }

    /**
     * The alive check lets only the first of several ending paths report to the system.
     */
    private void finish() {
        if (!alive) return;
        // Parameters and retry time are read before destroyWeb so the cleanup cannot lose them.
        JobParameters finished = parameters;
        long absoluteRetry = retryAt;
        retryAt = 0;
        destroyWeb();
        parameters = null;
        // Passing false declines a system retry; rescheduling instead uses the page's own time
        // below.
        if (finished != null) jobFinished(finished, false);
        // Reschedule at the requested absolute retry time unless the app is in the foreground.
        if (absoluteRetry > 0 && !SyncRuntime.foreground) {
            SyncRuntime.schedule(this, absoluteRetry);
        }
    }

    void abort() {
        // Callable from any thread; off the main thread the finish is posted so WebView teardown
        // runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) finish();
        else main.post(this::finish);
    }

    @Override
    public boolean onStopJob(JobParameters stopped) {
        // A stop while the app is in the background counts as a sync failure; a stop while it is
        // in the foreground does not.
        if (!SyncRuntime.foreground && store != null) {
            Store.IO.execute(() -> store.noteSyncFailure());
        }
        destroyWeb();
        parameters = null;
        // Returning false asks the system not to reschedule this run.
        return false;
    }

    @Override
    public void onDestroy() { destroyWeb(); network.shutdownNow(); super.onDestroy(); }

    public final class Bridge {
        @JavascriptInterface
        public void request(String id, String action, String body) {
            if (!alive || id == null || !id.matches("[a-zA-Z0-9-]{1,80}")
                    || body == null || body.length() > 32_000_000) return;
            // Only cloudRequest uses the network executor; every other action, unknown ones
            // included, runs on Store.IO.
            Executor worker = "cloudRequest".equals(action) ? network : Store.IO;
            worker.execute(() -> {
                // A job shutdown can happen between submission and execution; do nothing once
                // the job has been abandoned.
                if (!alive) return;
                try {
                    JSONObject args = new JSONObject(body);
                    // Storage actions must carry the current profile id in _accountId, so a
                    // request for another account is refused; the key is removed before args reach
                    // the store.
                    boolean storageRequest = action.matches("load|write|writeConditional|removeFile|forgetStudySource");
                    if (storageRequest && !args.optString("_accountId").equals(
                            new CloudCredentials(SyncJobService.this).profile().optString("id"))) {
                        throw new IllegalArgumentException();
                    }
                    if (storageRequest) args.remove("_accountId");
                    switch (action) {
                    case "load" -> reply(id, args.optBoolean("paged")
                            ? store.loadRows(args.optString("after"), args.optString("revision"))
                            : store.load(), null);
                    // alive is checked again just before writing so a write does not start after
                    // the run has ended.
                    case "write" -> { if (alive) { store.write(args); reply(id, new JSONObject().put("ok", true), null); } }
                    case "writeConditional" -> reply(id, new JSONObject()
                            .put("ok", store.writeConditional(args.getJSONObject("patch"),
                                    args.getJSONObject("expected"))), null);
                    case "config" -> reply(id, cloud.configuration().put("configured", false), null);
                    case "cloudRequest" -> reply(id, cloud.request(args), null);
                    case "removeFile" -> {
                        // Keep files that are still referenced elsewhere.
                        if (!AccountStorage.referencedElsewhere(SyncJobService.this, args.getString("file")))
                            MaterialCleanup.remove(getFilesDir(), args.getString("file"));
                        reply(id, new JSONObject().put("ok", true), null);
                    }
                    case "checkFiles" -> reply(id, MaterialCleanup.check(getFilesDir(), args.getJSONArray("files")), null);
                    // Same rule as removeFile, keyed by sourceKey: a source still referenced
                    // elsewhere is kept, and the reply is ok either way.
                    case "forgetStudySource" -> {
                        if (!AccountStorage.referencedElsewhere(
                                SyncJobService.this, args.optString("sourceKey")))
                            StudySource.forget(SyncJobService.this, args.optString("sourceKey"));
                        reply(id, new JSONObject().put("ok", true), null);
                    }
                    // Records the outcome, counts a not-ok run as a sync failure and stores the
                    // retry time before posting finish, which then reschedules at that time; this
                    // action sends no reply.
                    case "jobComplete" -> { store.noteExitOutcome(args.optBoolean("ok"), args.optBoolean("synced")); if (!args.optBoolean("ok")) store.noteSyncFailure();
                        retryAt = args.optLong("retryAt", 0); main.post(SyncJobService.this::finish); }
                    default -> throw new IllegalArgumentException();
                    }
                } catch (Exception error) {
                    // Any failure, including an account mismatch or unknown action, gets the same
                    // generic error reply.
                    reply(id, null, "종료 동기화를 완료하지 못했습니다. 로컬 원고는 보존됩니다.");
                }
            });
        }
    }
}
