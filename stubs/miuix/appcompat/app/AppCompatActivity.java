// Stand-in for miuix.appcompat.app.AppCompatActivity (MIUI appcompat library): an AndroidX AppCompatActivity with the MIUI action bar, search and edit action modes.
package miuix.appcompat.app;

import android.os.Bundle;
import android.view.ActionMode;

import miuix.appcompat.internal.app.widget.ActionBarImpl;
import miuix.appcompat.internal.view.EditActionModeImpl;
import miuix.appcompat.internal.view.SearchActionModeImpl;
import miuix.view.SearchActionMode;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    protected ActionBar mActionBar;
    /** The search mode this activity started itself; the window does not know it, so back ends it here. */
    private ActionMode mSearchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Primary action modes reach onWindowStartingActionMode below, where the MIUI modes are made.
        getDelegate().setHandleNativeActionModesEnabled(false);
        getAppCompatActionBar();
    }

    /** The window's action bar, or null when the theme has none. */
    public ActionBar getAppCompatActionBar() {
        if (mActionBar == null && getSupportActionBar() != null) {
            mActionBar = onCreateActionBar();
        }
        return mActionBar;
    }

    protected ActionBar onCreateActionBar() {
        return new ActionBarImpl(this, getSupportActionBar());
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (callback instanceof SearchActionMode.Callback) {
            SearchActionModeImpl mode = new SearchActionModeImpl(this, callback, true);
            mSearchMode = mode.start() ? mode : null;
            return mSearchMode;
        }
        return super.startActionMode(callback);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (mode == mSearchMode) {
            mSearchMode = null;
        }
        super.onActionModeFinished(mode);
    }

    @Override
    public void onBackPressed() {
        if (mSearchMode != null) {
            mSearchMode.finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        EditActionModeImpl mode = new EditActionModeImpl(this, callback, false);
        return mode.start() ? mode : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        if (type == ActionMode.TYPE_PRIMARY) {
            return onWindowStartingActionMode(callback);
        }
        return super.onWindowStartingActionMode(callback, type);
    }
}
