/*
 * Connects the app to the Notion API, either with a token the user pastes or through OAuth via a
 * broker whose URL comes from a bundled asset. beginLogin makes a PKCE pair, gets a session and an
 * authorize URL from the broker, and stores them as pending. completeLogin takes the app's
 * redirect URI, matches it to the pending session, claims credentials from the broker with the
 * verifier, and stores them. request forwards a limited set of API calls and refreshes once on a
 * 401 for OAuth. NotionHttp returns objects holding a status and a body, and all persistent state
 * is kept in SecretStore.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

final class NotionConnection {
  private final Context context;
  private final SecretStore secrets;

  NotionConnection(Context context) {
    this.context = context;
    this.secrets = new SecretStore(context);
  }

  /**
   * The manifest read is capped at 4096 bytes and trailing slashes are stripped. An empty URL
   * means OAuth is not set up. Otherwise the URL must be https with no user info, query or
   * fragment, or this throws.
   */
  private String broker() throws Exception {
    try (InputStream stream = context.getAssets().open("notion-auth.json")) {
      JSONObject manifest = new JSONObject(read(stream, 4096));
      String configured = manifest.optString("brokerUrl", "").replaceAll("/+$", "");
      if (configured.isEmpty()) return "";
      URL url = new URL(configured);
      if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
          || url.getQuery() != null || url.getRef() != null) {
        throw new IllegalArgumentException();
      }
      return configured;
    }
  }

  /**
   * configured needs both authentication and a non-empty page. oauthReady depends on the broker,
   * and a bad manifest makes this method throw.
   */
  JSONObject configuration() throws Exception {
    return new JSONObject()
        .put("authenticated", secrets.authenticated())
        .put("configured", secrets.authenticated() && !secrets.page().isEmpty())
        .put("page", secrets.page())
        .put("authMode", secrets.mode())
        .put("oauthReady", !broker().isEmpty());
  }

  JSONObject registerToken(String token) throws Exception {
    // The check maps a 200 response whose body object is not "user" to 502, so it does not pass
    // through as 200.
    TokenRegistration.register(token, candidate -> {
      JSONObject response = http("https://api.notion.com/v1/users/me", "GET", null, candidate);
      int status = response.getInt("status");
      if (status == 200 && !"user".equals(response.getJSONObject("body").optString("object"))) {
        return 502;
      }
      return status;
    }, secrets::registerToken);
    return configuration();
  }

  Uri beginLogin() throws Exception {
    String configuredBroker = broker();
    if (configuredBroker.isEmpty()) {
      throw new IllegalArgumentException("Notion 로그인 서비스 등록이 아직 완료되지 않았습니다.");
    }

    // PKCE: random verifier and its SHA-256 challenge, both base64url without padding.
    byte[] randomBytes = new byte[32];
    new SecureRandom().nextBytes(randomBytes);
    String verifier = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
        .digest(verifier.getBytes(StandardCharsets.US_ASCII)),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    JSONObject created = http(configuredBroker + "/session", "POST",
        new JSONObject().put("challenge", challenge), null).getJSONObject("body");
    String session = created.getString("session");
    Uri authorizeUri = Uri.parse(created.getString("authorizeUrl"));
    // The session must be 20 to 128 URL-safe characters, and the authorize URL must point to
    // Notion's https authorize path with state equal to the session, so that the redirect can be
    // matched later.
    if (!session.matches("[a-zA-Z0-9_-]{20,128}") || !"https".equals(authorizeUri.getScheme())
        || !"api.notion.com".equals(authorizeUri.getHost())
        || !"/v1/oauth/authorize".equals(authorizeUri.getPath())
        || !session.equals(authorizeUri.getQueryParameter("state"))) {
      throw new IllegalArgumentException("Notion 로그인 주소를 확인하지 못했습니다.");
    }
    // The pending login expires 600000 ms, or 10 minutes, after it is created.
    secrets.pending(new JSONObject()
        .put("id", session)
        .put("verifier", verifier)
        .put("broker", configuredBroker)
        .put("expires", System.currentTimeMillis() + 600000L));
    return authorizeUri;
  }

  boolean accepts(Uri uri) {
    return uri != null && "sermode".equals(uri.getScheme())
        && "notion-connected".equals(uri.getHost())
        && (uri.getPath() == null || uri.getPath().isEmpty());
  }

  void completeLogin(Uri uri) throws Exception {
    if (!accepts(uri)) throw new IllegalArgumentException();
    JSONObject pending = secrets.pending();
    String session = uri.getQueryParameter("session");
    // A missing expires field reads as 0, which counts as expired.
    if (session == null || !session.equals(pending.optString("id"))
        || System.currentTimeMillis() > pending.optLong("expires")) {
      throw new IllegalArgumentException("로그인 요청이 만료되었습니다. 다시 연결해 주세요.");
    }
    JSONObject claimed = http(pending.getString("broker") + "/session/claim", "POST",
        new JSONObject().put("session", session).put("verifier", pending.getString("verifier")), null);
    if (claimed.getInt("status") != 200) {
      throw new IllegalArgumentException("Notion 연결을 마치지 못했습니다. 다시 로그인해 주세요.");
    }
    JSONObject credentials = claimed.getJSONObject("body");
    // Credentials are tagged oauth. The page is cleared, so configured stays false until a page is
    // chosen again. Clearing pending means the same redirect cannot complete a second time.
    credentials.put("mode", "oauth");
    secrets.credentials(credentials);
    secrets.page("");
    secrets.clearPending();
  }

  JSONObject request(JSONObject body) throws Exception {
    String path = body.getString("path");
    String method = body.getString("method");
    // Allows search, databases, data source queries, pages and page markdown, and blocks and their
    // children, with page_size fixed at 100 and an optional cursor. IDs are 32 to 36 hex or dash
    // characters. Only GET, POST and PATCH are allowed.
    if (!path.matches("/(search|databases(?:/[a-fA-F0-9-]{32,36})?|data_sources/[a-fA-F0-9-]{32,36}/query|pages(?:/[a-fA-F0-9-]{32,36}(?:/markdown)?)?|blocks/[a-fA-F0-9-]{32,36}(?:/children(?:\\?page_size=100(?:&start_cursor=[a-zA-Z0-9%_-]+)?)?)?)")
        || (!method.equals("GET") && !method.equals("POST") && !method.equals("PATCH"))) {
      throw new IllegalArgumentException("잘못된 Notion 요청입니다.");
    }
    String accessToken = secrets.token();
    if (accessToken.isEmpty()) throw new IllegalArgumentException("먼저 Notion 연결 토큰을 등록해 주세요.");
    JSONObject requestBody = body.optJSONObject("body");
    JSONObject result = http("https://api.notion.com/v1" + path, method, requestBody, accessToken);
    // Only a 401 on OAuth credentials triggers a refresh; with a pasted token, the 401 is returned
    // as it is.
    if (result.getInt("status") != 401 || !"oauth".equals(secrets.credentials().optString("mode"))) return result;

    // Expired OAuth token: refresh through the broker and retry once.
    JSONObject current = secrets.credentials();
    String refreshToken = current.optString("refresh_token");
    if (refreshToken.isEmpty() || broker().isEmpty()) return result;
    JSONObject refreshed = http(broker() + "/refresh", "POST",
        new JSONObject().put("refresh_token", refreshToken), null);
    if (refreshed.getInt("status") != 200) return result;
    JSONObject credentials = refreshed.getJSONObject("body");
    // The old refresh_token and workspace_id are kept when the broker's response leaves them out.
    if (!credentials.has("refresh_token")) credentials.put("refresh_token", refreshToken);
    if (!credentials.has("workspace_id") && current.has("workspace_id")) {
      credentials.put("workspace_id", current.getString("workspace_id"));
    }
    credentials.put("mode", "oauth");
    secrets.credentials(credentials);
    // Retried once only; a second 401 is returned without another refresh.
    return http("https://api.notion.com/v1" + path, method, requestBody, credentials.getString("access_token"));
  }

  private JSONObject http(String url, String method, JSONObject body, String token) throws Exception {
    return NotionHttp.request(url, method, body, token);
  }

  /**
   * Reads in 8 KB chunks and throws as soon as the total would go over maxBytes, then decodes the
   * bytes as UTF-8.
   */
  private static String read(InputStream stream, int maxBytes) throws IOException {
    try (InputStream input = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] data = new byte[8192];
      int count;
      while ((count = input.read(data)) != -1) {
        if (buffer.size() + count > maxBytes) throw new IOException();
        buffer.write(data, 0, count);
      }
      return buffer.toString("UTF-8");
    }
  }
}
