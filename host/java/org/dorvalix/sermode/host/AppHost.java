/*
 * The start: launches Sermode under Robolectric with the stand-in servers up, then plays the
 * page's and the system's part from the script file named by -Dapp.script, one step a line,
 * printing every script the app evaluates (replies, progress, callbacks) and every screen it
 * opens, and the window's colours when they change. Run through ./start; README.md lists the steps. Blank lines and # lines are skipped.
 */
package org.dorvalix.sermode.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dorvalix.sermode.MainActivity;
import org.dorvalix.sermode.RecoveryActivity;
import org.dorvalix.sermode.ResourceDownloadService;
import org.dorvalix.sermode.SyncJobService;
import org.dorvalix.sermode.stubs.ShadowHostWebView;
import org.dorvalix.sermode.stubs.ShadowPrintManager;
import org.dorvalix.sermode.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private Page page;
    /** The screen in front: MainActivity's or the recovery screen. */
    private Activity front;
    private ActivityController<RecoveryActivity> recovery;
    /** The request that each of the system's parts (picker, speech, print) is waiting for. */
    private final Map<String, String> owners = new HashMap<>();
    private SyncJobService job;
    private int printed;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("app.script", "");
        if (file.isEmpty()) throw new IllegalArgumentException("name the script: ./start SCRIPT");
        StubServer.start();
        page = new Page();
        front = page.activity();
        print();
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            step(words[0], words.length > 1 ? words[1] : "");
            print();
        }
    }

    private void step(String command, String rest) throws Exception {
        String[] parts = rest.split("\\s+", 2);
        switch (command) {
            case "request" -> request(parts[0], parts.length > 1 ? parts[1] : "{}");
            case "fetch" -> {
                WebResourceResponse response = page.fetch(parts[0], "GET");
                byte[] body = response.getData() == null ? new byte[0] : read(response.getData());
                // A response made without a status is served by the WebView as 200 OK.
                int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
                System.out.println("status " + status + " type " + response.getMimeType() + " length " + body.length);
                if (parts.length > 1) Files.write(file(parts[1]).toPath(), body);
            }
            case "choose" -> choose(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
            case "cancel" -> choose(new String[0]);
            case "open" -> {
                int before = ShadowHostWebView.count();
                page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                waitFor(() -> ShadowHostWebView.since(before).stream().anyMatch(script -> script.source.contains("sermodeNotion")));
            }
            case "service" -> service();
            case "job" -> job();
            case "job-request" -> jobRequest(parts[0], parts.length > 1 ? parts[1] : "{}");
            case "voice" -> voice(!rest.equals("none"));
            case "print-ready" -> {
                WebView view = printView();
                if (view == null) { System.out.println("nothing is being printed"); return; }
                shadowOf(view).getWebViewClient().onPageFinished(view, "https://print.sermode.local/");
                settle("print");
            }
            case "recovery" -> recovery(null);
            case "tap" -> tap(rest);
            case "advance" -> shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
            case "pause" -> page.controller.pause();
            case "resume" -> page.controller.resume();
            case "stop" -> {
                page.controller.stop();
                List<JobInfo> jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs();
                System.out.println(jobs.isEmpty() ? "no sync job is scheduled" : "sync job scheduled in " + jobs.get(0).getMinLatencyMillis() + " ms");
            }
            case "call" -> call(parts[0], parts.length > 1 ? parts[1] : "");
            case "allow-install" -> {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
                System.out.println("installs from this app are allowed");
            }
            case "back" -> front.onBackPressed();
            default -> System.out.println("unknown step: " + command);
        }
    }

    /** The page's other bridge calls: initialTheme, setAppearance THEME, setReaderWordSelection true|false. */
    private void call(String method, String argument) {
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(page.web()).getJavascriptInterface("SermodeNative");
        switch (method) {
            case "initialTheme" -> System.out.println("theme: " + bridge.initialTheme());
            case "setAppearance" -> bridge.setAppearance(argument);
            case "setReaderWordSelection" -> bridge.setReaderWordSelection(Boolean.parseBoolean(argument));
            default -> System.out.println("unknown call: " + method);
        }
        Page.idle();
    }

    private String window = "";

    /** The window's state the page can change: bar and background colours, keep-screen-on. */
    private void printWindow() {
        android.view.Window shown = page.activity().getWindow();
        android.graphics.drawable.Drawable background = ((View) page.web().getParent()).getBackground();
        String now = String.format("window: bars #%06X/#%06X, background #%06X, light bars %b, keep screen on %b",
                shown.getStatusBarColor() & 0xffffff, shown.getNavigationBarColor() & 0xffffff,
                background instanceof android.graphics.drawable.ColorDrawable ? ((android.graphics.drawable.ColorDrawable) background).getColor() & 0xffffff : 0,
                (shown.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0,
                (shown.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        if (!now.equals(window)) System.out.println(now);
        window = now;
    }

    /** Sends the request; waits for its reply unless it has set the system's part waiting. */
    private void request(String type, String payload) {
        String id = page.send(type, payload);
        waitFor(() -> replied(id) || claimed(id) || page.activity().isFinishing());
    }

    /**
     * True when a part of the system waits and no earlier request still waits on it: this request
     * asked for it, and now owns it.
     */
    private boolean claimed(String id) {
        for (String part : List.of("picker", "speech", "print")) {
            String owner = owners.get(part);
            if (pending(part) && (owner == null || replied(owner))) {
                owners.put(part, id);
                return true;
            }
        }
        return false;
    }

    private boolean pending(String part) {
        return switch (part) {
            case "picker" -> Page.asked(front) != null;
            case "speech" -> {
                TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
                yield engine != null && engine != voiced;
            }
            default -> printView() != null && ShadowPrintManager.JOBS.size() == printed;
        };
    }

    private static boolean replied(String id) { return Page.reply(id) != null; }

    /** Runs the main looper until the condition holds (120 s at most). */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            Page.idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new IllegalStateException(error); }
        }
        System.out.println("(no answer within 120 s)");
    }

    /** Waits until the request waiting on that part of the system has its reply. */
    private void settle(String part) {
        String owner = owners.get(part);
        if (owner != null) waitFor(() -> replied(owner));
    }

    /** A file named in the script, relative to the folder ./start was run from. */
    private static File file(String name) {
        return Path.of(System.getProperty("app.dir", ".")).resolve(name).toFile();
    }

    /** Answers the open picker or save dialog with the files; none cancel it. */
    private void choose(String[] names) {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) files[i] = file(names[i]);
        if (!Page.answer(front, files)) { System.out.println("no picker or save dialog is open"); return; }
        if (front == page.activity()) settle("picker");
        else {
            waitFor(this::buttonsEnabled);
            System.out.println("status: " + status());
        }
    }

    /**
     * Starts the service that startForegroundService asked for, as the system does, and runs the
     * main looper until it stops itself; prints its notifications.
     */
    private void service() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) { System.out.println("no service was asked for"); return; }
        ServiceController<ResourceDownloadService> controller = Robolectric.buildService(ResourceDownloadService.class, intent)
                .create().startCommand(0, 1);
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the scheduled sync job once, as the job scheduler does when its time comes. */
    private void job() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        if (pending.isEmpty()) { System.out.println("no job is scheduled"); return; }
        scheduler.cancel(pending.get(0).getId());
        job = Robolectric.buildService(SyncJobService.class).create().get();
        boolean started = job.onStartJob(Shadow.newInstanceOf(JobParameters.class));
        System.out.println(started ? "job started: background.html loaded" : "job declined to start");
    }

    /** A request of the job's page (background.js) to the job's bridge. */
    private void jobRequest(String type, String payload) {
        Object bridge = ShadowHostWebView.javascriptInterface("SermodeNative");
        if (job == null || !(bridge instanceof SyncJobService.Bridge)) { System.out.println("no job is running"); return; }
        String id = "j-" + System.nanoTime();
        ((SyncJobService.Bridge) bridge).request(id, type, payload);
        waitFor(() -> replied(id) || type.equals("jobComplete") && shadowOf(job).getIsJobFinished());
        if (shadowOf(job).getIsJobFinished()) {
            System.out.println("job finished");
            for (JobInfo info : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs())
                System.out.println("job scheduled again in " + info.getMinLatencyMillis() + " ms");
            job = null;
        }
    }

    /** The speech engine that has reported ready. */
    private TextToSpeech voiced;

    /** The device's speech engine reports ready, with a Greek voice or (voice none) without one. */
    private void voice(boolean greek) {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine == null) { System.out.println("no speech engine was asked for"); return; }
        if (greek) ShadowTextToSpeech.addVoice(new Voice("el-gr-local", new Locale("el", "GR"), Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Set.of()));
        voiced = engine;
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        settle("speech");
    }

    private WebView printView() {
        ViewGroup root = (ViewGroup) ((ViewGroup) page.activity().findViewById(android.R.id.content)).getChildAt(0);
        return root != null && root.getChildCount() > 1 ? (WebView) root.getChildAt(1) : null;
    }

    /** Opens the recovery screen MainActivity started, or as the launcher shortcut does. */
    private void recovery(Intent started) {
        Intent intent = started != null ? started : shadowOf(page.activity()).getNextStartedActivity();
        if (intent == null || !RecoveryActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), RecoveryActivity.class.getName());
        recovery = Robolectric.buildActivity(RecoveryActivity.class, intent).setup();
        front = recovery.get();
        System.out.println("recovery: " + status());
    }

    /** Taps a recovery button by its text and prints the status line. */
    private void tap(String label) {
        if (recovery == null) { System.out.println("the recovery screen is not open"); return; }
        for (Button button : buttons()) if (button.getText().toString().equals(label)) {
            button.performClick();
            Page.idle();
            Intent started = shadowOf(front).peekNextStartedActivity();
            if (started != null && started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                shadowOf(front).getNextStartedActivity();
                recovery.pause().stop().destroy();
                recovery = null;
                page = new Page(started);
                front = page.activity();
                System.out.println("opened: " + (page.activity().isFinishing() ? "recovery again" : "MainActivity"));
            } else System.out.println("status: " + status());
            return;
        }
        System.out.println("no button labelled " + label);
    }

    private List<Button> buttons() {
        List<Button> found = new ArrayList<>();
        collect(recovery.get().findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), found);
    }

    private boolean buttonsEnabled() { return buttons().stream().allMatch(View::isEnabled); }

    /** The recovery screen's status line: its last text. */
    private String status() {
        List<TextView> texts = new ArrayList<>();
        collectTexts(recovery.get().findViewById(android.R.id.content), texts);
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1).getText().toString();
    }

    private static void collectTexts(View view, List<TextView> found) {
        if (view instanceof TextView && !(view instanceof Button)) found.add((TextView) view);
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collectTexts(((ViewGroup) view).getChildAt(i), found);
    }

    /**
     * Plays the browser for a Notion login page the app opened: loads it from the stand-in and
     * prints where it sends the browser back.
     */
    private static void browse(Uri uri) {
        if (uri == null || !"api.notion.com".equals(uri.getHost()) || !"/v1/oauth/authorize".equals(uri.getPath())) return;
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(uri.toString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            System.out.println("browser: " + connection.getResponseCode() + " -> " + connection.getHeaderField("Location"));
            connection.disconnect();
        } catch (Exception error) { System.out.println("browser: " + error); }
    }

    /** Plays the system installer: reads the APK through the content URI it was handed. */
    private static void install(Uri uri) {
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            byte[] apk = read(input);
            System.out.println("opened: installer for " + uri + ", " + apk.length + " bytes, SHA-256 "
                    + java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(apk)));
        } catch (Exception error) { System.out.println("installer: " + error); }
    }

    private static byte[] read(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            source.transferTo(output);
            return output.toByteArray();
        }
    }

    /** Prints every script evaluated, every screen opened and every print job since the last step. */
    private void print() {
        if (recovery == null) for (ShadowHostWebView.Script script : page.scripts()) {
            System.out.println(script.source);
            // The page defines its Notion callbacks, so the check around them answers true.
            if (script.callback != null && script.source.startsWith("(()=>{if(!window.sermodeNotionConnected)"))
                script.callback.onReceiveValue("true");
        }
        for (Intent intent; (intent = shadowOf(front).getNextStartedActivity()) != null; ) {
            String action = String.valueOf(intent.getAction());
            if (intent.getComponent() != null && RecoveryActivity.class.getName().equals(intent.getComponent().getClassName())) {
                System.out.println("opened: recovery screen");
                recovery(intent);
            } else if (action.equals(Intent.ACTION_CREATE_DOCUMENT))
                System.out.println("opened: save dialog for " + intent.getStringExtra(Intent.EXTRA_TITLE));
            else if (action.equals(Intent.ACTION_OPEN_DOCUMENT)) System.out.println("opened: file picker (" + intent.getType() + ")");
            else if ("application/vnd.android.package-archive".equals(intent.getType())) install(intent.getData());
            else if (intent.getComponent() == null || !MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                System.out.println("opened: " + action + " " + intent.getData());
                browse(intent.getData());
            }
        }
        for (; printed < ShadowPrintManager.JOBS.size(); printed++) {
            ShadowPrintManager.Job printJob = ShadowPrintManager.JOBS.get(printed);
            System.out.println("print job: " + printJob.name + " -> " + printJob.output);
        }
        if (recovery == null && page.activity().isFinishing()) System.out.println("(the app's screen has finished)");
        else if (recovery == null) printWindow();
    }
}
