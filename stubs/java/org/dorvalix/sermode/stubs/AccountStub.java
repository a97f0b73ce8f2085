/*
 * Stand-in for the account server (cloud-sync.example), kept in memory: the accounts listed in
 * stubs/data/accounts.json sign in with their password, or with a sign-in code that /auth/code
 * writes to <stub.state>/sign-in-code.txt (good for 10 minutes, until a newer one is sent);
 * sessions are 43-character tokens. Each account holds the items it uploaded through /sync;
 * admins read users, mail and backups through /admin; /research answers are made plainly from
 * the question; /feedback keeps each message.
 */
package org.dorvalix.sermode.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request runs under one lock on this object, so the maps of accounts, sessions and codes
 * change one request at a time. The routes are checked in a fixed order. Login, code and verify
 * need no session, and neither does feedback. Every other route needs a session token. Admin
 * routes also need the role "admin" and a cleared mustChange flag; a missing flag counts as true.
 * The remaining routes are closed until the password is changed. A route that matches nothing
 * gives null.
 */
final class AccountStub implements StubServer.Host {
    private static final class Account {
        final JSONObject user; String password;
        final Map<String, Object> items = new LinkedHashMap<>();
        final Map<String, Long> revisions = new HashMap<>();
        long revision; boolean migrated, backedUp;
        Account(JSONObject user, String password) { this.user = user; this.password = password; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeExpiry = new HashMap<>();
    private final List<JSONObject> mail = new ArrayList<>(), feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    AccountStub() throws Exception {
        JSONArray list = new JSONArray(Files.readString(StubServer.data().resolve("accounts.json")));
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            String password = (String) account.remove("password");
            accounts.put(account.getString("email"), new Account(account, password));
        }
    }

    @Override public synchronized StubServer.Response handle(StubServer.Request request) throws Exception {
        JSONObject body = request.body.length == 0 ? new JSONObject() : new JSONObject(request.text());
        Map<String, String> query = request.parameters();
        String route = request.method + " " + request.path;
        switch (route) {
            case "POST /auth/login": {
                Account account = accounts.get(body.optString("email"));
                if (account == null || !account.password.equals(body.optString("password"))) return error(401, "이메일이나 비밀번호가 맞지 않습니다.");
                return session(account);
            }
            case "POST /auth/code": {
                Account account = accounts.get(body.optString("email"));
                if (account != null) {
                    String code = String.format("%06d", random.nextInt(1_000_000));
                    codes.put(account.user.getString("email"), code);
                    codeExpiry.put(account.user.getString("email"), System.currentTimeMillis() + 600_000);
                    Path state = Path.of(System.getProperty("stub.state", "target/stub-state"));
                    Files.createDirectories(state);
                    Files.writeString(state.resolve("sign-in-code.txt"), account.user.getString("email") + " " + code + "\n");
                }
                return StubServer.Response.json(200, new JSONObject().put("sent", true));
            }
            case "POST /auth/verify": {
                String email = body.optString("email");
                if (!body.optString("code").equals(codes.get(email)) || System.currentTimeMillis() > codeExpiry.getOrDefault(email, 0L))
                    return error(401, "코드가 맞지 않거나 만료되었습니다. 새 코드를 받아 주세요.");
                codes.remove(email);
                return session(accounts.get(email));
            }
            default: break;
        }
        if (route.equals("POST /feedback")) {
            if (body.optString("message").isBlank()) return error(400, "의견을 적어 주세요.");
            feedback.add(body);
            return StubServer.Response.json(201, new JSONObject().put("received", true).put("id", feedback.size()));
        }
        Account account = sessions.get(request.token());
        if (account == null) return error(401, "다시 로그인해 주세요.");
        JSONObject user = account.user;
        switch (route) {
            case "GET /auth/me": return StubServer.Response.json(200, new JSONObject().put("user", user));
            case "POST /auth/logout":
                sessions.remove(request.token());
                return StubServer.Response.json(200, new JSONObject().put("ok", true).put("serverRevoked", true));
            case "POST /auth/password":
                if (!account.password.equals(body.optString("current")) || body.optString("next").length() < 8)
                    return error(400, "현재 비밀번호를 확인하고 새 비밀번호는 8자 이상으로 정해 주세요.");
                account.password = body.getString("next");
                user.put("mustChange", false);
                sessions.remove(request.token());
                return session(account);
            default: break;
        }
        if (request.path.startsWith("/admin/")) {
            if (!"admin".equals(user.optString("role")) || user.optBoolean("mustChange", true)) return error(403, "관리자만 쓸 수 있습니다.");
            return admin(route, body, query);
        }
        if (user.optBoolean("mustChange", true)) return error(403, "먼저 비밀번호를 변경해 주세요.");
        switch (route) {
            case "GET /sync/changes": {
                long after = Long.parseLong(query.getOrDefault("after", "0"));
                JSONArray changes = new JSONArray();
                for (Map.Entry<String, Object> item : account.items.entrySet())
                    if (account.revisions.get(item.getKey()) > after)
                        changes.put(new JSONObject().put("key", item.getKey()).put("revision", account.revisions.get(item.getKey())));
                return StubServer.Response.json(200, new JSONObject().put("changes", changes).put("revision", account.revision));
            }
            case "GET /sync/item": {
                Object value = account.items.get(query.get("key"));
                return value == null ? error(404, "항목이 없습니다.")
                        : StubServer.Response.json(200, new JSONObject().put("key", query.get("key")).put("value", value));
            }
            case "POST /sync/upload": {
                JSONArray items = body.optJSONArray("items");
                if (items == null) return error(400, "올릴 항목이 없습니다.");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    account.items.put(item.getString("key"), item.opt("value"));
                    account.revisions.put(item.getString("key"), ++account.revision);
                }
                return StubServer.Response.json(200, new JSONObject().put("stored", items.length()).put("revision", account.revision));
            }
            case "POST /sync/migration-complete":
                account.migrated = true;
                return StubServer.Response.json(200, new JSONObject().put("ok", true));
            case "GET /research/status":
                return StubServer.Response.json(200, new JSONObject().put("available", true).put("languages", new JSONArray().put("greek").put("hebrew")));
            case "POST /research/plan": {
                JSONArray steps = new JSONArray();
                for (String word : body.optString("question").trim().split("\\s+")) if (!word.isEmpty()) steps.put("‘" + word + "’의 원어와 용례 살피기");
                return StubServer.Response.json(200, new JSONObject().put("question", body.optString("question")).put("steps", steps));
            }
            case "POST /research/answer":
                return StubServer.Response.json(200, new JSONObject().put("answer", "질문 ‘" + body.optString("question") + "’에 대한 연구 메모 ("
                        + body.optString("question").trim().split("\\s+").length + "개 낱말을 살핌)"));
            case "POST /research/refine":
                return StubServer.Response.json(200, new JSONObject().put("answer", body.optString("answer") + "\n다듬음: " + body.optString("instruction")));
            default: return null;
        }
    }

    private StubServer.Response admin(String route, JSONObject body, Map<String, String> query) throws Exception {
        Account target = null;
        for (Account account : accounts.values()) if (account.user.getString("id").equals(query.getOrDefault("account", body.optString("account")))) target = account;
        switch (route) {
            case "GET /admin/users": {
                JSONArray users = new JSONArray();
                for (Account account : accounts.values()) users.put(account.user);
                return StubServer.Response.json(200, new JSONObject().put("users", users));
            }
            case "POST /admin/mail":
                if (body.optString("to").isBlank() || body.optString("subject").isBlank()) return error(400, "받는 사람과 제목을 적어 주세요.");
                mail.add(body);
                return StubServer.Response.json(200, new JSONObject().put("queued", true).put("id", mail.size()));
            case "GET /admin/backup": {
                JSONArray list = new JSONArray();
                for (Account account : accounts.values()) list.put(new JSONObject().put("account", account.user.getString("id"))
                        .put("email", account.user.getString("email")).put("items", account.items.size()).put("acknowledged", account.backedUp));
                return StubServer.Response.json(200, new JSONObject().put("accounts", list));
            }
            case "GET /admin/backup/items":
                return target == null ? error(404, "계정이 없습니다.")
                        : StubServer.Response.json(200, new JSONObject().put("account", target.user.getString("id")).put("keys", new JSONArray(target.items.keySet())));
            case "GET /admin/backup/item": {
                Object value = target == null ? null : target.items.get(query.get("key"));
                return value == null ? error(404, "항목이 없습니다.") : StubServer.Response.json(200, new JSONObject().put("key", query.get("key")).put("value", value));
            }
            case "POST /admin/backup/ack":
                if (target == null) return error(404, "계정이 없습니다.");
                target.backedUp = true;
                return StubServer.Response.json(200, new JSONObject().put("ok", true));
            default: return null;
        }
    }

    private StubServer.Response session(Account account) throws Exception {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, account);
        return StubServer.Response.json(200, new JSONObject().put("token", token).put("user", account.user));
    }

    private static StubServer.Response error(int status, String message) throws Exception {
        return StubServer.Response.json(status, new JSONObject().put("error", message));
    }
}
