package org.dorvalix.sermode;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reader's text selection but can hide the native floating selection menu so the app's
 * own menu is used instead.
 */
final class ReaderSelectionWebView extends WebView {
    private boolean useAppMenu;
    /**
     * The wrapper whose floating mode is currently open, or null when none is open. It lets
     * useAppSelectionMenu reach the live menu.
     */
    private SelectionMode selection;

    ReaderSelectionWebView(Context context) {
        super(context);
    }

    void useAppSelectionMenu(boolean enabled) {
        if (useAppMenu == enabled) return;
        useAppMenu = enabled;

        if (selection == null || selection.mode == null) return;

        // Invalidating the floating mode makes the framework prepare the menu again; the wrapper
        // callback below then applies the new visibility policy.
        selection.mode.invalidate();
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // Only floating selection menus are wrapped. Primary action modes pass through untouched.
        if (type != ActionMode.TYPE_FLOATING)
            return super.startActionMode(callback, type);

        return super.startActionMode(new SelectionMode(callback), type);
    }

    private final class SelectionMode extends ActionMode.Callback2 {
        private final ActionMode.Callback callback;
        private ActionMode mode;
        private final List<MenuItem> hidden = new ArrayList<>();

        SelectionMode(ActionMode.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (!callback.onCreateActionMode(mode, menu)) return false;
            this.mode = mode;
            // Recorded only after the wrapped callback accepts, so a refused mode never becomes
            // current.
            selection = this;
            hideItems(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning true tells the framework the menu changed. Restoring previously hidden
            // items counts as a change even if the callback reports none.
            boolean hadStaleState = !hidden.isEmpty();
            // Restore only the items this wrapper hid, then let the callback prepare the menu again.
            for (var item : hidden) item.setVisible(true);
            hidden.clear();

            boolean prepared = callback.onPrepareActionMode(mode, menu);
            hideItems(menu);
            return hadStaleState || !hidden.isEmpty() || prepared;
        }

        private void hideItems(Menu menu) {
            if (!useAppMenu) return;

            for (int i = 0; i < menu.size(); i++) {
                var item = menu.getItem(i);
                // Items that were already hidden are skipped, so a later restore re-shows only
                // what this wrapper hid.
                if (!item.isVisible()) continue;
                hidden.add(item);
                item.setVisible(false);
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Hidden items should not be clickable, but a stale framework event must not bypass
            // the current visibility decision.
            return !useAppMenu && callback.onActionItemClicked(mode, item);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect rect) {
            // Forwarding keeps the floating menu positioned where the wrapped callback places the
            // selection.
            if (callback instanceof ActionMode.Callback2) {
                ((ActionMode.Callback2) callback).onGetContentRect(mode, view, rect);
            } else {
                super.onGetContentRect(mode, view, rect);
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A newer mode may already have replaced this one, so the field is cleared only if it
            // still points here.
            if (selection == this) selection = null;
            this.mode = null;
            hidden.clear();
            callback.onDestroyActionMode(mode);
        }
    }
}
