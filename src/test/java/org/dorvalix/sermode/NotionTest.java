/*
 * Robolectric tests exercise the Notion connection against StubServer, which servers() starts once
 * for the whole class. Each test gets a fresh Page; admin() signs in first where token and page
 * setup are needed, since these are refused without an administrator login. notion() wraps the
 * generic notion bridge action, oauthLogin() walks the browser leg of the broker login by hand,
 * and answering() builds an HTTPS connection with fixed replies so NotionHttp's error mapping can
 * be checked without a network. TokenRegistration is driven with lambdas that stand for the status
 * check and the token store.
 */
package org.dorvalix.sermode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.dorvalix.sermode.host.Page;
import org.dorvalix.sermode.stubs.StubServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotionTest {
    static final String TOKEN = "secret_SermodeStandInIntegrationToken0000000000000";
    static final String ROOT = "11111111-2222-4333-8444-555555555555";
    private Page page;

    @BeforeClass public static void servers() throws Exception { StubServer.start(); }

    @Before public void open() { page = new Page(); }

    private void admin() throws Exception { AccountTest.login(page, "admin@example.org", "admin-pass-1"); }

    private JSONObject notion(String method, String path, JSONObject body) throws Exception {
        // A missing body is sent as JSON null, so the field is present in every request.
        return page.request("notion", new JSONObject().put("method", method).put("path", path).put("body", body == null ? JSONObject.NULL : body)).json();
    }

    /** Logs in through the broker as the browser would: authorize, then the app's return. */
    private String oauthLogin() throws Exception {
        StringBuilder seen = new StringBuilder();
        assertNull(page.request("beginNotionLogin", "{}").error);
        // beginNotionLogin queues a browser launch; idling the looper lets it start so its intent
        // can be read.
        Page.idle();
        Uri authorize = shadowOf(page.activity()).getNextStartedActivity().getData();
        HttpURLConnection browser = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        // Redirects are turned off so the stub's 302 and its Location header can be read directly.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        String back = browser.getHeaderField("Location");
        // The Location is the app's return URI, and delivering it as a new intent is what
        // completes the login.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        // Polls the injected scripts for up to 20 seconds until one mentions sermodeNotion.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end && seen.indexOf("sermodeNotion") < 0; )
            page.scripts().forEach(script -> seen.append(script.source));
        return seen.toString();
    }

    @Test public void adminRegistersATokenAndPicksAPage() throws Exception {
        assertFalse(page.request("config", "{}").json().getBoolean("authenticated"));
        assertEquals("관리자 계정으로 다시 로그인해 주세요.", page.request("registerNotionToken", new JSONObject().put("token", TOKEN)).error);
        admin();
        // A token the stub rejects returns an error containing the refusal wording.
        assertTrue(page.request("registerNotionToken", "{\"token\":\"secret_WrongTokenWrongTokenWrongToken000000000000\"}").error.contains("거부"));
        assertEquals("internal", page.request("registerNotionToken", new JSONObject().put("token", TOKEN)).json().getString("authMode"));
        // The page value must have the shape of a page id; a free string is refused.
        assertEquals("페이지를 확인해 주세요.", page.request("selectNotionPage", "{\"page\":\"not-a-page\"}").error);
        page.request("selectNotionPage", new JSONObject().put("page", ROOT));
        JSONObject config = page.request("config", "{}").json();
        assertTrue(config.getBoolean("configured"));
        assertEquals(ROOT, config.getString("page"));
        assertTrue(config.getBoolean("oauthReady"));
        page.request("openNotionSettings", "{}");
        Page.idle();
        assertEquals("https://app.notion.com/developers/connections", shadowOf(page.activity()).getNextStartedActivity().getDataString());
        // disconnect drops the session, so config reports unauthenticated again.
        page.request("disconnect", "{}");
        assertFalse(page.request("config", "{}").json().getBoolean("authenticated"));
    }

    @Test public void oauthLoginBacksUpAndRefreshesOnce() throws Exception {
        admin();
        // The injected call is guarded, so a page without sermodeNotionConnected does nothing.
        assertTrue(oauthLogin().contains("window.sermodeNotionConnected&&window.sermodeNotionConnected()"));
        assertEquals("oauth", page.request("config", "{}").json().getString("authMode"));
        // Create a page under ROOT, then append a paragraph to it and list its children.
        String created = notion("POST", "/pages", new JSONObject().put("parent", new JSONObject().put("page_id", ROOT))
                .put("properties", new JSONObject().put("title", new JSONObject().put("title", new org.json.JSONArray()
                        .put(new JSONObject().put("text", new JSONObject().put("content", "성탄 설교"))))))).getJSONObject("body").getString("id");
        JSONObject paragraph = new JSONObject().put("type", "paragraph").put("paragraph", new JSONObject().put("rich_text",
                new org.json.JSONArray().put(new JSONObject().put("text", new JSONObject().put("content", "본문")))));
        assertEquals(200, notion("PATCH", "/blocks/" + created + "/children", new JSONObject().put("children", new org.json.JSONArray().put(paragraph))).getInt("status"));
        // The stored token is sampled here so the next call can be shown to leave it unchanged.
        String before = new SecretStore(page.activity()).token();
        JSONObject children = notion("GET", "/blocks/" + created + "/children?page_size=100", null);
        assertEquals(200, children.getInt("status"));
        assertEquals("본문", children.getJSONObject("body").getJSONArray("results").getJSONObject(0)
                .getJSONObject("paragraph").getJSONArray("rich_text").getJSONObject(0).getString("plain_text"));
        assertEquals(before, new SecretStore(page.activity()).token());
        // The access token answers three requests; the fourth is refused, refreshed once and retried.
        assertEquals(1, notion("POST", "/search", new JSONObject().put("query", "성탄")).getJSONObject("body").getJSONArray("results").length());
        // The token now differs, so the search refreshed it.
        assertFalse(before.equals(new SecretStore(page.activity()).token()));
        // A GET of /users with no body is answered with the invalid-request message.
        assertEquals("잘못된 Notion 요청입니다.", page.request("notion", "{\"method\":\"GET\",\"path\":\"/users\"}").error);
    }

    @Test public void aFailedRefreshReturnsTheRefusal() throws Exception {
        admin();
        SecretStore secrets = new SecretStore(page.activity());
        // Credentials are written directly: an expired access token and a refresh token the stub
        // does not know.
        secrets.credentials(new JSONObject().put("access_token", "ntn_expired").put("refresh_token", "unknown").put("mode", "oauth"));
        // The refresh fails, so the original 401 is handed back to the caller.
        assertEquals(401, notion("POST", "/search", new JSONObject()).getInt("status"));
        // The failed refresh leaves the stored access token as it was.
        assertEquals("ntn_expired", secrets.token());
    }

    @Test public void legacyOwnerWalksOnlyWhatItReached() throws Exception {
        admin();
        page.request("registerNotionToken", new JSONObject().put("token", TOKEN));
        page.request("selectNotionPage", new JSONObject().put("page", ROOT));
        // The admin registers the token and selects ROOT, then logs out so the legacy owner can
        // sign in.
        page.request("cloudAuth", "{\"action\":\"logout\"}");
        AccountTest.login(page, "legacy.owner@mail.example", "legacy-pass-1");
        assertTrue(page.request("config", "{}").json().getBoolean("legacyNotionAvailable"));
        // Each put below changes this same object, so the method stays GET until the data source
        // query switches it to POST.
        JSONObject legacy = new JSONObject().put("method", "GET").put("path", "/legacy-config");
        assertEquals(ROOT, page.request("legacyNotion", legacy).json().getJSONObject("body").getString("root"));
        String database = "31111111-2222-4333-8444-555555555555";
        // The database is refused because the walk has not reached it yet.
        assertEquals("기존 개인 데이터만 읽을 수 있습니다.", page.request("legacyNotion", legacy.put("path", "/databases/" + database)).error);
        JSONObject rootChildren = page.request("legacyNotion", legacy.put("path", "/blocks/" + ROOT + "/children?page_size=100")).json();
        // Listing ROOT's children marks those three results as reached.
        assertEquals(3, rootChildren.getJSONObject("body").getJSONArray("results").length());
        // A block that no listing has returned is refused.
        assertEquals("기존 개인 데이터만 읽을 수 있습니다.", page.request("legacyNotion",
                legacy.put("path", "/blocks/71111111-2222-4333-8444-555555555555/children?page_size=100")).error);
        // Listing this child block brings the database within reach; the reply itself is not
        // checked.
        page.request("legacyNotion", legacy.put("path", "/blocks/21111111-2222-4333-8444-555555555555/children?page_size=100"));
        // The same database request refused above now succeeds.
        assertEquals(200, page.request("legacyNotion", legacy.put("path", "/databases/" + database)).json().getInt("status"));
        JSONObject rows = page.request("legacyNotion", legacy.put("method", "POST").put("path", "/data_sources/41111111-2222-4333-8444-555555555555/query")).json();
        assertEquals(1, rows.getJSONObject("body").getJSONArray("results").length());
    }

    @Test public void completeLoginRefusesAStaleOrForeignSession() throws Exception {
        admin();
        NotionConnection connection = new NotionConnection(page.activity());
        // beginLogin records a pending session that completeLogin compares the returned session id
        // against.
        connection.beginLogin();
        assertThrows(IllegalArgumentException.class, () -> connection.completeLogin(Uri.parse("sermode://notion-connected?session=notion-login-session-999")));
        SecretStore secrets = new SecretStore(page.activity());
        JSONObject pending = secrets.pending();
        // The pending expiry is set one millisecond in the past, so even the matching id is stale.
        secrets.pending(pending.put("expires", System.currentTimeMillis() - 1));
        assertThrows(IllegalArgumentException.class, () -> connection.completeLogin(Uri.parse("sermode://notion-connected?session=" + pending.getString("id"))));
        // accepts also turns down a return URI with an extra path segment.
        assertFalse(connection.accepts(Uri.parse("sermode://notion-connected/other?session=x")));
    }

    /** A connection that answers as the test says, for NotionHttp's failure mapping. */
    private static HttpsURLConnection answering(int status, InputStream body, IOException failure) throws Exception {
        return new HttpsURLConnection(new URL("https://api.notion.com/v1/search")) {
            // A given failure is thrown from getResponseCode; otherwise the fixed status is
            // returned.
            @Override public int getResponseCode() throws IOException { if (failure != null) throw failure; return status; }
            // The body serves as both input and error stream, so either read path sees it.
            @Override public InputStream getInputStream() { return body; }
            @Override public InputStream getErrorStream() { return body; }
            // The remaining overrides only satisfy the abstract class and do nothing.
            @Override public String getCipherSuite() { return ""; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return null; }
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() {}
        };
    }

    @Test public void httpFailuresMapToCodes() throws Exception {
        HttpsURLConnection timeout = answering(0, null, new SocketTimeoutException());
        // The lambda gives NotionHttp the prepared connection instead of one opened from the URL.
        assertEquals("NOTION_TIMEOUT", NotionHttp.request("https://api.notion.com/v1/search", "GET", null, "t", url -> timeout).getString("errorCode"));
        // One byte over MAX_RESPONSE trips the size cap even with status 200.
        HttpsURLConnection large = answering(200, new ByteArrayInputStream(new byte[NotionHttp.MAX_RESPONSE + 1]), null);
        assertEquals("NOTION_RESPONSE_SIZE", NotionHttp.request("https://api.notion.com/v1/search", "GET", null, "t", url -> large).getString("errorCode"));
        // A 200 reply that is not JSON maps to NOTION_RESPONSE.
        HttpsURLConnection html = answering(200, new ByteArrayInputStream("<html>".getBytes()), null);
        assertEquals("NOTION_RESPONSE", NotionHttp.request("https://api.notion.com/v1/search", "GET", null, "t", url -> html).getString("errorCode"));
        // For an error status with a JSON body, the body's code becomes the errorCode.
        HttpsURLConnection limited = answering(429, new ByteArrayInputStream("{\"code\":\"rate_limited\"}".getBytes()), null);
        assertEquals("rate_limited", NotionHttp.request("https://api.notion.com/v1/search", "GET", null, "t", url -> limited).getString("errorCode"));
    }

    @Test public void tokenRegistrationBranches() throws Exception {
        // A one-slot array lets the saving lambda record the token it was handed.
        String[] saved = {""};
        // A token containing a space is refused even though the checker would answer 200.
        assertThrows(IllegalArgumentException.class, () -> TokenRegistration.register("secret_ spaced", token -> 200, token -> saved[0] = token));
        // Each refusing status has its own message: 401 rejected, 429 try again later, 0 no
        // internet, and anything else could not be verified.
        for (int status : new int[] {401, 429, 0, 500}) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> TokenRegistration.register(TOKEN, token -> status, token -> saved[0] = token));
            assertTrue(refused.getMessage().contains(status == 401 ? "거부" : status == 429 ? "잠시 후 다시 등록" : status == 0 ? "인터넷" : "확인하지 못했습니다"));
        }
        // The slot still holds its starting value, so no refused token reached the saver.
        assertEquals("", saved[0]);
        TokenRegistration.register(TOKEN, token -> 200, token -> saved[0] = token);
        assertEquals(TOKEN, saved[0]);
    }
}
