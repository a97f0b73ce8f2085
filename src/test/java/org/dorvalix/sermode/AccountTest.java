/*
 * Robolectric tests that drive the page bridge against a stub server for accounts and sync. They
 * cover login, sign-in codes, password change, sync and admin paths, feedback, the manual-sync
 * slot and the exit sync job. Later tests call the storage, credential and sync-slot classes
 * directly. Each test opens a fresh Page, and release() frees the manual sync slot so state cannot
 * leak between tests.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.ShadowHostWebView;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static final String USER = "0b5e3a52-7c1d-4e8f-9a2b-3c4d5e6f7a81";
    private Page page;

    /**
     * The stub server starts once for the class and is shared by every test.
     */
    @BeforeClass public static void servers() throws Exception { StubServer.start(); }

    @Before public void open() { page = new Page(); }

    /**
     * Some tests leave the manual sync slot held, so it is released after each test or the next
     * beginManualSync would report busy.
     */
    @After public void release() { SyncRuntime.endManual(); }

    static JSONObject login(Page page, String email, String password) throws Exception {
        return page.request("cloudAuth", new JSONObject().put("action", "login")
                .put("body", new JSONObject().put("email", email).put("password", password))).json();
    }

    /**
     * A missing body is sent as JSONObject.NULL so the request always carries a body key.
     */
    private JSONObject sync(String method, String path, JSONObject body) throws Exception {
        return page.request("cloudRequest", new JSONObject().put("accountId", USER).put("method", method).put("path", path)
                .put("body", body == null ? JSONObject.NULL : body)).json();
    }

    /**
     * A draft is written to the unsigned store (empty _accountId) before login, so the last step
     * can prove logout returns to that store with its data intact.
     */
    @Test public void loginSwitchesToTheAccountsOwnStore() throws Exception {
        page.request("write", "{\"_accountId\":\"\",\"drafts:a\":{\"title\":\"before\"}}");
        assertEquals(401, login(page, "user@example.org", "wrong").getInt("status"));
        assertEquals(USER, login(page, "user@example.org", "sermon-user").getJSONObject("body").getJSONObject("user").getString("id"));
        // Loading with an account id other than the signed-in one is refused with an "account
        // changed, reopen the screen" message, not served from another store.
        assertEquals("계정이 변경되었습니다. 화면을 다시 열어 주세요.", page.request("load", "{\"_accountId\":\"2d705c74-9e3f-4a01-9c4d-5e6f7a8b9ca3\"}").error);
        // The signed-in account's own store starts empty, so the earlier draft stayed in the
        // unsigned store.
        assertEquals(0, page.request("load", "{\"_accountId\":\"" + USER + "\"}").json().length());
        page.request("write", "{\"_accountId\":\"" + USER + "\",\"drafts:b\":{\"title\":\"mine\"}}");
        JSONObject rows = page.request("load", "{\"_accountId\":\"" + USER + "\",\"paged\":true}").json();
        assertEquals("drafts:b", rows.getJSONArray("rows").getJSONArray(0).getString(0));
        assertEquals(200, page.request("cloudAuth", "{\"action\":\"logout\"}").json().getInt("status"));
        assertEquals("before", page.request("load", "{\"_accountId\":\"\"}").json().getJSONObject("drafts:a").getString("title"));
    }

    /**
     * The stub writes each issued code to sign-in-code.txt as its second space-separated field, so
     * the test can read the code that would be emailed.
     */
    @Test public void signInCodeVerifiesOnceAndAnOlderCodeIsExpired() throws Exception {
        Path file = Path.of(System.getProperty("stub.state"), "sign-in-code.txt");
        JSONObject request = new JSONObject().put("action", "code").put("body", new JSONObject().put("email", "user@example.org"));
        page.request("cloudAuth", request);
        String old = Files.readString(file).trim().split(" ")[1];
        page.request("cloudAuth", request);
        String code = Files.readString(file).trim().split(" ")[1];
        JSONObject verify = new JSONObject().put("action", "verify").put("body", new JSONObject().put("email", "user@example.org").put("code", old));
        // A second request replaces the first code; the old code is only tried when the two
        // differ, since equal codes would make the expiry check meaningless.
        if (!old.equals(code)) assertEquals(401, page.request("cloudAuth", verify).json().getInt("status"));
        verify.getJSONObject("body").put("code", code);
        assertEquals(200, page.request("cloudAuth", verify).json().getInt("status"));
        assertEquals(USER, page.request("cloudAuth", "{\"action\":\"me\"}").json().getJSONObject("body").getJSONObject("user").getString("id"));
    }

    @Test public void passwordChangeClearsMustChange() throws Exception {
        login(page, "new@example.org", "change-me-1");
        JSONObject changed = page.request("cloudAuth", new JSONObject().put("action", "password")
                .put("body", new JSONObject().put("current", "change-me-1").put("next", "changed-pass-2"))).json();
        assertFalse(changed.getJSONObject("body").getJSONObject("user").getBoolean("mustChange"));
        assertFalse(changed.getJSONObject("body").has("token"));
        assertFalse(new CloudCredentials(page.activity()).profile().getBoolean("mustChange"));
    }

    /**
     * Covers upload then read-back via changes after 0, refusal of an admin path for a plain user,
     * a path outside the sync and admin routes, and an admin listing the stub's four users.
     */
    @Test public void syncAndAdminPaths() throws Exception {
        login(page, "user@example.org", "sermon-user");
        JSONObject upload = new JSONObject().put("items", new org.json.JSONArray().put(new JSONObject().put("key", "drafts:x").put("value", 1)));
        assertEquals(200, sync("POST", "/sync/upload", upload).getInt("status"));
        assertEquals("drafts:x", sync("GET", "/sync/changes?after=0", null).getJSONObject("body").getJSONArray("changes").getJSONObject(0).getString("key"));
        assertEquals("관리자 계정으로 다시 로그인해 주세요.", page.request("cloudRequest", new JSONObject().put("accountId", USER)
                .put("method", "GET").put("path", "/admin/users")).error);
        // A path outside the allowed routes yields no result at all instead of a server reply.
        assertNull(page.request("cloudRequest", new JSONObject().put("accountId", USER).put("method", "GET").put("path", "/etc/passwd")).result);
        page.request("cloudAuth", "{\"action\":\"logout\"}");
        String admin = login(page, "admin@example.org", "admin-pass-1").getJSONObject("body").getJSONObject("user").getString("id");
        assertEquals(4, page.request("cloudRequest", new JSONObject().put("accountId", admin).put("method", "GET")
                .put("path", "/admin/users")).json().getJSONObject("body").getJSONArray("users").length());
    }

    /**
     * A blank message is rejected locally; the research plan's two steps come from the stub
     * server.
     */
    @Test public void researchAndFeedback() throws Exception {
        assertTrue(page.request("config", "{}").json().getBoolean("feedbackConfigured"));
        assertEquals(201, page.request("submitFeedback", "{\"message\":\"좋아요\"}").json().getInt("status"));
        assertTrue(page.request("submitFeedback", "{\"message\":\" \"}").error != null);
        login(page, "user@example.org", "sermon-user");
        JSONObject plan = page.request("researchRequest", new JSONObject().put("accountId", USER).put("action", "plan")
                .put("body", new JSONObject().put("question", "아가페 사랑"))).json();
        assertEquals(2, plan.getJSONObject("body").getJSONArray("steps").length());
    }

    /**
     * The first begin takes the slot (busy false), the second finds it taken, and while it is held
     * cloudAuth is refused with a "log in after syncing finishes" message.
     */
    @Test public void manualSyncHoldsTheSlot() throws Exception {
        assertFalse(page.request("beginManualSync", "{}").json().getBoolean("busy"));
        assertTrue(page.request("beginManualSync", "{}").json().getBoolean("busy"));
        assertEquals("동기화를 마친 뒤 로그인해 주세요.", page.request("cloudAuth", "{\"action\":\"me\"}").error);
        page.request("endManualSync", "{}");
        assertFalse(page.request("beginManualSync", "{}").json().getBoolean("busy"));
    }

    /**
     * Stopping the activity must schedule the exit job under SyncRuntime.JOB_ID; the test then
     * plays the job's script by calling the bridge that the job's web view registered as
     * SermodeNative.
     */
    @Test public void exitSyncJobUploadsAndNotesItsOutcome() throws Exception {
        login(page, "user@example.org", "sermon-user");
        page.request("write", "{\"_accountId\":\"" + USER + "\",\"drafts:j\":{\"title\":\"job\"}}");
        page.controller.pause().stop();
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertEquals(SyncRuntime.JOB_ID, scheduler.getAllPendingJobs().get(0).getId());
        SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        // True means the job keeps running after onStartJob returns, so it only finishes once the
        // script sends jobComplete.
        assertTrue(job.onStartJob(Shadow.newInstanceOf(JobParameters.class)));
        SyncJobService.Bridge bridge = (SyncJobService.Bridge) ShadowHostWebView.javascriptInterface("SermodeNative");
        bridge.request("job-1", "cloudRequest", new JSONObject().put("accountId", USER).put("method", "POST").put("path", "/sync/upload")
                .put("body", new JSONObject().put("items", new org.json.JSONArray())).toString());
        assertEquals(200, ((JSONObject) Page.await("job-1").result).getInt("status"));
        bridge.request("job-2", "jobComplete", "{\"ok\":true,\"synced\":true}");
        // The main looper is idled until the job reports finished or ten seconds pass, so a hang
        // fails the assertion instead of blocking the run.
        for (long end = System.currentTimeMillis() + 10_000; !org.robolectric.Shadows.shadowOf(job).getIsJobFinished()
                && System.currentTimeMillis() < end; ) Page.idle();
        assertTrue(org.robolectric.Shadows.shadowOf(job).getIsJobFinished());
        JSONObject prefs = AccountStorage.open(page.activity()).load().getJSONObject("prefs");
        assertEquals("complete", prefs.getString("lastExitOutcome"));
    }

    // The rules the account jobs rest on.

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * A 43-character token and role "user" are accepted; each bad session (id "X", short token,
     * role "owner") throws and leaves the earlier saved profile in place.
     */
    @Test public void credentialsRefuseAMalformedSession() throws Exception {
        CloudCredentials credentials = new CloudCredentials(context());
        JSONObject user = new JSONObject().put("id", USER).put("role", "user");
        String token = "a".repeat(43);
        credentials.save(new JSONObject().put("user", user).put("token", token));
        assertEquals(USER, credentials.profile().getString("id"));
        for (JSONObject bad : new JSONObject[] {
                new JSONObject().put("user", new JSONObject(user.toString()).put("id", "X")).put("token", token),
                new JSONObject().put("user", user).put("token", "short"),
                new JSONObject().put("user", new JSONObject(user.toString()).put("role", "owner")).put("token", token)})
            assertThrows(IllegalArgumentException.class, () -> credentials.save(bad));
        assertEquals(USER, credentials.profile().getString("id"));
    }

    /**
     * An account id becomes part of the database name, while an id like "../x" falls back to the
     * unclaimed-view database, so an id never forms a path.
     */
    @Test public void accountFilesAndLegacyInheritanceOnce() throws Exception {
        assertEquals("sermode-account-" + USER + ".db", AccountStorage.forProfile(context(), new JSONObject().put("id", USER)).getDatabaseName());
        assertEquals("sermode-unclaimed-view.db", AccountStorage.forProfile(context(), new JSONObject().put("id", "../x")).getDatabaseName());
        // Data in the legacy store is inherited by a profile marked legacyOwner on first
        // activation.
        try (Store legacy = new Store(context())) { legacy.write(new JSONObject().put("drafts:old", "legacy")); }
        JSONObject owner = new JSONObject().put("id", USER).put("role", "user").put("mustChange", false).put("legacyOwner", true);
        try (Store target = AccountStorage.activate(context(), owner)) {
            assertEquals("legacy", target.load().getString("drafts:old"));
            target.write(new JSONObject().put("drafts:old", JSONObject.NULL));
        }
        // After the inherited key is deleted, a second activation does not import it again, so
        // inheritance happens once.
        try (Store again = AccountStorage.activate(context(), owner)) { assertFalse(again.load().has("drafts:old")); }
    }

    /**
     * The file is only written to another account's store, so true shows other accounts are
     * searched; a name stored nowhere gives false.
     */
    @Test public void referencedElsewhereLooksInOtherAccountsOnly() throws Exception {
        String file = "a".repeat(64) + ".pdf";
        try (Store other = AccountStorage.forProfile(context(), new JSONObject().put("id", "1c6f4b63-8d2e-4f90-8b3c-4d5e6f7a8b92"))) {
            other.write(new JSONObject().put("resources", new JSONObject().put("file", file)));
        }
        assertTrue(AccountStorage.referencedElsewhere(context(), file));
        assertFalse(AccountStorage.referencedElsewhere(context(), "b".repeat(64) + ".pdf"));
    }

    /**
     * Forty rows page as 32 then 8 with done set on the second page; any later write changes the
     * revision, so resuming from an old cursor reports stale.
     */
    @Test public void pagedLoadGoesStaleAfterAWrite() throws Exception {
        try (Store store = new Store(context(), "paging.db")) {
            JSONObject rows = new JSONObject();
            for (int i = 0; i < 40; i++) rows.put(String.format("k%02d", i), i);
            store.write(rows);
            JSONObject first = store.loadRows("", "");
            assertEquals(32, first.getJSONArray("rows").length());
            assertFalse(first.getBoolean("done"));
            JSONObject second = store.loadRows(first.getString("after"), first.getString("revision"));
            assertEquals(8, second.getJSONArray("rows").length());
            assertTrue(second.getBoolean("done"));
            store.write(new JSONObject().put("k99", 1));
            assertTrue(store.loadRows(first.getString("after"), first.getString("revision")).getBoolean("stale"));
        }
    }

    /**
     * Only one sync runs at a time: a manual sync blocks the job, a running job blocks a manual
     * sync, and a foreground app refuses the job even when the slot is free.
     */
    @Test public void oneSyncAtATime() {
        // Cleared first so the job's refusal below can only come from the held manual slot.
        SyncRuntime.foreground = false;
        assertTrue(SyncRuntime.beginManual());
        SyncJobService service = Robolectric.buildService(SyncJobService.class).get();
        assertFalse(SyncRuntime.beginJob(service));
        SyncRuntime.endManual();
        assertTrue(SyncRuntime.beginJob(service));
        assertFalse(SyncRuntime.beginManual());
        SyncRuntime.endJob(service);
        SyncRuntime.foreground = true;
        assertFalse(SyncRuntime.beginJob(service));
    }
}
