/*
 * Renders an HTML manuscript in a hidden, off-screen WebView and passes it to the Android print
 * framework, either to print or to save as a PDF. start checks its input, builds a WebView with
 * scripts, storage, file and network access turned off, puts a content policy into the HTML and
 * loads it. onPageFinished then waits for a visual state callback before openSystemDialog gives
 * PrintManager an adapter that wraps the WebView's own. Only one job runs at a time, marked by
 * printView being non-null. handedOff separates failures before the dialog opens, which reach the
 * listener, from later teardown, which release does without calling the listener.
 */
package org.dorvalix.sermode;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.util.Locale;

final class ManuscriptPrinter {
  /**
   * Callbacks for one job: beforeOpen runs just before the system dialog is requested, opened runs
   * after PrintManager returns a job and receives the mode given to start, and failed gets a
   * message shown to the user when the job ends before handoff.
   */
  interface Listener {
    void beforeOpen();
    void opened(String mode);
    void failed(String message);
  }
  private final Activity activity;
  private final FrameLayout owner;
  /**
   * Runs the load timeout on the main looper.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebView printView;
  private Listener listener;
  private Runnable timeout;
  /**
   * Set by the first onPageFinished of a job so that a repeated call does not queue a second
   * dialog.
   */
  private boolean loadingComplete;
  /**
   * True once PrintManager has accepted the job; after that, errors and the timeout no longer
   * report a failure.
   */
  private boolean handedOff;

  ManuscriptPrinter(Activity activity, FrameLayout owner) {
    this.activity = activity;
    this.owner = owner;
  }

  /**
   * A job counts as running from the creation of its WebView until release clears printView.
   */
  boolean active() { return printView != null; }

  void start(String title, String mode, String html, Listener callback) {
    // Each rejection below calls back at once and leaves all fields alone, so a running job is not
    // disturbed.
    if (active()) {
      callback.failed("열려 있는 인쇄 또는 PDF 저장 창을 먼저 마쳐 주세요.");
      return;
    }
    if (!mode.equals("print") && !mode.equals("pdf")) {
      callback.failed("출력 방식을 확인해 주세요.");
      return;
    }
    // Input over 4,000,000 characters, null input, or input that is only whitespace is refused
    // before any view is built.
    if (html == null || html.length() > 4000000 || html.trim().isEmpty()) {
      callback.failed("출력할 원고가 비어 있거나 너무 큽니다.");
      return;
    }
    if (activity.isFinishing() || activity.isDestroyed()) {
      callback.failed("화면을 다시 연 뒤 출력해 주세요.");
      return;
    }
    listener = callback;
    handedOff = false;
    loadingComplete = false;

    // Every control character, including CR, LF and tab, becomes a space, and the result is
    // trimmed; for example "Sunday\nSermon" becomes "Sunday Sermon". A null or blank title falls
    // back to the default, and the result is cut to 120 characters.
    String normalizedTitle = title == null ? "설교 원고" : title.replaceAll("[\\r\\n\\t\\p{Cntrl}]", " ").trim();
    if (normalizedTitle.isEmpty()) normalizedTitle = "설교 원고";
    if (normalizedTitle.length() > 120) normalizedTitle = normalizedTitle.substring(0, 120);
    final String jobName = normalizedTitle;

    try {
      printView = new WebView(activity);
      WebSettings settings = printView.getSettings();
      settings.setJavaScriptEnabled(false);
      settings.setDomStorageEnabled(false);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setBlockNetworkLoads(true);
      settings.setBlockNetworkImage(true);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setSupportMultipleWindows(false);
      settings.setTextZoom(100);
      settings.setUseWideViewPort(true);
      settings.setLoadWithOverviewMode(false);
      printView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      printView.setFocusable(false);
      printView.setClickable(false);
      // The view is added to owner, so it is attached and laid out, but alpha 0 and the negative
      // margins keep it unseen and out of reach of focus and accessibility.
      printView.setAlpha(0f);

      // Lay the view out at A4 size (794x1123 dp) but place it fully off screen.
      float density = activity.getResources().getDisplayMetrics().density;
      // With density 2.0 the view is 1588 by 2246 pixels and its margins are -1590 and -2248, so
      // it ends 2 pixels left of and above the owner's origin. Math.max keeps both sizes at least
      // 1.
      int rasterWidth = Math.max(1, Math.round(794f * density));
      int rasterHeight = Math.max(1, Math.round(1123f * density));
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rasterWidth, rasterHeight);
      params.leftMargin = -rasterWidth - 2;
      params.topMargin = -rasterHeight - 2;
      owner.addView(printView, params);

      printView.setWebViewClient(new WebViewClient() {
        // Every navigation is cancelled, so links in the manuscript can never replace the loaded
        // document.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          return true;
        }
        @SuppressWarnings("deprecation")
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
          return true;
        }
        // Only bundled woff2 fonts are served; every other request gets an empty response.
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          Uri uri = request.getUrl();
          String host = uri.getHost();
          String path = uri.getPath();
          // Only https requests to either local host with a path like /fonts/name.woff2 are
          // served, from the asset at fonts/name.woff2. The name cannot contain a slash, so it
          // stays inside fonts/. A missing asset falls through to the empty response.
          if ("https".equals(uri.getScheme())
              && ("print.sermode.local".equals(host) || "app.sermode.local".equals(host))
              && path != null && path.matches("/fonts/[a-zA-Z0-9_.-]+\\.woff2")) {
            try {
              return new WebResourceResponse("font/woff2", null, activity.getAssets().open(path.substring(1)));
            } catch (Exception ignored) {
            }
          }
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        @Override public void onPageFinished(WebView view, String url) {
          // Ignores callbacks from a view that has since been released, and any after the first
          // finish or after handoff.
          if (view != printView || loadingComplete || handedOff) return;
          loadingComplete = true;
          // Waits until the loaded content is ready to draw before the print adapter is created.
          // onComplete checks again because release may have run in the meantime.
          view.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
              if (view == printView && !handedOff) openSystemDialog(jobName, mode);
            }
          });
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          // Only a main-frame error ends the job; a failed font or other subresource is ignored.
          if (request.isForMainFrame() && !handedOff) fail("인쇄용 원고를 준비하지 못했습니다. 다시 시도해 주세요.");
        }
        // Returning true tells WebView the app has handled the render crash. Before handoff this
        // reports a failure; after handoff it only tears the view down.
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          if (view == printView) {
            if (!handedOff) fail("인쇄용 화면이 종료되었습니다. 원고를 나누어 다시 시도해 주세요.");
            else release();
          }
          return true;
        }
      });

      // Fires after 30 seconds and does nothing if the job was already handed off.
      timeout = () -> { if (!handedOff) fail("인쇄용 원고를 준비하는 시간이 초과되었습니다. 다시 시도해 주세요."); };
      handler.postDelayed(timeout, 30000L);

      // Inject a restrictive CSP and text-size settings right after <head>, or wrap the fragment.
      int headIndex = html.toLowerCase(Locale.ROOT).indexOf("<head>");
      String document;
      String csp = "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'; font-src https://print.sermode.local https://app.sermode.local; img-src data:; script-src 'none'; frame-src 'none'; connect-src 'none'; form-action 'none'; base-uri 'none'\">"
          + "<style>html,body{-webkit-text-size-adjust:100%;text-size-adjust:100%}</style>";
      if (headIndex >= 0) {
        int split = headIndex + 6;
        document = html.substring(0, split) + csp + html.substring(split);
      } else {
        document = "<!doctype html><html><head>" + csp + "</head><body>" + html + "</body></html>";
      }
      // Because the base URL is on a local host, relative font URLs resolve to the host that
      // shouldInterceptRequest serves and that font-src allows.
      printView.loadDataWithBaseURL("https://print.sermode.local/", document, "text/html", "UTF-8", null);
    } catch (Exception error) {
      fail("이 기기에서 인쇄 창을 열지 못했습니다. Android 인쇄 기능을 확인해 주세요.");
    }
  }

  /**
   * Requests A4 portrait with no margins and in colour. beforeOpen runs before print is called.
   * handedOff becomes true only after print returns a non-null job, and then the timeout is
   * cancelled and opened is called.
   */
  private void openSystemDialog(String jobName, String mode) {
    if (printView == null || handedOff) return;
    try {
      PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
      if (manager == null) throw new IllegalStateException();
      PrintDocumentAdapter delegate = printView.createPrintDocumentAdapter(jobName);
      // Wraps the WebView adapter so the off-screen view is released once printing finishes.
      PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
        @Override public void onStart() { delegate.onStart(); }
        @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
          delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }
        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
          delegate.onWrite(pages, destination, cancellationSignal, callback);
        }
        @Override public void onFinish() {
          // After handoff, this is where the off-screen view is destroyed. The finally block runs
          // release even if the delegate throws.
          try { delegate.onFinish(); } finally { release(); }
        }
      };
      PrintAttributes attributes = new PrintAttributes.Builder()
          .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
          .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
          .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
          .build();
      // Taken locally so that beforeOpen and opened both reach this job's listener, even if the
      // field is cleared in between.
      Listener target = listener;
      target.beforeOpen();
      if (manager.print(jobName, adapter, attributes) == null) throw new IllegalStateException();
      handedOff = true;
      if (timeout != null) handler.removeCallbacks(timeout);
      target.opened(mode);
    } catch (Exception error) {
      fail("이 기기에서 인쇄 창을 열지 못했습니다. Android 인쇄 기능을 확인해 주세요.");
    }
  }

  /**
   * Reads the listener and handedOff before release clears the listener, so the failure reaches
   * the job's own listener and is reported only before handoff.
   */
  private void fail(String message) {
    Listener target = listener;
    boolean completed = handedOff;
    release();
    if (!completed && target != null) target.failed(message);
  }

  /**
   * Can be called more than once: fields are cleared first, so a later call finds nothing to
   * remove. handedOff is left as it is and reset by the next start.
   */
  private void release() {
    if (timeout != null) handler.removeCallbacks(timeout);
    timeout = null;
    WebView view = printView;
    printView = null;
    listener = null;
    loadingComplete = false;
    if (view != null) {
      view.stopLoading();
      ViewGroup parent = (ViewGroup) view.getParent();
      if (parent != null) parent.removeView(view);
      view.destroy();
    }
  }

  /**
   * Tears down any job without calling its listener.
   */
  void close() { release(); }
}
