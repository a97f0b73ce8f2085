/*
 * Stand-in for Notion's API (api.notion.com/v1) and for Sermode's Notion login broker
 * (notion-login.example), kept in memory and seeded from stubs/data/notion.json: one workspace of
 * pages, blocks and databases. The API accepts the listed integration tokens and the OAuth access
 * tokens the broker hands out; an access token expires after the number of requests the file
 * gives, so the app's refresh runs. /v1/oauth/authorize approves the login session named by
 * state and sends the browser to sermode://notion-connected?session=...; the broker's /session,
 * /session/claim (PKCE verifier checked against the challenge) and /refresh complete the flow.
 */
package org.dorvalix.sermode.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotionStub {
    private final Set<String> integrationTokens = new HashSet<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final int accessTokenUses;
    /** Every page, block and database by id; pages and blocks list their children's ids. */
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Map<String, List<String>> children = new HashMap<>();
    private final Map<String, List<String>> sourceRows = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sessionCount;

    NotionStub() throws Exception {
        JSONObject seed = new JSONObject(Files.readString(StubServer.data().resolve("notion.json")));
        JSONArray tokens = seed.getJSONArray("integrationTokens");
        for (int i = 0; i < tokens.length(); i++) integrationTokens.add(tokens.getString(i));
        accessTokenUses = seed.getInt("accessTokenUses");
        JSONArray tree = seed.getJSONArray("workspace");
        for (int i = 0; i < tree.length(); i++) add(null, tree.getJSONObject(i));
    }

    /** The API host. */
    final StubServer.Host api = this::api;
    /** The login broker host. */
    final StubServer.Host broker = this::broker;

    private synchronized StubServer.Response api(StubServer.Request request) throws Exception {
        String path = request.path.replaceFirst("^/v1", "");
        if (path.equals("/oauth/authorize")) return authorize(request);
        // The Notion-Version header is never checked here, though Notion's API rejects requests
        // that lack it.
        String token = request.token();
        Integer uses = accessTokens.get(token);
        if (!integrationTokens.contains(token) && (uses == null || uses <= 0))
            return error(401, "unauthorized", "API token is invalid.");
        if (uses != null) accessTokens.put(token, uses - 1);
        JSONObject body = request.body.length == 0 ? new JSONObject() : new JSONObject(request.text());
        String[] parts = path.substring(1).split("/");
        String route = request.method + " " + parts[0] + (parts.length > 2 ? "/" + parts[2] : "");
        String id = parts.length > 1 ? id(parts[1]) : "";
        if (parts.length > 1 && !objects.containsKey(id) && !route.equals("GET users"))
            return error(404, "object_not_found", "Could not find object with ID: " + parts[1]);
        switch (route) {
            // Any users request, listing or by id, gets this one bot user here; Notion returns the
            // requested user or a list of users.
            case "GET users": return StubServer.Response.json(200, new JSONObject().put("object", "user")
                    .put("id", "9f1e2d3c-4b5a-4968-8776-655443322110").put("type", "bot").put("name", "Sermode backup"));
            case "POST search": {
                JSONArray results = new JSONArray();
                String query = body.optString("query").toLowerCase(Locale.ROOT);
                // Search matches page titles only and returns every hit unpaged, with no filter or
                // sort; Notion also finds databases and pages its results.
                for (JSONObject object : objects.values())
                    if (object.getString("object").equals("page") && title(object).toLowerCase(Locale.ROOT).contains(query)) results.put(object);
                return list(results, null);
            }
            case "POST pages": {
                String parent = id(body.getJSONObject("parent").optString("page_id"));
                if (!objects.containsKey(parent)) return error(404, "object_not_found", "Could not find parent page.");
                JSONObject page = add(parent, new JSONObject().put("type", "page").put("title", plain(
                        body.getJSONObject("properties").getJSONObject("title").getJSONArray("title"))));
                JSONArray blocks = body.optJSONArray("children");
                if (blocks != null) append(page.getString("id"), blocks);
                return StubServer.Response.json(200, page);
            }
            case "GET pages": return StubServer.Response.json(200, objects.get(id));
            case "PATCH pages": {
                JSONObject page = objects.get(id);
                // Only archived and the title are applied; other properties in the body are
                // ignored, which Notion would update.
                if (body.has("archived")) page.put("archived", body.getBoolean("archived"));
                JSONObject title = body.optJSONObject("properties") == null ? null : body.getJSONObject("properties").optJSONObject("title");
                if (title != null) page.put("properties", titled(plain(title.getJSONArray("title"))));
                return StubServer.Response.json(200, page);
            }
            case "GET pages/markdown": {
                StringBuilder markdown = new StringBuilder("# ").append(title(objects.get(id))).append("\n");
                for (String child : children.getOrDefault(id, List.of())) {
                    JSONObject block = objects.get(child);
                    if (block.optString("type").equals("paragraph"))
                        markdown.append('\n').append(plain(block.getJSONObject("paragraph").getJSONArray("rich_text"))).append('\n');
                }
                return StubServer.Response.json(200, new JSONObject().put("object", "page_markdown").put("id", id).put("markdown", markdown));
            }
            case "GET blocks/children": {
                List<String> all = children.getOrDefault(id, List.of());
                Map<String, String> query = request.parameters();
                int start = query.containsKey("start_cursor") ? Math.max(0, all.indexOf(id(query.get("start_cursor")))) : 0;
                int size = Integer.parseInt(query.getOrDefault("page_size", "100"));
                JSONArray results = new JSONArray();
                for (int i = start; i < Math.min(all.size(), start + size); i++) results.put(block(all.get(i)));
                return list(results, start + size < all.size() ? all.get(start + size) : null);
            }
            // Blocks always go to the end of the parent; Notion's after parameter, which places
            // them after a given block, is ignored.
            case "PATCH blocks/children": return list(append(id, body.getJSONArray("children")), null);
            case "GET databases": return StubServer.Response.json(200, objects.get(id));
            case "POST data_sources/query": {
                JSONArray results = new JSONArray();
                // Every row of the data source comes back at once; any filter, sort or page size
                // in the body is ignored, unlike Notion.
                for (String row : sourceRows.getOrDefault(id, List.of())) results.put(objects.get(row));
                return list(results, null);
            }
            default: return error(400, "invalid_request_url", "Invalid request URL.");
        }
    }

    /** Approves the login session named by state and sends the browser back to the app. */
    private StubServer.Response authorize(StubServer.Request request) throws Exception {
        JSONObject session = sessions.get(request.parameters().get("state"));
        if (!request.method.equals("GET") || session == null) return error(400, "invalid_request", "Unknown login session.");
        session.put("approved", true);
        return new StubServer.Response(302, "text/plain", new byte[0])
                .header("Location", "sermode://notion-connected?session=" + session.getString("session"));
    }

    private synchronized StubServer.Response broker(StubServer.Request request) throws Exception {
        JSONObject body = request.body.length == 0 ? new JSONObject() : new JSONObject(request.text());
        switch (request.method + " " + request.path) {
            case "POST /session": {
                if (!body.optString("challenge").matches("[A-Za-z0-9_-]{43}")) return error(400, "invalid_request", "PKCE challenge required.");
                // Sessions are numbered, so a start script can name the return it will get.
                String session = "notion-login-session-" + (++sessionCount);
                sessions.put(session, new JSONObject().put("session", session).put("challenge", body.getString("challenge")).put("approved", false));
                return StubServer.Response.json(200, new JSONObject().put("session", session).put("authorizeUrl",
                        "https://api.notion.com/v1/oauth/authorize?client_id=sermode&response_type=code&owner=user&state=" + session));
            }
            case "POST /session/claim": {
                JSONObject session = sessions.get(body.optString("session"));
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                        .digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
                if (session == null || !session.getBoolean("approved") || !session.getString("challenge").equals(challenge))
                    return error(400, "invalid_grant", "The login session was not approved for this verifier.");
                sessions.remove(body.getString("session"));
                String refresh = token(32);
                refreshTokens.add(refresh);
                return StubServer.Response.json(200, new JSONObject().put("access_token", access()).put("refresh_token", refresh)
                        .put("workspace_id", "5a4b3c2d-1e0f-4a9b-8c7d-6e5f4a3b2c1d").put("token_type", "bearer"));
            }
            case "POST /refresh":
                if (!refreshTokens.contains(body.optString("refresh_token"))) return error(400, "invalid_grant", "Unknown refresh token.");
                return StubServer.Response.json(200, new JSONObject().put("access_token", access()).put("token_type", "bearer"));
            default: return null;
        }
    }

    private String access() {
        String token = "ntn_" + token(32).replaceAll("[^A-Za-z0-9]", "x");
        accessTokens.put(token, accessTokenUses);
        return token;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** Adds a seed or created node under parent: a page, a paragraph or a database with its rows. */
    private JSONObject add(String parent, JSONObject node) throws Exception {
        String id = node.has("id") ? id(node.getString("id")) : UUID.randomUUID().toString();
        JSONObject object;
        switch (node.getString("type")) {
            // Pages carry only id, archived, parent and title here; Notion's page objects also
            // give times, a url and other fields.
            case "page" -> object = new JSONObject().put("object", "page").put("id", id).put("archived", false)
                    .put("parent", parent == null ? new JSONObject().put("type", "workspace").put("workspace", true)
                            : new JSONObject().put("type", "page_id").put("page_id", parent))
                    .put("properties", titled(node.getString("title")));
            case "database" -> {
                String source = id(node.getString("dataSource"));
                object = new JSONObject().put("object", "database").put("id", id)
                        .put("title", new JSONArray().put(new JSONObject().put("plain_text", node.getString("title"))))
                        .put("data_sources", new JSONArray().put(new JSONObject().put("id", source).put("name", node.getString("title"))));
                sourceRows.put(source, new ArrayList<>());
                JSONArray rows = node.optJSONArray("rows");
                // Rows are stored as pages whose parent reads as the workspace, where Notion gives
                // a row its database or data source as parent.
                for (int i = 0; rows != null && i < rows.length(); i++) sourceRows.get(source).add(add(null, rows.getJSONObject(i)).getString("id"));
                objects.put(source, new JSONObject().put("object", "data_source").put("id", source));
            }
            default -> object = new JSONObject().put("object", "block").put("id", id).put("type", "paragraph")
                    .put("paragraph", new JSONObject().put("rich_text", rich(node.getString("text"))));
        }
        objects.put(id, object);
        if (parent != null) children.computeIfAbsent(parent, key -> new ArrayList<>()).add(id);
        JSONArray nested = node.optJSONArray("children");
        for (int i = 0; nested != null && i < nested.length(); i++) add(id, nested.getJSONObject(i));
        return object;
    }

    private JSONArray append(String parent, JSONArray blocks) throws Exception {
        JSONArray created = new JSONArray();
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            String type = block.optString("type", "paragraph");
            JSONArray text = block.optJSONObject(type) == null ? new JSONArray() : block.getJSONObject(type).optJSONArray("rich_text");
            // Any block type is stored as a paragraph holding its plain text, so headings, lists
            // and the rest lose their kind, which Notion keeps.
            created.put(block(add(parent, new JSONObject().put("type", "paragraph").put("text", plain(text))).getString("id")));
        }
        return created;
    }

    /** A child as blocks/children lists it: a page or database appears as child_page or child_database. */
    private JSONObject block(String id) throws Exception {
        JSONObject object = objects.get(id);
        String kind = object.getString("object");
        if (kind.equals("block")) return new JSONObject(object.toString()).put("has_children", children.containsKey(id));
        String type = kind.equals("page") ? "child_page" : "child_database";
        return new JSONObject().put("object", "block").put("id", id).put("type", type).put("has_children", kind.equals("page"))
                .put(type, new JSONObject().put("title", kind.equals("page") ? title(object) : plain(object.getJSONArray("title"))));
    }

    private static JSONObject titled(String title) throws Exception {
        return new JSONObject().put("title", new JSONObject().put("type", "title").put("title", rich(title)));
    }

    private static JSONArray rich(String text) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", "text").put("text", new JSONObject().put("content", text)).put("plain_text", text));
    }

    private static String plain(JSONArray rich) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; rich != null && i < rich.length(); i++) {
            JSONObject part = rich.getJSONObject(i);
            text.append(part.has("plain_text") ? part.getString("plain_text") : part.getJSONObject("text").getString("content"));
        }
        return text.toString();
    }

    private static String title(JSONObject page) throws Exception {
        return plain(page.getJSONObject("properties").getJSONObject("title").getJSONArray("title"));
    }

    /** Ids are compared in their hyphenated form. */
    private static String id(String value) {
        String compact = value.replace("-", "").toLowerCase(Locale.ROOT);
        if (!compact.matches("[a-f0-9]{32}")) return value;
        return compact.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
    }

    private static StubServer.Response list(JSONArray results, String next) throws Exception {
        return StubServer.Response.json(200, new JSONObject().put("object", "list").put("results", results)
                .put("next_cursor", next == null ? JSONObject.NULL : next).put("has_more", next != null));
    }

    private static StubServer.Response error(int status, String code, String message) throws Exception {
        return StubServer.Response.json(status, new JSONObject().put("object", "error").put("status", status).put("code", code).put("message", message));
    }
}
