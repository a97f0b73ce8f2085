/*
 * Runs the launcher under Robolectric, checking the pages it serves and its config reply, and
 * checking a startup watchdog that moves to RecoveryActivity unless the page sends startupReady
 * first.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.dorvalix.sermode.host.Page;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherServesThePageAndAnswersConfig() throws Exception {
        Page page = new Page();
        assertEquals("https://app.sermode.local/", shadowOf(page.web()).getLastLoadedUrl());
        WebResourceResponse index = page.fetch("/", "GET");
        assertEquals("text/html", index.getMimeType());
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("window.sermodeReply"));
        // A path that climbs above the site root with ".." is refused with 403, separately from
        // the 404 for a file that does not exist.
        assertEquals(403, page.fetch("/../x", "GET").getStatusCode());
        assertEquals(404, page.fetch("/missing.js", "GET").getStatusCode());
        JSONObject config = page.request("config", "{}").json();
        assertTrue(config.getBoolean("cloudEnabled"));
        assertTrue(config.getBoolean("feedbackConfigured"));
        assertEquals(1, config.getLong("versionCode"));
        // In this setup the config reply lists no builtin catalog entries.
        assertEquals(0, config.getJSONObject("builtinCatalog").getJSONArray("entries").length());
    }

    @Test public void startupReadyStopsTheWatchdog() {
        Page page = new Page();
        assertNull(page.request("startupReady", "{}").error);
        // Forty-six seconds on the main looper is enough for the watchdog to fire (see the next
        // test), so the activity still running shows that startupReady stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertFalse(page.activity().isFinishing());
    }

    @Test public void withoutStartupReadyTheWatchdogOpensRecovery() {
        Page page = new Page();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(page.activity().isFinishing());
        // The watchdog finishes the activity and starts RecoveryActivity in its place.
        assertEquals(RecoveryActivity.class.getName(), shadowOf(page.activity()).getNextStartedActivity().getComponent().getClassName());
    }
}
