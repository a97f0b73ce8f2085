/*
 * Hosts the whole app as one WebView page loaded from a private https host, and answers the page's
 * resource requests and bridge calls natively. shouldInterceptRequest serves bundled assets,
 * stored materials, word data and PDF pages rendered to PNG. Bridge.request validates each call,
 * picks an executor by request type and runs dispatch, which does the work and answers through
 * reply by calling window.sermodeReply with the request id. File picking and saving go through
 * system document screens; their results return in onActivityResult and are matched to the waiting
 * request through pendingPick and pendingExport. A 45-second watchdog and openRecovery send failed
 * or stalled startups to RecoveryActivity, and the lifecycle callbacks pass resume, pause,
 * background and back events to the page and schedule a sync when the app leaves the foreground.
 */
package org.dorvalix.sermode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView, the per-account Store and the executors. Most fields are touched both on the
 * main thread and on executor threads.
 */
public final class MainActivity extends Activity {
    private FrameLayout root;
    private ReaderSelectionWebView web;
    private AppUpdates appUpdates;
    /**
     * The only host the page may navigate to or load from. Requests for any other host or scheme
     * get an empty 403, and shouldOverrideUrlLoading blocks navigation elsewhere.
     */
    private static final String HOST = "app.sermode.local";
    private Store store;
    private SecretStore secrets;
    private CloudClient cloud;
    private NotionConnection notion;
    /**
     * Result of StartupRecovery.begin. When true, config leaves out the builtin catalog fields and
     * onStop skips scheduling a sync.
     */
    private boolean safeStartup;
    /**
     * Set once by openRecovery and never cleared. It blocks a second redirect and turns onResume,
     * onStop and setAppearance into no-ops while the activity finishes.
     */
    private boolean recoveryRedirect;
    /**
     * Written on an executor thread by the startupReady request and read on the main thread by the
     * watchdog, so it is volatile.
     */
    private volatile boolean startupReady;
    /**
     * Set just before this activity opens a picker, settings screen, browser, installer or print
     * dialog, so that onStop treats the switch as staying in the app and not as going to the
     * background. onResume clears it.
     */
    private boolean externalActivity = false;
    /**
     * Keeps SyncRuntime.schedule to at most one call between resumes. Both onStop and the
     * scheduleExitSync request set it; onResume clears it.
     */
    private boolean exitScheduledForSession = false;
    /**
     * JavaScript call that reports a login result. It stays set until the page confirms it ran, so
     * onPageFinished can deliver it again after a reload.
     */
    private String pendingLoginNotification = "";
    /**
     * Store.IO executor, shared with Store. It is the default route for requests and also runs
     * export writes and account switching; onDestroy does not shut it down.
     */
    private final ExecutorService disk = Store.IO;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Two threads, so two researchRequest calls can run at the same time. Each of the other
     * executors created here is single-threaded and runs its requests in order.
     */
    private final ExecutorService researchNetwork = Executors.newFixedThreadPool(2);
    /**
     * Runs the download and catalog requests, and also reads the files the user picks in
     * onActivityResult.
     */
    private final ExecutorService imports = Executors.newSingleThreadExecutor();
    private final ExecutorService wordAudioDownload = Executors.newSingleThreadExecutor();
    private final ExecutorService updates = Executors.newSingleThreadExecutor();
    private final ExecutorService resourceControl = Executors.newSingleThreadExecutor();
    /**
     * Holds "id|kind" while the document picker is open; empty means no picker is pending. A
     * bridge id can't contain '|', so the split in onActivityResult is unambiguous.
     */
    private String pendingPick = "";
    /**
     * Request id waiting on the save dialog, paired with exportPayload, which holds what to write.
     * Both are cleared as soon as the result arrives.
     */
    private String pendingExport = "";
    private JSONObject exportPayload;
    private ManuscriptPrinter manuscriptPrinter;
    private ReaderSpeech readerSpeech;
    /**
     * Main-looper handler for the startup timeout. It is cleared by the startupReady request, by
     * openRecovery and by onDestroy.
     */
    private final Handler startupWatchdog = new Handler(Looper.getMainLooper());

    /**
     * Order matters here. Recovery hooks are installed first. A pending recovery offer, or a Store
     * that fails to open, sends the user to recovery before any view is built. Only after that are
     * the WebView, the insets handling and the bridge set up, and the page loaded.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        StartupRecovery.install(this);
        if (StartupRecovery.shouldOffer(this)) { openRecovery(""); return; }
        safeStartup = StartupRecovery.begin(this);
        cloud = new CloudClient(this);
        try { store = AccountStorage.open(this); }
        catch (Exception error) { openRecovery("account-storage"); return; }
        secrets = new SecretStore(this); notion = new NotionConnection(this); appUpdates = new AppUpdates(this);
        // From Android R on the window draws edge to edge, and the insets listener below supplies
        // the padding the system would otherwise apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        root = new FrameLayout(this);
        web = new ReaderSelectionWebView(this); readerSpeech = new ReaderSpeech(this); root.addView(web);
        setContentView(root);
        UiAppearance.apply(getWindow(), root, web, UiAppearance.theme(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Pads root by the system bars, the display cutout and the keyboard. It then hands
            // children insets with those types set to zero, so the WebView doesn't pad a second
            // time. Because the keyboard inset is part of the padding, an open keyboard shrinks
            // the page area and doesn't cover it.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                int systemTypes = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                int paddingTypes = systemTypes | WindowInsets.Type.ime();
                Insets systemInsets = insets.getInsets(paddingTypes);
                view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
                return new WindowInsets.Builder(insets)
                        .setDisplayCutout(null)
                        .setInsets(paddingTypes, Insets.NONE)
                        .setInsetsIgnoringVisibility(systemTypes, Insets.NONE)
                        .build();
            });
            // Asks for an insets pass right away, so the padding is set before the first layout
            // and not only after the next insets change.
            root.requestApplyInsets();
        }
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Lets page script start audio without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Registered as window.SermodeNative. onDestroy removes it before it destroys the WebView.
        web.addJavascriptInterface(new Bridge(), "SermodeNative");
        web.setWebViewClient(new WebViewClient() {
            // Clears the field first, so any reply or callback that comes later sees null and
            // skips evaluateJavascript. The dead view is detached and destroyed, and returning
            // true tells the WebView the app handled the renderer loss instead of letting the
            // process be killed.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail details) {
                if (MainActivity.this.web == view) MainActivity.this.web = null;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
                view.destroy();
                openRecovery(details.didCrash() ? "renderer-crash" : "renderer-terminated");
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures send the user to recovery. Failed subresources, such as
                // a 404 from the interceptor, are left for the page to handle.
                if (request.isForMainFrame()) openRecovery("main-frame-error");
            }
            @Override public void onPageFinished(WebView view, String url) {
                // A reload drops any earlier delivery attempt, so a login result still pending is
                // sent again once the page has loaded.
                if (!pendingLoginNotification.isEmpty()) notifyLogin(pendingLoginNotification);
            }
            // Returns true, which cancels the load, for every host but HOST. Links to other sites
            // do nothing inside the WebView; external pages are opened only by dispatch through
            // ACTION_VIEW intents.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !HOST.equals(request.getUrl().getHost()); }
            // Serves bundled assets and local materials from the app's virtual host only.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Specific routes are checked before the generic asset route. Any exception in a
                // route becomes an empty 404, including bad page numbers, invalid material names
                // and missing assets.
                if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return response("text/plain", new byte[0], 403);
                try {
                    String path = uri.getPath();
                    // The path must be exactly "/study-source/" followed by 64 lowercase hex
                    // characters; the PDF stream comes from StudySource for that key.
                    if (path.matches("/study-source/[a-f0-9]{64}")) return new WebResourceResponse(
                        "application/pdf", null, StudySource.open(MainActivity.this, path.substring("/study-source/".length())));
                    // For example, "/pdf/<64 hex>.pdf/0" returns the first page of a stored
                    // material as a PNG. The pdf-source form renders a page of a linked study
                    // source in the same way.
                    if (path.matches("/pdf-source/[a-f0-9]{64}/[0-9]+")) return sourcePdf(path);
                    if (path.matches("/pdf/[a-f0-9]{64}\\.pdf/[0-9]+")) return pdf(path);
                    if (path.startsWith("/original-word-data/")) {
                        // Word data accepts only GET requests without a query string.
                        // Pronunciation paths return audio bytes; every other path returns the
                        // JSON file that OriginalWordData.locate finds.
                        if (!request.getMethod().equals("GET") || uri.getQuery() != null)
                            return response("text/plain", new byte[0], 403);
                        if (path.startsWith("/original-word-data/greek/pronunciation/"))
                            return response(OriginalWordData.audioType(path), OriginalWordData.audioEntry(
                                getFilesDir(), path), 200);
                        return new WebResourceResponse("application/json", "UTF-8",
                            new FileInputStream(OriginalWordData.locate(getFilesDir(), path)));
                    }
                    if (path.startsWith("/resource/")) return resource(path.substring("/resource/".length()));
                    // Generic assets: any path with ".." or a character outside letters, digits,
                    // "_", ".", "/" and "-" is refused. "/" maps to index.html.
                    if (path.contains("..") || !path.matches("/[a-zA-Z0-9_./-]*")) return response("text/plain", new byte[0], 403);
                    String name = path.equals("/") ? "index.html" : path.substring(1);
                    return new WebResourceResponse(mime(name), "UTF-8", getAssets().open(name));
                } catch (Exception error) { return response("text/plain", new byte[0], 404); }
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        WebView.setWebContentsDebuggingEnabled(false);
        web.loadUrl("https://" + HOST + "/");
        startupWatchdog.postDelayed(() -> {
            if (!startupReady && !recoveryRedirect) openRecovery("startup-timeout");
        }, 45000);
        handleLoginIntent(getIntent());
    }
    /**
     * One-shot: later calls do nothing. An empty kind records no failure, which is how the offered
     * recovery and the page's own openStartupRecovery request get there.
     */
    private void openRecovery(String kind) {
        if (recoveryRedirect) return;
        recoveryRedirect = true;
        startupWatchdog.removeCallbacksAndMessages(null);
        if (!kind.isEmpty()) StartupRecovery.failed(this, kind);
        startActivity(new Intent(this, RecoveryActivity.class));
        finish();
    }
    /**
     * Content type by suffix only. Any name without one of the five listed suffixes, index.html
     * among them, is served as text/html.
     */
    private static String mime(String name) { return name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".woff2") ? "font/woff2" : name.endsWith(".json") ? "application/json" : "text/html"; }
    /**
     * In-memory response with "Cache-Control: no-store", so rendered pages and errors are always
     * fetched again. The reason phrase is "OK" for 200 and "Unavailable" for every other status.
     */
    private WebResourceResponse response(String type, byte[] body, int status) {
        return new WebResourceResponse(type, "UTF-8", status, status == 200 ? "OK" : "Unavailable", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(body));
    }
    /**
     * The name must be 64 lowercase hex characters, a dot, and a 1 to 8 character lowercase
     * extension, such as "<hash>.pdf", which is the shape importFile produces. The
     * canonical-parent check also rejects a path that resolves outside "materials", for example
     * through a symbolic link.
     */
    private File materialPath(String file) throws Exception {
        if (!file.matches("[a-f0-9]{64}\\.[a-z0-9]{1,8}")) throw new IllegalArgumentException("Invalid resource");
        File dir = new File(getFilesDir(), "materials"), full = new File(dir, file);
        if (!full.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile())) throw new IllegalArgumentException("Invalid resource");
        return full;
    }
    /**
     * Adds an existence check on top of materialPath. Every dispatch case that takes a "file"
     * field goes through here, so it inherits both checks.
     */
    private File material(String file) throws Exception {
        File full = materialPath(file);
        if (!full.isFile()) throw new FileNotFoundException();
        return full;
    }
    private WebResourceResponse resource(String file) throws Exception {
        // Only ".pdf" gets its own type; every other material is sent as application/octet-stream.
        // The WebView reads the stream and closes it.
        return new WebResourceResponse(file.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", null, new FileInputStream(material(file)));
    }
    /**
     * "/pdf/<hash>.pdf/3" splits into "", "pdf", "<hash>.pdf" and "3", which is why four parts are
     * required. Page numbers start at zero. The descriptor, renderer and page are opened for each
     * request and closed by try-with-resources.
     */
    private WebResourceResponse pdf(String path) throws Exception {
        String[] parts = path.split("/");
        if (parts.length != 4) throw new IllegalArgumentException();
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(material(parts[2]), ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int index = Integer.parseInt(parts[3]);
            if (index < 0 || index >= renderer.getPageCount()) throw new IllegalArgumentException();
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                // The longer side is scaled to 1800 px with a cap of 2x. A 612×792 page gives
                // 1800/792 ≈ 2.27, capped to 2, so 1224×1584. A 1000×1400 page gives 1.2857, so
                // 1285×1800.
                float scale = Math.min(2f, 1800f / Math.max(page.getWidth(), page.getHeight()));
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                // The renderer draws only the page content, so the bitmap is first filled white so
                // blank areas don't come out transparent in the PNG.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PNG is lossless, so the quality value of 100 has no effect. recycle frees the
                // pixel memory right after encoding instead of waiting for garbage collection.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer); bitmap.recycle();
                return response("image/png", buffer.toByteArray(), 200);
            }
        }
    }
    /**
     * Renders in the same way as pdf, but the descriptor comes from StudySource for the key. The
     * interceptor's regex has already ensured the path splits into four parts and that the page
     * part is all digits.
     */
    private WebResourceResponse sourcePdf(String path) throws Exception {
        String[] parts = path.split("/");
        try (ParcelFileDescriptor descriptor = StudySource.descriptor(this, parts[2]); PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int index = Integer.parseInt(parts[3]);
            if (index < 0 || index >= renderer.getPageCount()) throw new IllegalArgumentException();
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                float scale = Math.min(2f, 1800f / Math.max(page.getWidth(), page.getHeight()));
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (page.getWidth() * scale)), Math.max(1, (int) (page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer); bitmap.recycle();
                return response("image/png", buffer.toByteArray(), 200);
            }
        }
    }
    /**
     * The result's toString is inserted as a JavaScript literal. JSONObject and JSONArray
     * serialize as valid literals, and null becomes null. The id and the error are quoted. For
     * example, reply("a1", {"ok":true}, null) runs window.sermodeReply("a1",{"ok":true},null) on
     * the UI thread, or nothing at all if the WebView is gone.
     */
    private void reply(String id, Object result, String error) {
        String value = result == null ? "null" : result.toString();
        String call = "window.sermodeReply(" + JSONObject.quote(id) + "," + value + "," + (error == null ? "null" : JSONObject.quote(error)) + ")";
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(call, null); });
    }
    /**
     * Runs on the executor Bridge.request picked. Each branch either replies itself or hands a
     * reply to a UI-thread task. Any exception is caught at the end and turned into an error
     * reply.
     */
    private void dispatch(String id, String type, String payload) {
        try {
            JSONObject request = new JSONObject(payload);
            // Requests that touch account data carry the account id the page last saw. If it
            // differs from the current profile, the request fails with a message shown as it is.
            // The field is then removed so it doesn't reach the store or the file calls.
            if (type.matches("load|write|writeConditional|removeFile|forgetStudySource")) {
                CloudCredentials credentials = new CloudCredentials(this);
                String expected = request.optString("_accountId");
                String current = credentials.profile().optString("id");
                if (!expected.equals(current)) throw new IllegalArgumentException("계정이 변경되었습니다. 화면을 다시 열어 주세요.");
                request.remove("_accountId");
            }
            // Notion-related requests first need cloud.requireAdmin. An IllegalArgumentException
            // goes on to the outer catch, where its message is shown. Any other failure gets the
            // admin-verify error and returns without running the action.
            if (type.matches("notion|registerNotionToken|openNotionSettings|beginNotionLogin|selectNotionPage|disconnect")) try { cloud.requireAdmin(); } catch (IllegalArgumentException error) { throw error; } catch (Exception error) { reply(id, null, "관리자 인증 서버에 연결하지 못했습니다. 연결을 확인한 뒤 다시 시도해 주세요. [ADMIN_VERIFY]"); return; }
            switch (type) {
                // "paged" loads rows after a cursor for a given revision; otherwise the whole
                // Store is returned.
                case "load": reply(id, request.optBoolean("paged") ? store.loadRows(request.optString("after"), request.optString("revision")) : store.load(), null); break;
                case "write": store.write(request); reply(id, new JSONObject().put("ok", true), null); break;
                // Merges several sources into one object. Later puts replace earlier keys with the
                // same name, so the cloud and update settings override the Notion fields if names
                // collide.
                case "config": {
                    JSONObject value = new CloudCredentials(this).admin() ? notion.configuration() : new JSONObject().put("configured", false).put("authenticated", false);
                    JSONObject account = cloud.configuration();
                    Iterator<String> names = account.keys();
                    while (names.hasNext()) { String name = names.next(); value.put(name, account.get(name)); }
                    // smallestScreenWidthDp is 0 when it is undefined, and then "phone" is left
                    // out. Otherwise, widths below 600 dp count as a phone.
                    int smallest = getResources().getConfiguration().smallestScreenWidthDp;
                    if (smallest > 0) value.put("phone", smallest < 600);
                    value.put("startupRecoverySupport", true).put("startupRecovery", safeStartup)
                    .put("feedbackConfigured", FeedbackClient.configured(this));
                    if (!safeStartup) {
                        value.put("publicResourcesVersion", 3).put("dynamicBuiltinCatalog", true)
                        .put("backgroundBuiltinDownloads", true)
                        .put("builtinCatalog", BuiltinDownload.publicCatalog(BuiltinDownload.catalog(this)));
                    }
                    JSONObject updates = appUpdates.config();
                    Iterator<String> updateNames = updates.keys();
                    while (updateNames.hasNext()) { String name = updateNames.next(); value.put(name, updates.get(name)); }
                    reply(id, value, null); break;
                }
                case "startupStage": StartupRecovery.stage(this, request.optString("stage")); reply(id, new JSONObject().put("ok", true), null); break;
                case "startupFailed": StartupRecovery.failed(this, request.optString("kind", "Error")); reply(id, new JSONObject().put("ok", true), null); break;
                // Clears the watchdog before StartupRecovery.ready, so a slow write can't race the
                // 45-second timeout into a redirect.
                case "startupReady": startupReady = true; startupWatchdog.removeCallbacksAndMessages(null); StartupRecovery.ready(this); reply(id, new JSONObject().put("ok", true), null); break;
                // No reply is sent, because the activity finishes.
                case "openStartupRecovery": runOnUiThread(() -> openRecovery("")); break;
                case "startBuiltinDownload": {
                    String jobId = request.getString("jobId");
                    // The job is prepared on the resourceControl thread, then the service is
                    // launched from the UI thread. If the launch fails, the job is marked as
                    // failed and an error reply is sent instead of the status.
                    JSONObject status = ResourceDownloadService.prepare(this, jobId, request.getString("id"), request.getString("expectedHash"));
                    runOnUiThread(() -> {
                        try {
                            ResourceDownloadService.launch(this, jobId);
                            reply(id, status, null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isFinishing() && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                android.content.SharedPreferences preferences = getSharedPreferences("resource-download-ui", MODE_PRIVATE);
                                // The flag is saved before the permission dialog opens, so the
                                // prompt comes up at most once even if the user dismisses it.
                                if (!preferences.getBoolean("notificationAsked", false)) {
                                    // Ask for notification permission once; failures here don't affect the download.
                                    try {
                                        preferences.edit().putBoolean("notificationAsked", true).apply();
                                        requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 45);
                                    } catch (Exception ignored) {}
                                }
                            }
                        } catch (Exception error) {
                            try { ResourceDownloadService.jobs(this).startFailed(jobId); } catch (Exception ignored) {}
                            reply(id, null, "다운로드를 시작하지 못했습니다. 앱 화면에서 다시 시도해 주세요. [자료:START]");
                        }
                    });
                    break;
                }
                case "builtinDownloadStatus": reply(id, ResourceDownloadService.jobs(this).status(), null); break;
                case "cancelBuiltinDownload": reply(id, ResourceDownloadService.cancel(this, request.getString("jobId")), null); break;
                case "builtinDownloadResult": reply(id, ResourceDownloadService.jobs(this).result(request.getString("jobId")), null); break;
                case "acknowledgeBuiltinDownload": reply(id, ResourceDownloadService.acknowledge(this, request.getString("jobId")), null); break;
                case "checkAppUpdate": reply(id, appUpdates.check(), null); break;
                case "appUpdateStatus": reply(id, appUpdates.status(), null); break;
                case "cancelAppUpdate": appUpdates.cancel(request.optString("jobId")); reply(id, new JSONObject().put("ok", true), null); break;
                case "downloadAppUpdate": {
                    String jobId = request.getString("jobId");
                    // Progress goes to window.sermodeAppUpdateProgress. The && guard skips the
                    // call if the page doesn't define it.
                    JSONObject status = appUpdates.download(request.getInt("versionCode"), jobId,
                        (value, total, stage) -> runOnUiThread(() -> {
                            if (web != null) web.evaluateJavascript("window.sermodeAppUpdateProgress&&window.sermodeAppUpdateProgress("
                                + JSONObject.quote(jobId) + "," + value + "," + total + "," + JSONObject.quote(stage) + ")", null);
                        }));
                    reply(id, status, null);
                    break;
                }
                case "openAppUpdatePermission": runOnUiThread(() -> {
                    try {
                        // externalActivity is set before the settings screen starts, so onStop
                        // doesn't run background sync; it is reset if the start throws. Result
                        // codes 43 and 44 reach onActivityResult but are ignored there.
                        externalActivity = true;
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), 43);
                        reply(id, new JSONObject().put("ok", true), null);
                    } catch (Exception error) {
                        externalActivity = false;
                        reply(id, null, "설정 화면을 열지 못했습니다. 기기 설정에서 Sermode의 앱 설치를 허용해 주세요.");
                    }
                }); break;
                case "installAppUpdate": {
                    // Without install permission no intent is built; the page gets
                    // permissionNeeded and can send openAppUpdatePermission.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        reply(id, new JSONObject().put("permissionNeeded", true), null); break;
                    }
                    Intent installer = appUpdates.installer(request.getInt("versionCode"));
                    runOnUiThread(() -> {
                        try {
                            externalActivity = true;
                            startActivityForResult(installer, 44);
                            reply(id, new JSONObject().put("opened", true), null);
                        } catch (Exception error) {
                            externalActivity = false;
                            reply(id, null, "설치 화면을 열지 못했습니다. 기기의 앱 설치 설정을 확인해 주세요.");
                        }
                    }); break;
                }
                case "submitFeedback": reply(id, FeedbackClient.submit(this, request), null); break;
                case "cloudAuth": {
                    // Only one manual session may hold SyncRuntime at a time. scheduled makes sure
                    // endManual runs exactly once: in the disk task's finally once that task is
                    // queued, or in the outer finally if cloud.auth throws first.
                    if (!SyncRuntime.beginManual()) throw new IllegalArgumentException("동기화를 마친 뒤 로그인해 주세요.");
                    boolean scheduled = false;
                    try {
                        JSONObject result = cloud.auth(request);
                        disk.execute(() -> {
                            try {
                                // A successful sign-in, or a logout, activates the Store for the
                                // new profile. The swap happens before the old Store is closed,
                                // and it runs on the disk executor, where most store requests run.
                                // If activation fails, the old Store stays in use.
                                if (result.getInt("status") < 300 && (result.getJSONObject("body").has("user")
                                    || "logout".equals(request.optString("action")))) {
                                    Store activated = AccountStorage.activate(this, new CloudCredentials(this).profile());
                                    Store previous = store;
                                    store = activated;
                                    previous.close();
                                }
                                reply(id, result, null);
                            } catch (Exception error) {
                                reply(id, null, "계정의 저장 공간을 준비하지 못했습니다. 기존 데이터는 보존했습니다.");
                            } finally { SyncRuntime.endManual(); }
                        });
                        scheduled = true;
                    } finally { if (!scheduled) SyncRuntime.endManual(); }
                    break;
                }
                case "cloudRequest": reply(id, cloud.request(request), null); break;
                case "researchRequest": reply(id, cloud.research(request), null); break;
                case "legacyNotion": reply(id, cloud.legacy(request), null); break;
                case "registerNotionToken":
                    if (!SyncRuntime.beginManual()) throw new IllegalArgumentException("동기화를 마친 뒤 토큰을 등록해 주세요.");
                    try { reply(id, notion.registerToken(request.optString("token")), null); } finally { SyncRuntime.endManual(); }
                    break;
                case "openNotionSettings": runOnUiThread(() -> { externalActivity = true; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.notion.com/developers/connections"))); }); reply(id, new JSONObject().put("ok", true), null); break;
                case "beginNotionLogin": { Uri authorization = notion.beginLogin(); runOnUiThread(() -> { externalActivity = true; startActivity(new Intent(Intent.ACTION_VIEW, authorization)); }); reply(id, new JSONObject().put("ok", true), null); break; }
                case "selectNotionPage": {
                    String value = request.getString("page");
                    // Accepts 32 to 36 hexadecimal digits or dashes; anything else fails with a
                    // message shown to the user.
                    if (!value.matches("[a-fA-F0-9-]{32,36}")) throw new IllegalArgumentException("페이지를 확인해 주세요.");
                    secrets.page(value); reply(id, new JSONObject().put("ok", true), null); break;
                }
                // busy is true when another manual session already holds SyncRuntime; then the
                // page must not call endManualSync for it.
                case "beginManualSync": reply(id, new JSONObject().put("busy", !SyncRuntime.beginManual()), null); break;
                case "endManualSync": SyncRuntime.endManual(); reply(id, new JSONObject().put("ok", true), null); break;
                // Shares the once-per-session flag with onStop, so the page asking and the app
                // stopping schedule only one sync between them.
                case "scheduleExitSync": if (!exitScheduledForSession) { exitScheduledForSession = true; SyncRuntime.schedule(this); } reply(id, new JSONObject().put("ok", true), null); break;
                // The reply is posted to the UI queue before finishAndRemoveTask, so the page's
                // callback runs first.
                case "exit": reply(id, new JSONObject().put("ok", true), null); runOnUiThread(this::finishAndRemoveTask); break;
                case "disconnect": secrets.save("", ""); reply(id, new JSONObject().put("ok", true), null); break;
                case "notion": reply(id, notion.request(request), null); break;
                case "downloadBuiltin": {
                    String builtinId = request.getString("id");
                    BuiltinDownload.Progress progress = new BuiltinDownload.Progress() {
                        // Item-count progress is reported as the "processing" stage of byte
                        // progress, so the page gets both through one callback.
                        public void update(int done, int total) { transfer("processing", done, total); }
                        public void transfer(String stage, long done, long total) { runOnUiThread(() -> {
                            if (web != null) web.evaluateJavascript("window.sermodeBuiltinProgress&&window.sermodeBuiltinProgress(" + JSONObject.quote(builtinId) + "," + done + "," + total + "," + JSONObject.quote(stage) + ")", null);
                        }); }
                    };
                    reply(id, BuiltinDownload.download(this, builtinId, request.optString("expectedHash"), progress), null);
                    break;
                }
                case "fetchBuiltinCatalog":
                    reply(id, BuiltinDownload.refreshCatalog(this), null); break;
                case "downloadComparisonAlignment":
                    reply(id, BuiltinDownload.downloadAlignment(this, request.getString("id"), request.getString("workId"),
                        request.getString("expectedHash")), null); break;
                case "wordDataStatus": {
                    String language = request.getString("language");
                    reply(id, new JSONObject().put("ready", OriginalWordData.ready(getFilesDir(), language))
                        .put("audioReady", OriginalWordData.audioReady(getFilesDir(), language)), null);
                    break;
                }
                case "downloadWordData":
                    OriginalWordData.install(getFilesDir(), request.getString("language"));
                    reply(id, new JSONObject().put("ready", true), null);
                    break;
                case "downloadWordAudio":
                    OriginalWordData.installAudio(getFilesDir(), request.getString("language"));
                    reply(id, new JSONObject().put("ready", true), null);
                    break;
                case "copyReaderWord": {
                    String value = request.getString("text");
                    // The text must be 1 to 128 characters and not all whitespace. The clipboard
                    // is set on the UI thread, and the reply is sent from there.
                    if (value.trim().isEmpty() || value.length() > 128)
                        throw new IllegalArgumentException("복사할 단어를 선택해 주세요.");
                    runOnUiThread(() -> {
                        ClipboardManager clipboard = getSystemService(
                            ClipboardManager.class);
                        if (clipboard == null) reply(id, null, "클립보드를 열지 못했습니다.");
                        else {
                            clipboard.setPrimaryClip(ClipData.newPlainText("Sermode", value));
                            reply(id, new JSONObject(), null);
                        }
                    });
                    break;
                }
                case "speakReaderWord": {
                    String language = request.getString("language"), text = request.getString("text");
                    // The reply is sent when ReaderSpeech reports a status, not when this case
                    // ends.
                    runOnUiThread(() -> readerSpeech.speak(language, text, status -> {
                        try { reply(id, new JSONObject().put("status", status), null); }
                        catch (JSONException error) { reply(id, null, "발음을 재생하지 못했습니다."); }
                    }));
                    break;
                }
                case "readBuiltinPage":
                    // Every file-reading case sends its name through material, so only valid
                    // hash-named files in the materials folder can be read.
                    reply(id, BuiltinDownload.page(material(request.getString("file")), request.getInt("page")), null); break;
                case "readPersonalFile":
                    reply(id, new JSONObject().put("text", PersonalFile.read(material(request.getString("file")))), null); break;
                case "savePersonalFile":
                    reply(id, PersonalFile.save(new File(getFilesDir(), "materials"), request.getString("text"), request.getString("kind")), null); break;
                case "readStudyPage":
                    reply(id, StudyResource.page(material(request.getString("file")), request.getInt("page")), null); break;
                case "searchStudyResource":
                    reply(id, StudyResource.search(material(request.getString("file")), request.optString("query"), request.optString("scope", "all"),
                    request.optInt("offset", 0), request.optInt("limit", 12), request.optBoolean("lexicon", false),
                    request.optBoolean("lexiconExact"), request.optJSONArray("lexiconCodes")), null); break;
                case "checkStudySource":
                    reply(id, new JSONObject().put("available",
                    StudySource.available(this, request.optString("sourceKey"))), null); break;
                case "forgetStudySource":
                    // Account-checked like removeFile: the source is forgotten only when no other
                    // account references it, and the reply is ok either way.
                    if (!AccountStorage.referencedElsewhere(this, request.optString("sourceKey")))
                    StudySource.forget(this, request.optString("sourceKey"));
                    reply(id, new JSONObject().put("ok", true), null); break;
                case "fetchTranslationCatalog": reply(id, ReferenceTranslation.catalog(), null); break;
                case "downloadTranslationPart": reply(id, ReferenceTranslation.download(this, request), null); break;
                case "readTranslationPart": reply(id, ReferenceTranslation.read(material(request.getString("file"))), null); break;
                case "searchResource":
                    reply(id, ResourceSearch.search(material(request.getString("file")), request.optString("query"), request.optLong("offset", 0),
                    request.optInt("limit", 6), request.optBoolean("lexicon", false), request.optBoolean("lexiconExact"),
                    request.optJSONArray("lexiconCodes")), null); break;
                case "openPublicSource": {
                    String url = BuiltinDownload.publicURL(this, request.getString("key"));
                    runOnUiThread(() -> { externalActivity = true; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); });
                    reply(id, new JSONObject().put("ok", true), null); break;
                }
                case "openLicenseWebsite": {
                    String url = LegalNotices.website(this, request.getString("id"));
                    runOnUiThread(() -> { externalActivity = true; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); });
                    reply(id, new JSONObject().put("ok", true), null); break;
                }
                case "exportLicenseSource": {
                    String sourceId = request.getString("id");
                    // Only one source id is accepted. onActivityResult copies that source's bytes
                    // into the file the user chooses.
                    if (!"liberation-fonts-1.07.4".equals(sourceId))
                        throw new IllegalArgumentException("지원하지 않는 소스 파일입니다.");
                    JSONObject exportRequest = new JSONObject().put("publicSourceId", sourceId)
                        .put("name", "liberation-fonts-1.07.4.tar.gz").put("mime", "application/gzip");
                    runOnUiThread(() -> export(id, exportRequest)); break;
                }
                case "exportPublicData": {
                    String publicId = request.getString("id");
                    JSONObject entry = BuiltinDownload.entry(this, publicId);
                    if (!BuiltinDownload.exportAllowed(entry))
                        throw new IllegalArgumentException("이 자료는 파일 저장이 허용되지 않습니다.");
                    // Entries of kind "bible" are saved as ".sermode.json" JSON; all others as
                    // ".txt" plain text.
                    boolean json = entry.getString("kind").equals("bible");
                    JSONObject exportRequest = new JSONObject().put("publicDataId", publicId)
                        .put("name", publicId + (json ? ".sermode.json" : ".txt"))
                        .put("mime", json ? "application/json" : "text/plain");
                    runOnUiThread(() -> export(id, exportRequest)); break;
                }
                case "downloadBible": {
                    String version = request.getString("id");
                    List<SwordReader.Verse> verses = BibleDownload.download(version);
                    JSONArray output = new JSONArray();
                    for (SwordReader.Verse verse : verses) output.put(new JSONObject().put("book", verse.book)
                        .put("chapter", verse.chapter).put("verse", verse.verse).put("text", verse.text));
                    // edition is "2020" only for the id "NASB2020"; every other id reports "1995".
                    reply(id, new JSONObject().put("id", version).put("name", "NASB")
                        .put("edition", version.equals("NASB2020") ? "2020" : "1995").put("verses", output), null); break;
                }
                case "openBibleSource": {
                    // Chooses one of two fixed pages by the "source" field; anything other than
                    // "crosswire" opens the second one.
                    String url = "crosswire".equals(request.optString("source"))
                        ? "https://wiki.crosswire.org/Official_and_Affiliated_Module_Repositories#Lockman_Foundation"
                        : "https://www.lockman.org";
                    runOnUiThread(() -> { externalActivity = true; startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); });
                    reply(id, new JSONObject().put("ok", true), null); break;
                }
                case "keepAwake": runOnUiThread(() -> { if (request.optBoolean("on")) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }); reply(id, new JSONObject().put("ok", true), null); break;
                // pick, printManuscript and export start activities or touch views, so they run on
                // the UI thread and reply later.
                case "pick": runOnUiThread(() -> pick(id, request.optString("kind", "resource"))); break;
                case "printManuscript": runOnUiThread(() -> printManuscript(id, request)); break;
                case "export": runOnUiThread(() -> export(id, request)); break;
                case "removeFile":
                    if (!AccountStorage.referencedElsewhere(this, request.getString("file")))
                    MaterialCleanup.remove(getFilesDir(), request.getString("file"));
                    reply(id, new JSONObject().put("ok", true), null); break;
                case "removeBuiltinCache":
                    BuiltinDownload.removeCached(this, request.getString("id"));
                    reply(id, new JSONObject().put("ok", true), null); break;
                case "checkFiles": reply(id, MaterialCleanup.check(getFilesDir(), request.getJSONArray("files")), null); break;
                default: throw new IllegalArgumentException("지원하지 않는 요청입니다.");
            }
        } catch (Exception error) {
            // IllegalArgumentException messages are written for users and shown as they are. Other
            // errors get a message chosen by request type, so internal exception text never
            // reaches the page.
            String message = error instanceof IllegalArgumentException ? error.getMessage()
                : type.equals("notion") ? "Notion 요청을 준비하지 못했습니다. 연결 설정을 확인해 주세요. [NOTION_NATIVE]"
                : type.matches("cloudAuth|cloudRequest|legacyNotion")
                    ? "계정 서버에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요. 원고는 이 기기에 보존됩니다."
                    : "작업을 완료하지 못했습니다. 저장 공간·파일·연결 상태를 확인해 주세요.";
            reply(id, null, message);
        }
    }
    private void pick(String id, String kind) {
        // Only one picker at a time. A second pick gets an error reply and the first keeps its
        // slot.
        if (!pendingPick.isEmpty()) { reply(id, null, "이미 파일을 선택하고 있습니다."); return; }
        pendingPick = id + "|" + kind;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("*/*"); intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Study sources are limited to PDFs and ask for a persistable read grant, so the file
        // stays readable by URI after this session.
        if (kind.equals("studySource")) {
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        if (kind.equals("manuscripts")) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        externalActivity = true; startActivityForResult(intent, 41);
    }
    private void printManuscript(String id, JSONObject request) {
        // Created on first use and attached to the WebView's parent FrameLayout. It is reused for
        // later prints.
        if (manuscriptPrinter == null) manuscriptPrinter = new ManuscriptPrinter(this, (FrameLayout) web.getParent());
        manuscriptPrinter.start(request.optString("name", "설교 원고"), request.optString("mode", "print"), request.optString("html", ""),
            new ManuscriptPrinter.Listener() {
                public void beforeOpen() { externalActivity = true; }
                public void opened(String mode) {
                    try { reply(id, new JSONObject().put("ok", true).put("opened", true).put("mode", mode), null); }
                    catch (JSONException error) { reply(id, null, "인쇄 창을 열었습니다. 원고를 확인해 주세요."); }
                }
                // externalActivity is cleared only if the printer is no longer active, so a print
                // screen still open keeps onStop from backgrounding.
                public void failed(String message) { if (!manuscriptPrinter.active()) externalActivity = false; reply(id, null, message); }
            });
    }
    private void export(String id, JSONObject payload) {
        // Only one save dialog at a time. The payload is kept until the result arrives. Default
        // type is text/plain and default name sermon.md.
        if (!pendingExport.isEmpty()) { reply(id, null, "먼저 열린 저장 창을 마쳐 주세요."); return; }
        externalActivity = true; pendingExport = id; exportPayload = payload;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType(payload.optString("mime", "text/plain")); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE, payload.optString("name", "sermon.md")); startActivityForResult(intent, 42);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 41) {
            // pendingPick is cleared before anything else so a new pick can start even if the
            // import fails. A cancel replies with an empty object, not an error.
            String source = pendingPick; pendingPick = ""; if (source.isEmpty()) return;
            String[] parts = source.split("\\|", 2);
            if (result != RESULT_OK || data == null) { reply(parts[0], new JSONObject(), null); return; }
            if (parts[1].equals("manuscripts")) {
                // With multiple selection the URIs come in ClipData; a single choice may arrive
                // only as getData. Selections over ManuscriptReader.MAX_FILES are refused before
                // any file is read.
                ArrayList<Uri> uris = new ArrayList<>(); ClipData clips = data.getClipData();
                if (clips != null) {
                    if (clips.getItemCount() > ManuscriptReader.MAX_FILES) { reply(parts[0], null, "기존 원고는 한 번에 10개까지 가져올 수 있습니다. 파일을 다시 선택해 주세요."); return; }
                    for (int index = 0; index < clips.getItemCount(); index += 1) uris.add(clips.getItemAt(index).getUri());
                } else if (data.getData() != null) uris.add(data.getData());
                imports.execute(() -> {
                    try { reply(parts[0], importManuscripts(uris), null); }
                    catch (Exception error) { reply(parts[0], null, error instanceof IllegalArgumentException ? error.getMessage() : "선택한 원고를 읽지 못했습니다. 파일을 다시 선택해 주세요."); }
                });
            } else {
                Uri uri = data.getData();
                imports.execute(() -> {
                    try {
                        JSONObject file;
                        if (parts[1].equals("studySource")) {
                            String displayName = "";
                            // The display name is read here because StudySource.connect needs it
                            // together with the result's grant flags.
                            Cursor cursor = getContentResolver().query(
                                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                            if (cursor != null) try { if (cursor.moveToFirst()) displayName = cursor.getString(0); }
                            finally { cursor.close(); }
                            file = StudySource.connect(this, uri, data.getFlags(), displayName);
                        }
                        else file = importFile(uri, parts[1]);
                        reply(parts[0], file, null);
                    }
                    catch (Exception error) { reply(parts[0], null, error instanceof IllegalArgumentException ? error.getMessage() : "문서를 읽지 못했습니다. 파일 형식을 확인해 주세요."); }
                });
            }
            return;
        }
        // Save result. The state is cleared first, and the write runs on disk. Public data and the
        // license source are streamed in 32 KB chunks; any other payload writes its "text" field
        // as UTF-8.
        if (request != 42) return; String source = pendingExport; pendingExport = ""; JSONObject file = exportPayload; exportPayload = null;
        if (result != RESULT_OK || data == null) { reply(source, new JSONObject(), null); return; }
        Uri uri = data.getData();
        disk.execute(() -> {
            try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                if (file.has("publicDataId")) BuiltinDownload.exportPublic(this, file.getString("publicDataId"), output);
                else if (file.has("publicSourceId"))
                    try (InputStream input = LegalNotices.fontSource(this, file.getString("publicSourceId"))) {
                        byte[] buffer = new byte[32768]; int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                else output.write(file.getString("text").getBytes(StandardCharsets.UTF_8));
                reply(source, new JSONObject().put("ok", true), null);
            } catch (Exception error) { reply(source, null, "파일을 저장하지 못했습니다."); }
        });
    }
    // Signals that the combined size of one manuscript selection exceeded its limit.
    private static final class BatchTooLarge extends IOException {}
    /**
     * Reads each picked manuscript into a JSON entry. A failure inside one file becomes an entry
     * with an "error" field and the others still import. Only BatchTooLarge, when the batch passes
     * MAX_BATCH_BYTES, ends the whole import.
     */
    private JSONObject importManuscripts(List<Uri> uris) throws Exception {
        if (uris.size() > ManuscriptReader.MAX_FILES) throw new IllegalArgumentException("기존 원고는 한 번에 10개까지 가져올 수 있습니다.");
        JSONArray files = new JSONArray();
        // total counts bytes across all files. html counts formatted characters across the batch,
        // capped at 8,000,000.
        long total = 0, html = 0;
        for (Uri uri : uris) {
            JSONObject value = new JSONObject(); String name = "document";
            try {
                if (uri == null) throw new IllegalArgumentException("선택한 파일의 위치를 읽지 못했습니다.");
                Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
                if (cursor != null) try {
                    if (cursor.moveToFirst()) {
                        String found = cursor.getString(0); if (found != null && !found.isEmpty()) name = found;
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // When the provider reports a SIZE, an oversized file is refused before
                        // any of it is read. The streaming check below still applies when the size
                        // is missing or wrong.
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex) && cursor.getLong(sizeIndex) > ManuscriptReader.MAX_FILE_BYTES)
                            throw new IllegalArgumentException("파일은 한 개당 24MB까지 가져올 수 있습니다.");
                    }
                } finally { cursor.close(); }
                if (name.length() > 300) name = name.substring(0, 300);
                value.put("name", name).put("format", ManuscriptReader.extension(name));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException();
                    byte[] bytes = new byte[32768]; int read;
                    while ((read = input.read(bytes)) != -1) {
                        total += read;
                        // The batch limit is checked before the per-file limit. Its exception is a
                        // BatchTooLarge, which the catch turns into a batch-wide error instead of
                        // a per-file one.
                        if (total > ManuscriptReader.MAX_BATCH_BYTES) throw new BatchTooLarge();
                        if (buffer.size() + read > ManuscriptReader.MAX_FILE_BYTES)
                            throw new IllegalArgumentException("파일은 한 개당 24MB까지 가져올 수 있습니다.");
                        buffer.write(bytes, 0, read);
                    }
                }
                ManuscriptReader.Content content = ManuscriptReader.read(buffer.toByteArray(), name);
                JSONArray warnings = new JSONArray(content.warnings);
                value.put("size", buffer.size()).put("format", content.format).put("text", content.text);
                if (content.rtfHeader != null) value.put("rtfHeader", new JSONObject()
                    .put("type", "logos-sermon-v1").put("title", content.rtfHeader.title)
                    .put("speaker", content.rtfHeader.speaker).put("subjects", content.rtfHeader.subjects)
                    .put("description", content.rtfHeader.description)
                    .put("textStart", content.rtfHeader.textStart)
                    .put("htmlStart", content.rtfHeader.htmlStart));
                if (!content.html.isEmpty()) {
                    // Formatting is kept until the batch budget runs out. For example, HTML of 5M,
                    // 2M and 3M characters: the first two keep theirs (7M in total), and the
                    // third, which would reach 10M, is imported as text with a warning.
                    if (html + content.html.length() <= 8_000_000) {
                        value.put("html", content.html); html += content.html.length();
                    } else warnings.put("한 번에 가져온 서식의 양이 많아 이 파일은 텍스트로 가져옵니다. 서식을 유지하려면 파일을 나누어 선택해 주세요.");
                }
                value.put("warnings", warnings);
            } catch (BatchTooLarge error) {
                throw new IllegalArgumentException("한 번에 선택한 원고는 합계 60MB까지 가져올 수 있습니다. 파일을 나누어 선택해 주세요.");
            } catch (Exception error) {
                value = new JSONObject().put("name", name).put("format", ManuscriptReader.extension(name))
                    .put("error", error instanceof IllegalArgumentException ? error.getMessage()
                    : "문서 내용을 읽지 못했습니다. 원본 프로그램에서 다시 저장해 주세요.");
            }
            files.put(value);
        }
        return new JSONObject().put("files", files);
    }
    /**
     * Imports one picked file. The extension comes after the last dot, lowercased, so
     * "Notes.Final.MD" gives "md"; a name without a dot counts as "txt". Kinds other than
     * "resource" return UTF-8 text up to 24,000,000 bytes.
     */
    private JSONObject importFile(Uri uri, String kind) throws Exception {
        Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        String name = "document"; try { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } finally { if (cursor != null) cursor.close(); }
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "txt";
        // Size limits: resource JSON and sermode-study use StudyResource.MAX_BYTES, other
        // resources 100,000,000 bytes, and every other kind 24,000,000 bytes.
        long limit = kind.equals("resource") ? (extension.equals("json") || extension.equals("sermode-study") ? StudyResource.MAX_BYTES : 100_000_000) : 24_000_000;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = getContentResolver().openInputStream(uri)) { byte[] chunk = new byte[32768]; int read; while ((read = input.read(chunk)) != -1) { if (buffer.size() + (long) read > limit) throw new IllegalArgumentException("파일 크기 한도를 초과했습니다."); buffer.write(chunk, 0, read); } }
        byte[] bytes = buffer.toByteArray(); JSONObject value = new JSONObject().put("name", name).put("size", bytes.length);
        if (!kind.equals("resource")) return value.put("text", new String(bytes, StandardCharsets.UTF_8));
        if (extension.equals("json") || extension.equals("sermode-study"))
            return StudyResource.install(bytes, new File(getFilesDir(), "materials"), name);
        if (!Arrays.asList("pdf", "docx", "txt", "md", "html", "htm", "epub").contains(extension)) throw new IllegalArgumentException("PDF·DOCX·TXT·MD·HTML·EPUB을 지원합니다. DOC는 DOCX나 PDF로 변환해 주세요.");
        // Files are named by content: the SHA-256 of the bytes plus the extension. Identical bytes
        // map to the same file and are stored only once.
        String hash = hex(MessageDigest.getInstance("SHA-256").digest(bytes)); String safeName = hash + "." + extension;
        File directory = new File(getFilesDir(), "materials"); if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        File output = new File(directory, safeName);
        if (!output.exists()) {
            // Bytes go to a temp file in the same folder, are synced to disk, and are then
            // renamed. A crash never leaves a partial file under the final name, and an existing
            // file is never rewritten.
            File temp = File.createTempFile("import-", ".tmp", directory);
            try (FileOutputStream file = new FileOutputStream(temp)) { file.write(bytes); file.getFD().sync(); }
            if (!temp.renameTo(output)) { temp.delete(); throw new IOException(); }
        }
        value.put("hash", hash).put("format", extension).put("file", safeName).put("accessible", true);
        // PDFs report their page count; DOCX and EPUB report the extracted text and HTML. Text
        // formats are decoded as UTF-8 and limited to 2,000,000 characters.
        if (extension.equals("pdf")) { try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(descriptor)) { value.put("pages", renderer.getPageCount()); } }
        else if (extension.equals("docx") || extension.equals("epub")) { DocumentReader.Content document = DocumentReader.read(bytes, extension); value.put("text", document.text).put("html", document.html); }
        else {
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (text.length() > 2_000_000) throw new IllegalArgumentException("텍스트 문서는 200만 자까지 읽을 수 있습니다.");
            value.put("text", text);
        }
        return value;
    }
    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 becomes the 64-character names that
     * materialPath and the interceptor's routes expect.
     */
    private static String hex(byte[] value) { StringBuilder built = new StringBuilder(); for (byte item : value) built.append(String.format(Locale.ROOT, "%02x", item)); return built.toString(); }
    /**
     * Reads at most limit bytes, throwing IOException past that, and decodes the bytes as UTF-8.
     * The input stream is closed either way.
     */
    private static String readText(InputStream input, int limit) throws IOException { try (InputStream source = input; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { byte[] bytes = new byte[8192]; int read; while ((read = source.read(bytes)) != -1) { if (buffer.size() + read > limit) throw new IOException(); buffer.write(bytes, 0, read); } return buffer.toString("UTF-8"); } }
    /**
     * The call runs only when the page defines window.sermodeNotionConnected, which it uses as a
     * sign it is ready. The pending value is cleared only when the script returns true and no
     * newer call has replaced it; otherwise onPageFinished tries again.
     */
    private void notifyLogin(String call) {
        pendingLoginNotification = call;
        if (web != null) web.evaluateJavascript("(()=>{if(!window.sermodeNotionConnected)return false;" + call + ";return true})()", result -> {
            if ("true".equals(result) && pendingLoginNotification.equals(call)) pendingLoginNotification = "";
        });
    }
    private void handleLoginIntent(Intent intent) {
        // Only URIs that notion.accepts are handled. The data is cleared from the intent, so a
        // later look at the same intent doesn't complete the login twice.
        Uri uri = intent == null ? null : intent.getData();
        if (!notion.accepts(uri)) return;
        intent.setData(null);
        network.execute(() -> {
            // Defaults to the failure callback. It switches to the success callback only when both
            // the admin check and completeLogin succeed.
            String call = "window.sermodeNotionFailed&&window.sermodeNotionFailed()";
            try { cloud.requireAdmin(); notion.completeLogin(uri); call = "window.sermodeNotionConnected&&window.sermodeNotionConnected()"; }
            catch (Exception ignored) { }
            final String value = call;
            runOnUiThread(() -> notifyLogin(value));
        });
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the one that started the
        // activity.
        setIntent(intent);
        handleLoginIntent(intent);
    }
    /**
     * Coming back in the foreground clears externalActivity and the once-per-session flag, tells
     * SyncRuntime, and lets the page refresh. Nothing runs while the activity is redirecting to
     * recovery.
     */
    @Override protected void onResume() { super.onResume(); if (recoveryRedirect) return; externalActivity = false; exitScheduledForSession = false; SyncRuntime.resumed(this); if (web != null) web.evaluateJavascript("window.sermodeResume&&window.sermodeResume()", null); }
    /**
     * Asks the page to flush its state before the activity pauses.
     */
    @Override protected void onPause() { if (web != null) web.evaluateJavascript("window.sermodeFlush&&window.sermodeFlush()", null); super.onPause(); }
    @Override protected void onStop() {
        super.onStop();
        // Stopping counts as going to the background only if no recovery is under way, recovery
        // tools are inactive, the configuration isn't changing, and no external screen was opened
        // by this app.
        if (recoveryRedirect || StartupRecovery.toolsActive() || isChangingConfigurations() || externalActivity) return;
        SyncRuntime.foreground = false;
        if (web != null) web.evaluateJavascript("window.sermodeBackground&&window.sermodeBackground()", null);
        if (!safeStartup && !exitScheduledForSession) {
            exitScheduledForSession = true;
            // If scheduling throws, the failure is recorded on the Store through the disk executor
            // instead of reaching the lifecycle callback.
            try { SyncRuntime.schedule(this); }
            catch (Exception error) { disk.execute(() -> store.noteSyncFailure()); }
        }
    }
    /**
     * The page handles Back. The system default runs only when there is no WebView.
     */
    @Override public void onBackPressed() { if (web != null) web.evaluateJavascript("window.sermodeBack&&window.sermodeBack()", null); else super.onBackPressed(); }
    /**
     * Shuts down the update and research executors at once and lets the others finish queued work.
     * disk belongs to Store and stays running. The bridge is removed before the WebView is
     * destroyed, and any manual sync session is released.
     */
    @Override protected void onDestroy() { startupWatchdog.removeCallbacksAndMessages(null); if (manuscriptPrinter != null) manuscriptPrinter.close(); if (appUpdates != null) appUpdates.close(); updates.shutdownNow(); resourceControl.shutdown(); if (readerSpeech != null) readerSpeech.close(); if (web != null) { web.removeJavascriptInterface("SermodeNative"); web.destroy(); web = null; } SyncRuntime.endManual(); network.shutdown(); researchNetwork.shutdownNow(); imports.shutdown(); wordAudioDownload.shutdown(); super.onDestroy(); }
    /**
     * WebView calls these methods on its own background thread, not the UI thread, so any view
     * work is posted with runOnUiThread.
     */
    public final class Bridge {
        @JavascriptInterface public String initialTheme() { return UiAppearance.theme(MainActivity.this); }
        /**
         * An invalid theme is ignored. A valid one is saved right away and applied on the UI
         * thread unless the activity is redirecting to recovery.
         */
        @JavascriptInterface public void setAppearance(String theme) { if (!UiAppearance.valid(theme)) return; UiAppearance.remember(MainActivity.this, theme); runOnUiThread(() -> {
            if (!recoveryRedirect) UiAppearance.apply(getWindow(), root, web, theme);
        }); }
        @JavascriptInterface public void setReaderWordSelection(boolean enabled) { runOnUiThread(() -> { if (web != null) web.useAppSelectionMenu(enabled); }); }
        // Routes each request type to its own executor so slow work doesn't block other requests.
        @JavascriptInterface public void request(String id, String type, String payload) {
            // The id must be 1 to 80 letters, digits or hyphens. A call with a bad id is dropped
            // with no reply, since sermodeReply could not be matched to it.
            if (id == null || !id.matches("[a-zA-Z0-9-]{1,80}")) return;
            // Payloads over 32,000,000 characters get an error reply. The rest are routed as
            // follows: word audio to wordAudioDownload, research to researchNetwork, five
            // builtin-download control types to resourceControl, four update types to updates,
            // seven download or catalog types to imports, seven account, Notion and feedback types
            // to network, and everything else, including load, write and cancelAppUpdate, to disk.
            if (payload == null || payload.length() > 32_000_000) { reply(id, null, "한 번에 저장할 수 있는 크기를 초과했습니다. 원고를 내보낸 뒤 자료를 나누어 가져와 주세요."); return; }
            (type.equals("downloadWordAudio") ? wordAudioDownload : type.equals("researchRequest") ? researchNetwork : type.equals("startBuiltinDownload") || type.equals("builtinDownloadStatus") || type.equals("cancelBuiltinDownload") || type.equals("builtinDownloadResult") || type.equals("acknowledgeBuiltinDownload") ? resourceControl : type.equals("checkAppUpdate") || type.equals("appUpdateStatus") || type.equals("downloadAppUpdate") || type.equals("installAppUpdate") ? updates : type.equals("downloadWordData") || type.equals("downloadBible") || type.equals("downloadBuiltin") || type.equals("fetchBuiltinCatalog") || type.equals("downloadComparisonAlignment") || type.equals("fetchTranslationCatalog") || type.equals("downloadTranslationPart") ? imports : type.equals("legacyNotion") || type.equals("cloudAuth") || type.equals("cloudRequest") || type.equals("notion") || type.equals("beginNotionLogin") || type.equals("registerNotionToken") || type.equals("submitFeedback") ? network : disk).execute(() -> dispatch(id, type, payload));
        }
    }
}
