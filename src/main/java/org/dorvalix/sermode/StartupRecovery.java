/*
 * Records how far app startup got in a private preferences file, so the next launch can tell that
 * the previous one never reached the ready point. A launch calls begin, which marks startup
 * pending; stage moves the stage marker forward; ready clears pending. A crash caught by the
 * installed handler, or a call to failed, stores the failure class and the stage it happened in.
 * shouldOffer reads these flags to decide whether to offer recovery, and allow grants a one-time
 * pass that the next begin uses up. report turns the stored values, device, app and WebView
 * details, and recent exit records into JSON.
 */
package org.dorvalix.sermode;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartupRecovery {
    /**
     * Set and cleared only by the three methods below and kept apart from the preferences;
     * volatile so that a read on another thread sees the latest open or close.
     */
    private static volatile boolean tools;
    /**
     * Guarded by the synchronized install, so the handler is chained in at most once per process.
     */
    private static boolean installed;

    static void toolsOpened() { tools = true; }
    static void toolsClosed() { tools = false; }
    static boolean toolsActive() { return tools; }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("startup-recovery", Context.MODE_PRIVATE);
    }

    /**
     * The checks run in order: a pending one-time pass suppresses the offer even when startup is
     * pending. On a first run that never reached ready, recovery is offered only if the database
     * file already exists, so a fresh install with no sermode.db gets false.
     */
    static boolean shouldOffer(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getBoolean("allowOnce", false)) return false;
        if (p.getBoolean("pending", false)) return true;
        return !p.getBoolean("seen", false) && c.getDatabasePath("sermode.db").isFile();
    }

    static void allow(Context c) {
        // Also sets seen, so the first-run case is not offered again. commit writes to disk before
        // returning.
        prefs(c).edit().putBoolean("allowOnce", true).putBoolean("seen", true).commit();
    }

    /**
     * Reads the one-time pass and clears it in the same step, so the pass covers exactly one
     * launch. Pending is set with commit, so a crash later in startup leaves shouldOffer true on
     * the next launch.
     */
    static boolean begin(Context c) {
        SharedPreferences p = prefs(c);
        boolean allowed = p.getBoolean("allowOnce", false);
        p.edit().putBoolean("allowOnce", false)
                .putBoolean("pending", true)
                .putString("stage", "native")
                .commit();
        return allowed;
    }

    static void ready(Context c) {
        prefs(c).edit().putBoolean("pending", false)
                .putBoolean("seen", true)
                .putString("stage", "ready")
                .commit();
    }

    static void stage(Context c, String value) {
        // Names outside these four are dropped silently. apply updates the in-memory preferences
        // at once, so a later failure record reads the latest stage even before it reaches disk.
        if (!Arrays.asList("state", "configuration", "resources", "render").contains(value)) return;
        prefs(c).edit().putString("stage", value).apply();
    }

    static void failed(Context c, String kind) {
        // A kind that is null, empty, longer than 100 characters, or holds other characters
        // records nothing. Frames are cleared because no stack trace is given.
        if (kind == null || !kind.matches("[A-Za-z0-9_.-]{1,100}")) return;
        SharedPreferences p = prefs(c);
        p.edit().putBoolean("pending", true)
                .putString("failure", kind)
                .putString("failureStage", p.getString("stage", ""))
                .putString("frames", "")
                .putLong("failureAt", System.currentTimeMillis())
                .commit();
    }

    static synchronized void install(Context c) {
        if (installed) return;
        installed = true;
        Context app = c.getApplicationContext();
        // Captured before the replacement so that the crash still reaches the earlier handler
        // afterwards.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                StringBuilder frames = new StringBuilder();
                for (StackTraceElement item : error.getStackTrace()) {
                    // Keeps only frames from this package. The length is checked before each
                    // append, so the text can pass 1600 characters by at most one frame line.
                    if (item.getClassName().startsWith("org.dorvalix.sermode.") && frames.length() < 1600) {
                        frames.append(item.getClassName()).append('.').append(item.getMethodName())
                                .append(':').append(item.getLineNumber()).append('\n');
                    }
                }
                SharedPreferences p = prefs(app);
                // commit rather than apply, because the process ends right after this handler
                // returns.
                p.edit().putString("failure", error.getClass().getName())
                        .putString("failureStage", p.getString("stage", ""))
                        .putString("frames", frames.toString())
                        .putLong("failureAt", System.currentTimeMillis())
                        .putBoolean("pending", true)
                        .commit();
            } catch (Throwable ignore) {
            }
            // With no earlier handler, the process is killed directly and exit code 10 is used as
            // a fallback.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    static JSONObject report(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        JSONObject out = new JSONObject()
                .put("format", "sermode-startup-diagnostic")
                .put("schema", 1)
                .put("createdAt", Instant.now().toString())
                .put("androidSdk", Build.VERSION.SDK_INT)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("stage", p.getString("stage", ""))
                .put("failure", p.getString("failure", ""))
                .put("failureStage", p.getString("failureStage", ""))
                .put("failureAt", p.getLong("failureAt", 0))
                .put("appFrames", p.getString("frames", ""))
                .put("containsManuscripts", false)
                .put("containsCredentials", false);
        try {
            // If the lookup fails, versionName and versionCode are left out of the report.
            PackageInfo app = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            out.put("versionName", app.versionName).put("versionCode", app.versionCode);
        } catch (Exception ignore) {
        }
        try {
            PackageInfo view = WebView.getCurrentWebViewPackage();
            if (view != null) out.put("webViewPackage", view.packageName).put("webViewVersion", view.versionName);
        } catch (Exception ignore) {
        }
        JSONArray exits = new JSONArray();
        // Exit reasons need Android R (API 30). Older devices get an empty array. pid 0 asks for
        // any process of this package, at most 8 records.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                for (ApplicationExitInfo exit : ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                        .getHistoricalProcessExitReasons(c.getPackageName(), 0, 8)) {
                    exits.put(new JSONObject()
                            .put("timestamp", exit.getTimestamp())
                            .put("reason", exit.getReason())
                            .put("status", exit.getStatus())
                            .put("pssKB", exit.getPss())
                            .put("rssKB", exit.getRss())
                            .put("importance", exit.getImportance()));
                }
            } catch (Exception ignore) {
            }
        }
        return out.put("androidExitRecords", exits);
    }
}
