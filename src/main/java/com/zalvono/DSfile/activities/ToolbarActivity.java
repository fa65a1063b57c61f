package com.zalvono.DSfile.activities;

import android.view.ActionMode;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class ToolbarActivity extends BaseActivity {

    private Toolbar mToolbar;
    private ActionMode mActionMode;

    /**
     * Set toolbar as support action bar
     *
     * @param toolBarId toolbar id
     */
    public void setToolBar(int toolBarId) {
        // Must run before getToolBar or startActionMode. Until then mToolbar is null, and
        // startActionMode would throw.
        mToolbar = findViewById(toolBarId);
        setSupportActionBar(mToolbar);
    }

    /**
     * Get the Toolbar should be called after setToolbar().
     */
    public Toolbar getToolBar() {
        return mToolbar;
    }

    public void updateToolBarTitle(CharSequence title) {
        if (mToolbar != null) mToolbar.setTitle(title);
    }

    /**
     * Enable display the back button to escape from activity.
     */
    public void setDisplayHomeAsUpEnabled(boolean isEnable) {
        // Does nothing when no support action bar is set yet.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(isEnable);
    }

    /**
     * Starts the contextual action mode on the toolbar.
     */
    @Override
    @Nullable
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Keep the action mode so it can be finished later
        mActionMode = mToolbar.startActionMode(callback);
        return mActionMode;
    }

    public void onActionModeDestroy() {
        mActionMode = null;
    }

    /**
     * Returns whether an action mode was open. The reference is cleared here as well, so a second
     * call returns false.
     */
    public boolean closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            onActionModeDestroy();
            return true;
        }

        return false;
    }
}
