/*
 * Maps a notice id to its website and opens the bundled font source archive from the app's assets;
 * any other id throws IllegalArgumentException.
 */
package org.dorvalix.sermode;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

/**
 * Websites of the notices the app carries, and the bundled source archive of the Liberation Fonts
 * that the print path uses.
 */
final class LegalNotices {
    private LegalNotices() {}

    private static final String FONTS = "liberation-fonts-1.07.4";
    /**
     * Map.of gives a fixed map, so a null id makes get throw NullPointerException, not the message
     * below.
     */
    private static final Map<String, String> WEBSITES = Map.of(
            FONTS, "https://github.com/liberationfonts/liberation-fonts",
            "gpl-2.0", "https://www.gnu.org/licenses/old-licenses/gpl-2.0.html",
            "opengnt", "https://github.com/eliranwong/OpenGNT",
            "cc-by-sa-4.0", "https://creativecommons.org/licenses/by-sa/4.0/");

    static String website(Context context, String id) {
        String url = WEBSITES.get(id);
        if (url == null) throw new IllegalArgumentException("지원하지 않는 라이선스입니다.");
        return url;
    }

    static InputStream fontSource(Context context, String id) throws Exception {
        if (!FONTS.equals(id)) throw new IllegalArgumentException("지원하지 않는 소스 파일입니다.");
        // The asset name is FONTS plus ".tar.gz", so renaming FONTS needs a matching asset.
        return context.getAssets().open(FONTS + ".tar.gz");
    }
}
