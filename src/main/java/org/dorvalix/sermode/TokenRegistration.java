package org.dorvalix.sermode;

/**
 * Registers a Notion integration token: a malformed token is refused before any request, the
 * check answers Notion's HTTP status for it (0 when no connection was made), and only a 200 is
 * saved.
 */
final class TokenRegistration {
    private TokenRegistration() {}

    interface Check { int status(String token) throws Exception; }
    interface Save { void save(String token) throws Exception; }

    static void register(String token, Check check, Save save) throws Exception {
        if (token == null || !token.matches("(?:secret|ntn)_[A-Za-z0-9]{20,200}"))
            throw new IllegalArgumentException("Notion 연결 토큰의 형식을 확인해 주세요.");
        int status = check.status(token);
        if (status == 200) { save.save(token); return; }
        throw new IllegalArgumentException(status == 401 || status == 403
                ? "Notion이 토큰을 거부했습니다. 토큰과 연결 권한을 확인해 주세요."
                : status == 429 ? "Notion 요청이 많습니다. 잠시 후 다시 등록해 주세요."
                : status == 0 ? "Notion에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요."
                : "Notion에서 토큰을 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.");
    }
}
