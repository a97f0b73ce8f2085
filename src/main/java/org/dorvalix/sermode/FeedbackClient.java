package org.dorvalix.sermode;

import android.content.Context;

import org.json.JSONObject;

/**
 * Sends the user's feedback to the account server that cloud-sync.json names, with the session
 * token when one is signed in, and returns the server's status and body.
 */
final class FeedbackClient {
    private FeedbackClient() {}

    static boolean configured(Context context) {
        try { new CloudClient(context).origin(); return true; }
        catch (Exception error) { return false; }
    }

    static JSONObject submit(Context context, JSONObject request) throws Exception {
        String message = request.optString("message").trim();
        if (message.isEmpty() || message.length() > 4000)
            throw new IllegalArgumentException("보낼 의견을 4,000자 이내로 적어 주세요.");
        JSONObject body = new JSONObject().put("message", message)
                .put("category", request.optString("category", "general"))
                .put("contact", request.optString("contact"));
        return new CloudClient(context).http("/feedback", "POST", body,
                new CloudCredentials(context).read().optString("token"));
    }
}
