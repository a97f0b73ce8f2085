/*
 * Shows a recovery screen that can reopen the app, save a backup of the user's manuscripts, or
 * save an error report, all without changing stored data. onCreate builds the whole layout in code
 * and colours it for light or dark mode. The two save buttons open the system "create document"
 * picker through pick, and onActivityResult writes the chosen file on Store.IO. The pending and
 * busy fields keep a second picker or a second write from starting while one is in progress.
 */
package org.dorvalix.sermode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RecoveryActivity extends Activity {
    /**
     * pending holds the request code of the open save picker (61 backup, 62 error report), or 0
     * when none is open; busy is true while a file is being written.
     */
    private int background, foreground, muted, accent, pending;
    private boolean busy;
    private LinearLayout content;
    private TextView status;

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(48) = 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        StartupRecovery.install(this);
        StartupRecovery.toolsOpened();
        // A failure here does not stop the screen from opening; it is only recorded as
        // "sync-pause-failed".
        try { SyncRuntime.resumed(this); } catch (Exception ignored) { StartupRecovery.failed(this, "sync-pause-failed"); }
        boolean dark = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        background = Color.parseColor(dark ? "#14212B" : "#FFF9E9");
        foreground = Color.parseColor(dark ? "#E3EDF3" : "#173448");
        muted = Color.parseColor(dark ? "#B6C7D2" : "#637887");
        accent = Color.parseColor(dark ? "#85BFEF" : "#176DB6");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(background);
        setContentView(root);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        if (!dark) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // On Android R and later the window draws edge to edge, so the system-bar and cutout
        // insets become root padding to keep content out from under them. They are consumed so
        // that child views do not apply them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets cutout = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport and this full-size frame let the column be centred horizontally inside the
        // scroll view.
        FrameLayout centered = new FrameLayout(this);
        scroll.addView(centered, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(24));
        // Caps the column width at 560dp; at 1080px wide and density 2.625, dp(560) = 1470, so the
        // column uses all 1080px.
        int max = Math.min(getResources().getDisplayMetrics().widthPixels, dp(560));
        FrameLayout.LayoutParams width = new FrameLayout.LayoutParams(max, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        centered.addView(content, width);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher);
        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(dp(64), dp(64));
        iconSize.bottomMargin = dp(24);
        content.addView(icon, iconSize);

        text("Sermode 복구", 24, true, foreground, 12);
        text("저장된 원고와 자료를 지우지 않고 앱을 다시 엽니다. 먼저 백업해 둘 수도 있습니다.", 16, false, foreground, 24);
        // The new-task and clear-task flags start MainActivity in a fresh task, so this screen is
        // not left behind it.
        button("설교 목록으로 열기", true, () -> {
            StartupRecovery.allow(this);
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
        button("원고·수정 이력 백업", false, () -> {
            // A backup is offered only when AccountStorage.canRecover allows it; otherwise the
            // status line asks the user to log in first through the open button.
            if (AccountStorage.canRecover(this)) pick(61, "Sermode-원고백업.json");
            else status.setText("먼저 ‘설교 목록으로 열기’에서 로그인해 주세요. 로그인한 계정의 원고만 백업할 수 있습니다.");
        });
        button("오류 정보 저장", false, () -> pick(62, "Sermode-오류정보.json"));
        text("백업에는 원고·수정 이력·메모·자료 목록이 포함됩니다. 성경·자료 본문 파일과 Notion 토큰은 포함되지 않습니다.",
                14, false, muted, 12);
        text("오류 정보에는 앱·Android 버전과 종료 원인 기록만 담습니다. 원고 내용은 담지 않습니다.",
                14, false, muted, 16);
        // status is the last line of the column, and later results overwrite this warning.
        status = text("앱 삭제나 데이터 초기화는 하지 마세요.", 14, false, muted, 0);
        // The polite live region makes screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    private TextView text(String value, int sp, boolean bold, int color, int bottom) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Adds 4dp of extra spacing to every line and keeps the line-height multiplier at 1.
        view.setLineSpacing(dp(4), 1);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottom);
        content.addView(view, params);
        return view;
    }

    private void button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(primary ? Color.WHITE : accent);
        // TextView and View each keep their own minimum height, so both are set to give a 48dp
        // touch target.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(12));
        // The primary fill is a fixed colour that does not follow dark mode; secondary buttons
        // blend into the page and get a 1dp outline instead.
        shape.setColor(primary ? Color.rgb(23, 109, 182) : background);
        if (!primary) shape.setStroke(dp(1), Color.parseColor("#C4D1D9"));
        button.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        content.addView(button, params);
        button.setOnClickListener(view -> {
            // This check also covers the open button, so no action runs while a write is in
            // progress.
            if (!busy) action.run();
        });
    }

    private void pick(int request, String name) {
        // A second tap while a picker is already open is ignored.
        if (pending != 0) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/json")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            // pending is set before launching so that the catch block can clear it if no activity
            // can handle the intent.
            pending = request;
            startActivityForResult(intent, request);
        } catch (Exception error) {
            pending = 0;
            status.setText("파일 저장 창을 열지 못했습니다. Android 파일 앱을 확인해 주세요.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes are left alone, and pending is not cleared for them.
        if (request != 61 && request != 62) return;
        pending = 0;
        // A cancelled picker or an empty result only clears pending and leaves the screen
        // unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        // Buttons stay disabled until the file has been written.
        busy = true;
        for (int index = 0; index < content.getChildCount(); index++)
            if (content.getChildAt(index) instanceof Button) content.getChildAt(index).setEnabled(false);
        status.setText("파일을 저장하고 있습니다…");
        // The write runs on Store.IO so that the UI thread stays responsive.
        Store.IO.execute(() -> {
            String message;
            try (OutputStream output = getContentResolver()
                    .openOutputStream(data.getData())) {
                // openOutputStream may return null; throwing here sends that case to the failure
                // message.
                if (output == null) throw new IOException();
                // The recovery store is closed before the output stream. The error report is JSON
                // indented by 2 spaces and encoded as UTF-8.
                if (request == 61)
                    try (Store store = AccountStorage.recovery(this)) {
                        store.exportManuscriptBackup(output);
                    }
                else output.write(StartupRecovery.report(this).toString(2)
                        .getBytes(StandardCharsets.UTF_8));
                message = request == 61 ? "원고 백업을 저장했습니다. 기존 데이터는 그대로입니다."
                        : "오류 정보를 저장했습니다. 이 파일을 대화에 첨부해 주세요.";
            } catch (Exception error) {
                message = "파일을 저장하지 못했습니다. 기존 데이터는 변경하지 않았습니다. "
                        + "다른 저장 위치로 다시 시도해 주세요.";
            }
            String finalMessage = message;
            // The busy flag, status and buttons are UI state, so they are reset on the main
            // thread.
            runOnUiThread(() -> {
                busy = false;
                status.setText(finalMessage);
                for (int index = 0; index < content.getChildCount(); index++)
                    if (content.getChildAt(index) instanceof Button) content.getChildAt(index).setEnabled(true);
            });
        });
    }

    @Override public void onBackPressed() {
        // Back does nothing while a write is running; otherwise it closes this screen and removes
        // its task.
        if (!busy) finishAndRemoveTask();
    }

    @Override protected void onDestroy() {
        // Paired with toolsOpened in onCreate.
        StartupRecovery.toolsClosed();
        super.onDestroy();
    }
}
