/*
 * Sends one JSON request to the Notion API over HTTPS and returns a JSONObject describing the
 * outcome, so network trouble becomes data rather than an exception. A 2xx reply yields "status"
 * and a parsed "body". Other HTTP statuses yield "status", "retryAfter" and, when the error body
 * parses, "errorCode" and "blockLimit". Transport and parse failures map to status 0 with a coded
 * message and a "retryable" flag. The Connections interface lets a caller decide how connections
 * are opened. The four-argument overload uses URL.openConnection.
 */
package org.dorvalix.sermode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class NotionHttp {
    /**
     * Timeouts are in milliseconds. MAX_RESPONSE caps the bytes read from any reply body.
     */
    static final int CONNECT_TIMEOUT = 20000;
    static final int READ_TIMEOUT = 60000;
    static final int MAX_RESPONSE = 8_000_000;

    interface Connections { HttpsURLConnection open(URL url) throws IOException; }

    static JSONObject request(String url, String method, JSONObject body, String auth) throws Exception {
        // The cast means a non-HTTPS URL throws ClassCastException, which the catch blocks below
        // do not handle.
        return request(url, method, body, auth, u -> (HttpsURLConnection) u.openConnection());
    }

    static JSONObject request(String url, String method, JSONObject body, String auth,
                              Connections connections) throws Exception {
        HttpsURLConnection connection = null;
        // The body is encoded once so its exact length can drive fixed-length streaming. Bodies
        // over 480,000 bytes throw IllegalArgumentException before any connection opens, rather
        // than coming back as a failure object.
        byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        if (payload != null && payload.length > 480_000) throw new IllegalArgumentException("전송 묶음이 너무 큽니다.");
        try {
            connection = connections.open(new URL(url));
            connection.setRequestMethod(method);
            // Redirects are not followed, so a 3xx reply is returned as a non-success status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Sermode Notion backup");
            // The newer version value is sent only for a PATCH to a URL containing "/databases/"
            // whose body has a "parent" key. Every other request uses the older value.
            connection.setRequestProperty("Notion-Version",
                    "PATCH".equals(method) && url.contains("/databases/") && body != null && body.has("parent") ? "2026-03-11" : "2025-09-03");
            if (auth != null) connection.setRequestProperty("Authorization", "Bearer " + auth);
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = connection.getResponseCode();
            JSONObject out = new JSONObject().put("status", status).put("retryAfter", connection.getHeaderField("Retry-After"));
            // The error stream can be null, which leaves the text empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            // A 204 with an empty body gives an empty object. Any other 2xx whose text is not JSON
            // throws JSONException, which becomes NOTION_RESPONSE.
            if (status >= 200 && status < 300) return out.put("body", status == 204 && text.isEmpty() ? new JSONObject() : new JSONObject(text));
            // Error bodies are optional; when they parse, surface Notion's error code and block-limit hint.
            try {
                JSONObject failure = new JSONObject(text);
                String code = failure.optString("code");
                // The code is kept only if it is 1 to 80 lowercase letters or underscores.
                if (code.matches("[a-z_]{1,80}")) out.put("errorCode", code);
                JSONObject data = failure.optJSONObject("additional_data");
                if (data != null && "block_creation".equals(data.optString("block_limit"))) out.put("blockLimit", true);
            } catch (JSONException ignored) {
            }
            return out;
        } catch (SocketTimeoutException e) {
            return failure("NOTION_TIMEOUT", "Notion 응답을 기다리는 시간이 길어졌습니다. 완료된 항목은 유지됩니다. 잠시 후 다시 백업해 주세요.", true);
        } catch (ResponseLimit e) {
            return failure("NOTION_RESPONSE_SIZE", "Notion에서 받은 내용이 너무 큽니다. 연결 설정을 확인해 주세요.", false);
        } catch (ProtocolException e) {
            return failure("NOTION_METHOD", "Notion 요청을 보내지 못했습니다. 오류 코드를 개발자에게 알려주세요.", false);
        } catch (SSLException e) {
            return failure("NOTION_TLS", "Notion의 보안 연결을 확인하지 못했습니다. 기기의 날짜와 네트워크를 확인해 주세요.", false);
        } catch (IOException e) {
            return failure("NOTION_CONNECTION", "Notion 연결이 끊어졌습니다. 완료된 항목은 유지됩니다. 연결을 확인한 뒤 다시 백업해 주세요.", true);
        } catch (JSONException e) {
            return failure("NOTION_RESPONSE", "Notion에서 올바른 응답을 받지 못했습니다. 잠시 후 다시 백업해 주세요.", true);
        } finally {
            // Disconnecting in finally releases the connection on success, on HTTP error and on
            // every caught failure.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Status 0 marks a failure that produced no HTTP status. The code is also appended to the
     * message so users can report it.
     */
    private static JSONObject failure(String code, String message, boolean retryable) throws Exception {
        return new JSONObject().put("status", 0).put("errorCode", code).put("retryable", retryable).put("message", message + " [" + code + "]");
    }

    /**
     * The stream is closed when reading ends. As soon as the running total would pass
     * MAX_RESPONSE, ResponseLimit is thrown. For example, 7,995,000 bytes buffered plus an
     * 8192-byte read exceeds 8,000,000.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream source = in; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (bytes.size() + read > MAX_RESPONSE) throw new ResponseLimit();
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * A private marker type, so an oversized body can be caught apart from other IOExceptions.
     */
    private static final class ResponseLimit extends IOException {}
}
