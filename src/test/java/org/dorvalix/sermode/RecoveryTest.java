/*
 * Robolectric tests cover startup recovery, the recovery screen, reader word tools, window
 * appearance and flags, and fixed Bible data. StartupRecovery is called with the application
 * context, and its record outlasts a Page, so a failure reported by one page decides whether the
 * next launch is diverted. started() reads which activity was launched; views(), button() and
 * status() find controls on the recovery screen by label, and save() drives a save dialog until
 * its write is done. The later tests call StartupRecovery, ReaderSpeech, ReaderSelectionWebView
 * and BibleCanon directly.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    @BeforeClass public static void servers() throws Exception { StubServer.start(); }

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started or the intent names no component, as with a
        // browser view intent.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test public void aFailedStartOffersRecoveryOnTheNextLaunch() throws Exception {
        Page page = new Page();
        // Reporting a failed start records it, so the page opened on the next line finishes at
        // once.
        page.request("startupFailed", "{\"kind\":\"page-start\"}");
        assertTrue(new Page().activity().isFinishing());
        assertEquals("page-start", new JSONObject(StartupRecovery.report(context()).toString()).getString("failure"));
    }

    @Test public void aRendererCrashIsRecordedAndOpensRecovery() {
        Page page = new Page();
        // A crash passed to onRenderProcessGone both records the failure and starts the recovery
        // activity.
        shadowOf(page.web()).getWebViewClient().onRenderProcessGone(page.web(), new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        assertEquals(RecoveryActivity.class.getName(), started(page.activity()));
        assertTrue(StartupRecovery.shouldOffer(context()));
    }

    @Test public void openStartupRecoveryLeavesForTheRecoveryScreen() {
        Page page = new Page();
        // send does not wait; the loop polls for up to ten seconds for the activity to finish.
        page.send("openStartupRecovery", "{}");
        for (long end = System.currentTimeMillis() + 10_000; !page.activity().isFinishing() && System.currentTimeMillis() < end; ) Page.idle();
        assertEquals(RecoveryActivity.class.getName(), started(page.activity()));
    }

    @Test public void launcherShortcutOpensRecovery() throws Exception {
        XmlResourceParser parser = context().getResources().getXml(R.xml.shortcuts);
        String target = null, label = null;
        // Walks every start tag; if there are several, the last intent and shortcut seen win.
        for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlResourceParser.START_TAG) continue;
            if (parser.getName().equals("intent")) target = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass");
            if (parser.getName().equals("shortcut")) label = context().getString(parser.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", "shortcutShortLabel", 0));
        }
        assertEquals(RecoveryActivity.class.getName(), target);
        assertEquals(context().getString(R.string.recovery_shortcut), label);
    }

    private static List<View> views(View view, List<View> found) {
        // Pre-order depth-first walk: each parent is added before its children.
        found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static Button button(Activity activity, String label) {
        for (View view : views(activity.findViewById(android.R.id.content), new ArrayList<>()))
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        throw new AssertionError(label);
    }

    private static String status(Activity activity) {
        List<View> all = views(activity.findViewById(android.R.id.content), new ArrayList<>());
        // The status line is the last view in that order, read as a TextView.
        return ((TextView) all.get(all.size() - 1)).getText().toString();
    }

    /** Taps a save button, answers the save dialog with a file and waits for the write. */
    private static String save(Activity activity, String label) throws Exception {
        button(activity, label).performClick();
        File file = File.createTempFile("recovery", ".json");
        // The dialog is answered with a temp file; if answering fails, the current status line
        // becomes the failure message.
        assertTrue(status(activity), Page.answer(activity, file));
        // The button stays disabled while writing, so it being enabled again marks the write as
        // finished.
        for (long end = System.currentTimeMillis() + 10_000; !button(activity, label).isEnabled() && System.currentTimeMillis() < end; ) Page.idle();
        return Files.readString(file.toPath());
    }

    @Test public void recoveryScreenBacksUpReportsAndReopens() throws Exception {
        Page page = new Page();
        AccountTest.login(page, "user@example.org", "sermon-user");
        // Keys take the form store:id, and the backup below groups them by store into events,
        // drafts and historyRemoved.
        page.request("write", new JSONObject().put("_accountId", AccountTest.USER).put("events:e1", new JSONObject().put("entityId", "d1"))
                .put("drafts:d1", new JSONObject().put("title", "원고")).put("historyRemoved:h1", new JSONObject().put("at", 1)));
        ActivityController<RecoveryActivity> screen = Robolectric.buildActivity(RecoveryActivity.class).setup();
        Activity recovery = screen.get();
        JSONObject backup = new JSONObject(save(recovery, "원고·수정 이력 백업"));
        assertEquals("d1", backup.getJSONArray("events").getJSONObject(0).getString("entityId"));
        assertEquals("원고", backup.getJSONObject("drafts").getJSONObject("d1").getString("title"));
        assertTrue(backup.getJSONObject("historyRemoved").has("h1"));
        assertEquals("sermode-startup-diagnostic", new JSONObject(save(recovery, "오류 정보 저장")).getString("format"));
        page.request("cloudAuth", "{\"action\":\"logout\"}");
        // After logout the backup is refused and the status line asks for a login.
        button(recovery, "원고·수정 이력 백업").performClick();
        assertTrue(status(recovery).contains("로그인해 주세요"));
        // A failure is recorded again, so the open button is used while recovery is being offered.
        StartupRecovery.failed(context(), "startup-timeout");
        button(recovery, "설교 목록으로 열기").performClick();
        assertEquals(MainActivity.class.getName(), started(recovery));
        screen.pause().stop().destroy();
        ActivityController<MainActivity> reopened = Robolectric.buildActivity(MainActivity.class).setup();
        // The main activity built afterwards stays open, unlike the diverted launch in the first
        // test.
        assertFalse(reopened.get().isFinishing());
    }

    @Test public void readerCopiesAndSpeaksAWord() throws Exception {
        Page page = new Page();
        assertNull(page.request("copyReaderWord", "{\"text\":\"ἀγάπη\"}").error);
        assertEquals("ἀγάπη", context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // A 129-character word is refused.
        assertEquals("복사할 단어를 선택해 주세요.", page.request("copyReaderWord", new JSONObject().put("text", "a".repeat(129))).error);
        String id = page.send("speakReaderWord", "{\"language\":\"greek\",\"text\":\"λόγος\"}");
        // The speech engine is created after the request, so the test waits until the shadow
        // reports an instance.
        for (long end = System.currentTimeMillis() + 10_000; ShadowTextToSpeech.getLastTextToSpeechInstance() == null && System.currentTimeMillis() < end; ) Page.idle();
        // A Greek voice is added before init succeeds so the word can be played.
        ShadowTextToSpeech.addVoice(new Voice("el", new Locale("el", "GR"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("played", Page.await(id).json().getString("status"));
    }

    @Test public void appearanceChangesTheWindowAndIsRemembered() throws Exception {
        Page page = new Page();
        page.request("startupReady", "{}");
        // The page reaches native code through the SermodeNative JavaScript interface.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(page.web()).getJavascriptInterface("SermodeNative");
        assertEquals("system", bridge.initialTheme());
        bridge.setAppearance("dark");
        // The change is applied on the main looper, which is idled before window colours are read.
        Page.idle();
        assertEquals(0xff14212b, page.activity().getWindow().getStatusBarColor());
        assertEquals(0xff14212b, ((ColorDrawable) ((View) page.web().getParent()).getBackground()).getColor());
        bridge.setAppearance("light");
        Page.idle();
        assertEquals(0xfffff9e9, page.activity().getWindow().getNavigationBarColor());
        // Light appearance sets the light status bar flag, so the system draws dark status icons.
        assertTrue((page.activity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        bridge.setAppearance("sepia");
        Page.idle();
        // Sepia uses the same status bar colour as light.
        assertEquals(0xfffff9e9, page.activity().getWindow().getStatusBarColor());
        // A new page starts in light and valid rejects sepia, so sepia is not what gets
        // remembered.
        assertEquals("light", ((MainActivity.Bridge) shadowOf(new Page().web()).getJavascriptInterface("SermodeNative")).initialTheme());
        assertFalse(UiAppearance.valid("sepia"));
    }

    @Test public void bibleDownloadsStayRefusedAndSourcesOpen() throws Exception {
        Page page = new Page();
        assertTrue(page.request("downloadBible", "{\"id\":\"NASB2020\"}").error.startsWith("NASB는"));
        assertEquals("지원하지 않는 성경 다운로드입니다.", page.request("downloadBible", "{\"id\":\"KJV\"}").error);
        // Parsing a one-byte download for NASB1995 is refused with a message about changes.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> BibleDownload.parse(new byte[] {1}, "NASB1995")).getMessage().contains("변경"));
        // The crosswire source opens a wiki page; with no source, a different fixed site opens.
        page.request("openBibleSource", "{\"source\":\"crosswire\"}");
        Page.idle();
        assertTrue(shadowOf(page.activity()).getNextStartedActivity().getDataString().startsWith("https://wiki.crosswire.org/"));
        page.request("openBibleSource", "{}");
        Page.idle();
        assertEquals("https://www.lockman.org", shadowOf(page.activity()).getNextStartedActivity().getDataString());
    }

    @Test public void windowFlagsCallbacksAndExit() throws Exception {
        Page page = new Page();
        page.request("keepAwake", "{\"on\":true}");
        Page.idle();
        // keepAwake sets or clears FLAG_KEEP_SCREEN_ON on the main looper.
        assertTrue((page.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.request("keepAwake", "{\"on\":false}");
        Page.idle();
        assertEquals(0, page.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This read takes the scripts queued so far, so the next read holds only those from back,
        // pause and resume.
        page.scripts();
        page.activity().onBackPressed();
        page.controller.pause().resume();
        StringBuilder seen = new StringBuilder();
        page.scripts().forEach(script -> seen.append(script.source).append('\n'));
        // Back, pause and resume each inject one guarded call, in order: back, flush on pause,
        // then resume.
        assertEquals("window.sermodeBack&&window.sermodeBack()\nwindow.sermodeFlush&&window.sermodeFlush()\n"
                + "window.sermodeResume&&window.sermodeResume()\n", seen.toString());
        assertNull(page.request("exit", "{}").error);
        // The task finishes after the reply, from the request's executor.
        for (long end = System.currentTimeMillis() + 10_000; !page.activity().isFinishing() && System.currentTimeMillis() < end; ) Page.idle();
        assertTrue(page.activity().isFinishing());
    }

    @Test public void safeStartupSchedulesNoExitSync() throws Exception {
        // allow marks this start as safe, and with that no sync job is left pending after the
        // activity stops.
        StartupRecovery.allow(context());
        Page page = new Page();
        AccountTest.login(page, "user@example.org", "sermon-user");
        page.controller.pause().stop();
        assertTrue(context().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().isEmpty());
        page.request("cloudAuth", "{\"action\":\"logout\"}");
    }

    // The rules the start and reader rest on.

    @Test public void startupRecoverySequenceAndKindFilter() {
        // Fresh state offers nothing.
        assertFalse(StartupRecovery.shouldOffer(context()));
        // begin before any allow returns false and turns the offer on.
        assertFalse(StartupRecovery.begin(context()));
        assertTrue(StartupRecovery.shouldOffer(context()));
        // allow clears the offer; the next begin returns true and ready keeps it off.
        StartupRecovery.allow(context());
        assertFalse(StartupRecovery.shouldOffer(context()));
        assertTrue(StartupRecovery.begin(context()));
        StartupRecovery.ready(context());
        assertFalse(StartupRecovery.shouldOffer(context()));
        // An invalid kind is ignored, while renderer-crash turns the offer on.
        StartupRecovery.failed(context(), "bad kind!");
        assertFalse(StartupRecovery.shouldOffer(context()));
        StartupRecovery.failed(context(), "renderer-crash");
        assertTrue(StartupRecovery.shouldOffer(context()));
    }

    @Test public void speechOutcomes() {
        ReaderSpeech speech = new ReaderSpeech(context());
        List<String> outcomes = new ArrayList<>();
        // Three requests arrive before the engine is ready: Latin text under greek fails at once,
        // the second is displaced by the third, and the third finds no Greek voice after init.
        speech.speak("greek", "love", outcomes::add);
        speech.speak("greek", "ἀγάπη", outcomes::add);
        speech.speak("greek", "λόγος", outcomes::add);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Page.idle();
        assertEquals(List.of("error", "replaced", "no-voice"), outcomes);
        speech.close();
    }

    @Test public void selectionMenuRestoresOnlyWhatItHid() throws Exception {
        ReaderSelectionWebView web = new ReaderSelectionWebView(context());
        Menu menu = new RoboMenu(context());
        MenuItem copy = menu.add("복사"), hiddenBefore = menu.add("숨김");
        hiddenBefore.setVisible(false);
        ActionMode.Callback callback = new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu value) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu value) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }
            public void onDestroyActionMode(ActionMode mode) {}
        };
        // SelectionMode is a private inner class, so it is built by reflection with the outer view
        // as first constructor argument.
        Class<?> type = Class.forName("org.dorvalix.sermode.ReaderSelectionWebView$SelectionMode");
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor(ReaderSelectionWebView.class, ActionMode.Callback.class);
        constructor.setAccessible(true);
        ActionMode.Callback2 wrapper = (ActionMode.Callback2) constructor.newInstance(web, callback);
        // With the app menu on, creating the mode hides the system items such as copy.
        web.useAppSelectionMenu(true);
        wrapper.onCreateActionMode(null, menu);
        assertFalse(copy.isVisible());
        // A click on an item it hid is not handled.
        assertFalse(wrapper.onActionItemClicked(null, copy));
        web.useAppSelectionMenu(false);
        // Turning the app menu off makes prepare report a change and show copy again.
        assertTrue(wrapper.onPrepareActionMode(null, menu));
        assertTrue(copy.isVisible());
        // An item that was hidden before the wrapper ran stays hidden, since only the items it hid
        // are restored.
        assertFalse(hiddenBefore.isVisible());
    }

    @Test public void canonMatchesTheSwordSlotCounts() {
        assertEquals(66, BibleCanon.BOOKS.length);
        int chapters = 0, verses = 0;
        // Chapters are summed as array lengths and verses as the entries, over all 66 books.
        for (int[] book : BibleCanon.VERSES) { chapters += book.length; for (int count : book) verses += count; }
        assertEquals(1189, chapters);
        assertEquals(31102, verses);
        // Index 18 is the nineteenth book, Psalms, whose chapter 119 at index 118 holds 176
        // verses.
        assertEquals(176, BibleCanon.VERSES[18][118]);
        // Index 42 is John, with 21 chapters.
        assertEquals(21, BibleCanon.VERSES[42].length);
        // Each book code is three characters, each a capital letter or a digit from 1 to 3.
        for (String book : BibleCanon.BOOKS) assertTrue(book.matches("[1-3A-Z]{3}"));
    }
}
