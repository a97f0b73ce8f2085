package org.dorvalix.sermode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;

/**
 * The page's theme choice: "light", "dark", or "system", which follows the device's night mode.
 * The choice is remembered in private preferences, and apply paints the window's bars and the
 * page background with the palette RecoveryActivity uses.
 */
final class UiAppearance {
    private UiAppearance() {}

    private static final String PREFERENCES = "ui-appearance";

    static boolean valid(String theme) {
        return theme != null && Arrays.asList("system", "light", "dark").contains(theme);
    }

    /**
     * The remembered theme, or "system" when none was chosen or the stored value is unknown.
     */
    static String theme(Context context) {
        String theme = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("theme", "system");
        return valid(theme) ? theme : "system";
    }

    static void remember(Context context, String theme) {
        if (valid(theme)) context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("theme", theme).apply();
    }

    /**
     * Light bars get dark icons. The WebView may already be gone after a renderer crash.
     */
    static void apply(Window window, FrameLayout root, WebView web, String theme) {
        boolean dark = theme.equals("dark") || theme.equals("system")
                && (window.getContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int background = Color.parseColor(dark ? "#14212B" : "#FFF9E9");
        window.setStatusBarColor(background);
        window.setNavigationBarColor(background);
        View decor = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(dark ? decor.getSystemUiVisibility() & ~flags : decor.getSystemUiVisibility() | flags);
        if (root != null) root.setBackgroundColor(background);
        if (web != null) web.setBackgroundColor(background);
    }
}
