/*
 * Routes app requests to a fixed HTTPS sync service and to a legacy-data reader, checking the
 * stored cloud session before each call. Every network call goes through http, which reads the
 * origin from a bundled asset, attaches the bearer token from CloudCredentials, and wraps the
 * status and parsed JSON body in one object. auth saves or clears the session, while request,
 * research and legacy each demand a matching, settled account before forwarding. legacy keeps
 * three per-instance ID sets, seeded by GET /legacy-config and grown from each allowed response,
 * so only IDs reached by walking down from the root page can be read.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudClient {
    private final Context context;
    private final CloudCredentials credentials;
    /**
     * These two fields cache a successful server admin check for one token for 30 seconds of
     * elapsed real time, so repeated admin calls skip /auth/me.
     */
    private String checkedAdminToken = "";
    private long checkedAdminUntil;
    /**
     * These hold dash-free IDs the legacy reader may fetch next. They stay empty until
     * /legacy-config is requested and are reset on each such request.
     */
    private final Set<String> legacyBlocks = new HashSet<>();
    private final Set<String> legacyDatabases = new HashSet<>();
    private final Set<String> legacySources = new HashSet<>();

    CloudClient(Context context) { this.context = context; credentials = new CloudCredentials(context); }

    String origin() throws Exception {
        try (InputStream input = context.getAssets().open("cloud-sync.json")) {
            String value = new JSONObject(read(input, 4096)).getString("origin");
            // Any origin other than the one expected value throws, which makes every http call
            // fail.
            if (!value.equals("https://cloud-sync.example")) throw new IOException();
            return value;
        }
    }

    JSONObject configuration() throws Exception {
        JSONObject profile = credentials.profile();
        SecretStore local = new SecretStore(context);
        // Legacy import is offered only to a legacyOwner profile, and only when the local store is
        // authenticated and has a root page.
        return new JSONObject().put("cloudEnabled", true).put("aiResearch", true)
                .put("cloudUser", profile).put("legacyNotionAvailable",
                        profile.optBoolean("legacyOwner") && local.authenticated() &&
                        !local.page().isEmpty());
    }

    synchronized void requireAdmin() throws Exception {
        JSONObject session = credentials.read();
        if (!credentials.admin()) throw new IllegalArgumentException("관리자 계정으로 다시 로그인해 주세요.");
        String token = session.optString("token");
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. A different
        // token or an expired window forces a fresh check.
        if (token.equals(checkedAdminToken) && SystemClock.elapsedRealtime() < checkedAdminUntil) return;
        JSONObject response = http("/auth/me", "GET", null, token);
        JSONObject user = response.optJSONObject("body") == null ? null :
                response.getJSONObject("body").optJSONObject("user");
        // The server must return the same user id as the saved session, role admin, and mustChange
        // explicitly false; a missing mustChange counts as true.
        if (response.optInt("status") != 200 || user == null ||
                !user.optString("id").equals(session.getJSONObject("user").optString("id")) ||
                !"admin".equals(user.optString("role")) || user.optBoolean("mustChange", true)) {
            throw new IllegalArgumentException("관리자 계정으로 다시 로그인해 주세요.");
        }
        checkedAdminToken = token;
        checkedAdminUntil = SystemClock.elapsedRealtime() + 30_000;
    }

    JSONObject legacy(JSONObject request) throws Exception {
        JSONObject me = credentials.profile();
        if (!"user".equals(me.optString("role")) || !me.optBoolean("legacyOwner") ||
                me.optBoolean("mustChange", true)) throw new IllegalArgumentException("기존 데이터 소유자만 가져올 수 있습니다.");
        String method = request.getString("method");
        String path = request.getString("path");
        String root = new SecretStore(context).page();
        if (method.equals("GET") && path.equals("/legacy-config")) {
            legacyBlocks.clear(); legacyDatabases.clear(); legacySources.clear();
            // Dashes are stripped on every insert and lookup, so hyphenated and compact forms of
            // one ID compare equal.
            if (!root.isEmpty()) legacyBlocks.add(root.replace("-", ""));
            return new JSONObject().put("status", 200).put("body", new JSONObject().put("root", root));
        }
        // Each pattern accepts 32 to 36 hex digits or dashes. matches() requires the whole path to
        // fit, and only the block path may carry a query string.
        Matcher block = Pattern.compile("/blocks/([a-fA-F0-9-]{32,36})/children(?:\\?.*)?").matcher(path);
        Matcher database = Pattern.compile("/databases/([a-fA-F0-9-]{32,36})").matcher(path);
        Matcher source = Pattern.compile("/data_sources/([a-fA-F0-9-]{32,36})/query").matcher(path);
        // A request passes only when the method fits the path kind and its ID was already
        // collected. For example, GET /databases/X works only after X appeared as a
        // child_database.
        boolean allowed = (method.equals("GET") && block.matches() &&
                legacyBlocks.contains(block.group(1).replace("-", ""))) ||
                (method.equals("GET") && database.matches() &&
                legacyDatabases.contains(database.group(1).replace("-", ""))) ||
                (method.equals("POST") && source.matches() &&
                legacySources.contains(source.group(1).replace("-", "")));
        if (!allowed) throw new IllegalArgumentException("기존 개인 데이터만 읽을 수 있습니다.");
        JSONObject response = new NotionConnection(context).request(request);
        if (response.optInt("status") != 200) return response;
        JSONObject body = response.getJSONObject("body");
        // Because database.matches() is re-run on the same path, data source IDs are collected
        // only from database responses, which enables their POST queries.
        if (database.matches()) {
            JSONArray sources = body.optJSONArray("data_sources");
            if (sources != null) for (int i = 0; i < sources.length(); i++)
                legacySources.add(sources.getJSONObject(i).getString("id").replace("-", ""));
        }
        JSONArray results = body.optJSONArray("results");
        if (results != null) {
            JSONArray allowedResults = new JSONArray();
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                String type = item.optString("type");
                // Non-page children pass unfiltered, while a child_page passes only if its title
                // equals one fixed value or starts with SM1. Passing child_database IDs go into
                // legacyDatabases and every other passing ID into legacyBlocks. Filtered-out pages
                // are removed from the returned body.
                if (!type.equals("child_page") ||
                        "legacy.owner@mail.example".equals(item.getJSONObject(type).optString("title")) ||
                        item.getJSONObject(type).optString("title").startsWith("SM1.")) {
                    String id = item.optString("id").replace("-", "");
                    (type.equals("child_database") ? legacyDatabases : legacyBlocks).add(id);
                    allowedResults.put(item);
                }
            }
            body.put("results", allowedResults);
        }
        // The check runs after the response is processed, so the limit caps growth across the
        // whole walk rather than one page.
        if (legacyBlocks.size() > 100_000)
            throw new IllegalArgumentException("기존 데이터가 너무 많습니다. 나누어 가져와 주세요.");
        return response;
    }

    JSONObject request(JSONObject request) throws Exception {
        String method = request.getString("method");
        String path = request.getString("path");
        JSONObject me = credentials.profile();
        // The caller's accountId must equal the saved user id, so a request built for an earlier
        // login is refused.
        if (!me.has("id") || !me.optString("id").equals(request.optString("accountId")))
            throw new IllegalArgumentException("계정이 변경되었습니다. 다시 열어 주세요.");
        if (me.optBoolean("mustChange", true))
            throw new IllegalArgumentException("먼저 비밀번호를 변경해 주세요.");
        // Only the listed sync and admin paths pass, optionally with a query of restricted
        // characters; anything else fails with an exception carrying no message.
        if (!path.matches("/(?:sync/(?:changes|item|upload|migration-complete)|" +
                "admin/(?:users|mail|backup(?:/items|/item|/ack)?))(?:\\?[A-Za-z0-9%_:.=&-]*)?") ||
                (!method.equals("GET") && !method.equals("POST") && !method.equals("DELETE")))
            throw new IllegalArgumentException();
        // Admin paths require a server-confirmed admin, and all other paths require the user role.
        if (path.startsWith("/admin/")) requireAdmin();
        else if (!"user".equals(me.optString("role")))
            throw new IllegalArgumentException("일반 사용자 모드에서 동기화해 주세요.");
        return http(path, method, request.optJSONObject("body"), credentials.read().optString("token"));
    }

    JSONObject research(JSONObject request) throws Exception {
        JSONObject user = credentials.profile();
        if (!"user".equals(user.optString("role")) || user.optBoolean("mustChange", true) ||
                !user.optString("id").equals(request.optString("accountId")))
            throw new IllegalArgumentException("일반 회원 계정으로 원어 연구를 이용해 주세요.");
        String action = request.getString("action");
        // Only status uses GET; plan, answer and refine are POSTed.
        if (!action.matches("status|plan|answer|refine"))
            throw new IllegalArgumentException("연구 요청을 확인해 주세요.");
        return http("/research/" + action, action.equals("status") ? "GET" : "POST",
                request.optJSONObject("body"), credentials.read().optString("token"));
    }

    JSONObject auth(JSONObject request) throws Exception {
        String action = request.getString("action");
        if (!action.matches("login|code|verify|password|logout|me")) throw new IllegalArgumentException();
        // These three actions send the saved token, while login, code and verify send none.
        boolean authenticated = action.equals("password") || action.equals("logout") ||
                action.equals("me");
        if (action.equals("logout")) {
            JSONObject response;
            // Local credentials are cleared even when the server call throws, and success is then
            // reported with serverRevoked false. A 401 from the server is also reported as a plain
            // success.
            try { response = http("/auth/logout", "POST", null, credentials.read().optString("token")); }
            catch (Exception ignored) { response = new JSONObject().put("status", 200)
                    .put("body", new JSONObject().put("ok", true).put("serverRevoked", false)); }
            credentials.clear();
            return response.optInt("status") == 401 ?
                    new JSONObject().put("status", 200).put("body", new JSONObject().put("ok", true)) :
                    response;
        }
        JSONObject response = http("/auth/" + action, action.equals("me") ? "GET" : "POST",
                request.optJSONObject("body"), authenticated ? credentials.read().optString("token") : null);
        if (response.getInt("status") >= 200 && response.getInt("status") < 300) {
            JSONObject body = response.getJSONObject("body");
            // A 2xx body carrying a token is saved, and the token is removed before the response
            // returns to the caller.
            if (action.equals("logout")) credentials.clear();
            else if (body.has("token")) { credentials.save(body); body.remove("token"); }
        }
        return response;
    }

    JSONObject http(String path, String method, JSONObject body, String token)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin() + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx status is returned as is.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Sermode private sync");
        if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 1,900,000 UTF-8 bytes are refused before anything is written.
                if (bytes.length > 1_900_000) throw new IllegalArgumentException("동기화 원고의 크기를 확인해 주세요.");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream. A null stream yields an
            // empty body, so callers always get both status and body.
            InputStream input = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject responseBody = input == null ? new JSONObject() :
                    new JSONObject(read(input, 2_100_000));
            return new JSONObject().put("status", responseCode).put("body", responseBody);
        } finally { connection.disconnect(); }
    }

    /**
     * Reads to end of stream and fails as soon as the total would exceed limit (4096 for the
     * asset, 2,100,000 for responses); the stream is closed afterward.
     */
    private static String read(InputStream input, int limit) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); input) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                if (output.size() + length > limit) throw new IOException("응답이 너무 큽니다.");
                output.write(buffer, 0, length);
            }
            return output.toString("UTF-8");
        }
    }
}
