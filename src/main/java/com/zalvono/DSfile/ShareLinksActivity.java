/*
 * Lists the server's share links in a swipe-to-refresh list and lets the user edit, delete, share
 * or bulk-clear them. refresh shows a progress view and runs an AsyncTask that fetches items
 * through the shared WebApiConnectionManager, then replaces mAdapter on the UI thread. Tapping a
 * row edits its link, while a long press or the Edit menu starts an ActionModeEdit that makes rows
 * markable. mActionModeEdit, mSelectModeAdapter and mAdapter are shared state that clickItem,
 * doSelectAllAction and setEditMode keep in step. Delete and share act either on one item passed
 * in or, when that argument is null, on all marked items.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.ShareLinkItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.DSfile.widget.ItemListAdapter;
import com.zalvono.DSfile.widget.ReSelectableSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareLinksActivity extends ToolbarActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Cast from the singleton returned by AbsConnectionManager.getInstance in onCreate; the
     * listing, clearing, deleting and API-version checks below all go through it.
     */
    private WebApiConnectionManager mWebApiConnectionManager;

    private ListView mListView;
    private View mLoadingView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Null until the first successful fetch, then replaced by a new instance on each later one;
     * startActionMode checks it, and the action-mode callbacks that read marks only run after that
     * check has passed.
     */
    private ShareLinkAdapter mAdapter;
    /**
     * Non-null only while the edit action mode is shown; onDestroyActionMode clears it, and
     * startActionMode relies on that null to avoid starting a second mode.
     */
    private ActionMode mActionModeEdit;
    /**
     * Spinner adapter that shows the marked count in the action-mode bar; it exists only while the
     * action mode does, so every caller null-checks it before notifying.
     */
    private SelectModeAdapter mSelectModeAdapter;

    /**
     * Compared against ShareLinkItem.getStatus to choose labels, icons and allowed actions: broken
     * or expired links cannot be shared, and broken links cannot be edited.
     */
    public static final String STATUS_VALID = "valid";
    public static final String STATUS_BROKEN = "broken";
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_INACTIVE = "inactive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sharing_shared_links);
        setContentView(R.layout.activity_share_links);
        setToolBar(com.zalvono.sylib.gdpr.R.id.toolbar);
        mWebApiConnectionManager = (WebApiConnectionManager)
                AbsConnectionManager.getInstance();

        mLoadingView = findViewById(R.id.progressbar);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Pulling down reloads the list; getShareLinks stops the swipe indicator at once and shows
        // mLoadingView in its place.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Initial load; the list stays hidden until the fetch task completes.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_link_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_clear_invalid_links:
                clearInvalidConfirm();
                break;
            case R.id.menu_item_edit:
                startActionMode();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startActionMode() {
        startActionMode(false);
    }

    /**
     * autoClose is true on the long-press path, so unmarking the last row ends the mode; the Edit
     * menu passes false, so that mode stays open with nothing marked. Does nothing if a mode is
     * already active or no list has loaded yet.
     */
    private void startActionMode(boolean autoClose) {
        if (mActionModeEdit == null && mAdapter != null) {
            mActionModeEdit = startSupportActionMode(new ActionModeEdit(autoClose));
        }
    }

    /**
     * Returns false whether or not a mode was open; finishing the mode triggers
     * onDestroyActionMode, which unmarks all rows and leaves edit mode.
     */
    @Override
    public boolean closeActionMode() {
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
        return false;
    }

    /**
     * Callback for the multi-select bar: it turns edit mode on when created, sets Delete and Share
     * from the current marks on each prepare, and undoes all marking when destroyed.
     */
    private class ActionModeEdit implements ActionMode.Callback {
        /**
         * Positions of the two entries in the actions array built in setupSpinner; that array's
         * order must match these values.
         */
        private final static int SELECT_ALL = 0;
        private final static int DE_SELECT_ALL = 1;
        private boolean autoClose;

        ActionModeEdit(boolean autoCloseWhenNoSelection) {
            autoClose = autoCloseWhenNoSelection;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.share_link_edit_menu, menu);
            setupSpinner(mode);
            setEditMode(true);
            // Applies the enabled state of Delete and Share from the current marks right away
            // instead of waiting for the first invalidate.
            onPrepareActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Delete needs at least one mark; Share starts from the same flag and is then turned
            // off if any marked link is broken or expired. For example, two marks with one expired
            // give Delete enabled and Share disabled.
            boolean isEnabled = getMarkedItemCount() > 0;
            // The icon is reloaded on every prepare, and mutate gives it its own state, so the
            // alpha of 128 (about half of the 0–255 range) dims only this copy and an enabled pass
            // starts again at full opacity.
            Drawable trashIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tool_trash, null).mutate();
            if (!isEnabled) {
                trashIcon.setAlpha(128);
            }
            MenuItem item = menu.findItem(R.id.menu_item_delete);
            item.setIcon(trashIcon);
            item.setEnabled(isEnabled);

            if (isEnabled) {
                BaseItem[] items = getMarkedItems();
                for (BaseItem baseItem : items) {
                    ShareLinkItem item1 = (ShareLinkItem) baseItem;
                    if (STATUS_BROKEN.equals(item1.getStatus()) || STATUS_EXPIRED.equals(item1.getStatus())) {
                        isEnabled = false;
                        break;
                    }
                }
            }
            menu.findItem(R.id.menu_item_share).setEnabled(isEnabled);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_delete:
                    // A null argument makes the delete and share helpers act on all marked rows
                    // rather than on a single item.
                    confirmDelete(null);
                    break;
                case R.id.menu_item_share:
                    showShareLinks(null);
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Both references are cleared first, so the following doSelectAllAction and
            // setEditMode calls skip refreshing the spinner and invalidating the finished mode.
            mActionModeEdit = null;
            mSelectModeAdapter = null;
            doSelectAllAction(false);
            setEditMode(false);
        }

        /**
         * Puts a spinner in the action bar whose closed view shows the marked count and whose
         * drop-down offers select all and deselect all.
         */
        private void setupSpinner(ActionMode mode) {
            View spinnerContainer = View.inflate(ShareLinksActivity.this, R.layout.action_mode_spinner, null);
            ReSelectableSpinner spinner = (ReSelectableSpinner) spinnerContainer.findViewById(R.id.spinner);

            String[] actions = {
                    getString(R.string.select_all),
                    getString(R.string.deselect_all)
            };
            mSelectModeAdapter = new SelectModeAdapter(ShareLinksActivity.this, R.layout.action_mode_spinner_item, actions);
            mSelectModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSelectModeAdapter.setAutoClose(autoClose);
            spinner.setAdapter(mSelectModeAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case SELECT_ALL:
                            doSelectAllAction(true);
                            break;
                        case DE_SELECT_ALL:
                            doSelectAllAction(false);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            mode.setCustomView(spinnerContainer);
        }
    }

    /**
     * Its closed view ignores the array entries and shows how many rows are marked instead, so
     * calling notifyDataSetChanged on it is how the count text gets redrawn.
     */
    public class SelectModeAdapter extends ArrayAdapter<String> {
        LayoutInflater mInflater;
        /**
         * Copied from ActionModeEdit's autoClose; when true, a redraw that finds zero marks closes
         * the action mode.
         */
        boolean autoCloseWhenNoSelection = false;

        public SelectModeAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setAutoClose(boolean enabled) {
            autoCloseWhenNoSelection = enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            if (convertView == null) {
                view = (TextView) mInflater.inflate(R.layout.action_mode_spinner_item, parent, false);
            } else {
                view = (TextView) convertView;
            }
            // Example: three marked rows give the multi_items string with its placeholder replaced
            // by 3.
            int count = getMarkedItemCount();
            switch (count) {
                case 0:
                    view.setText(R.string.no_item);
                    // The close happens during a redraw, so in a long-press session it is the
                    // zero-mark redraw that follows the last unmark, not the unmark itself, that
                    // ends the mode.
                    if (autoCloseWhenNoSelection) {
                        closeActionMode();
                    }
                    break;
                case 1:
                    view.setText(R.string.one_item);
                    break;
                default:
                    view.setText(getString(R.string.multi_items).replace("[__DELETE_COUNT__]", "" + count));
                    break;
            }
            return view;
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        customizeActionModeCloseButton();
    }

    /**
     * Looks up the close button by the platform's id first and then by the app's own id, and
     * relabels it Cancel with a cancel icon. It assumes child 0 is the icon and child 1 the label;
     * a cast failure from a different layout is caught and printed, and the button stays as it
     * was.
     */
    private void customizeActionModeCloseButton() {
        View decorView = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
        if (decorView == null) {
            decorView = findViewById(R.id.action_mode_close_button);
        }
        if (decorView == null) {
            return;
        }
        try {
            ViewGroup viewGroup = (ViewGroup) decorView;
            if (viewGroup.getChildCount() > 1 && viewGroup.getChildAt(1) != null) {
                TextView title = (TextView) viewGroup.getChildAt(1);
                title.setText(R.string.cancel);
            }
            if (viewGroup.getChildCount() > 0 && viewGroup.getChildAt(0) != null) {
                ImageView icon = (ImageView) viewGroup.getChildAt(0);
                icon.setImageResource(R.drawable.bt_cancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickItem(position);
    }

    /**
     * In edit mode a tap toggles the row's mark and refreshes the list, the count spinner and the
     * Delete/Share state; otherwise it opens the edit dialog, or shows an error for a broken link.
     * mActionModeEdit is not null-checked here because it relies on markable being set only while
     * the mode exists.
     */
    private void clickItem(int position) {
        ShareLinkItem item = (ShareLinkItem) mAdapter.getItem(position);
        if (mAdapter.isMarkable()) {
            mAdapter.setItemMarked(position, !item.isMarked());
            mAdapter.notifyDataSetChanged();
            if (mSelectModeAdapter != null) {
                mSelectModeAdapter.notifyDataSetChanged();
            }
            mActionModeEdit.invalidate();
        } else {
            if (STATUS_BROKEN.equals(item.getStatus())) {
                showError(R.string.edit_broken_link);
            } else {
                editShareLink(item);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The mode is started before the click, so the pressed row becomes the first mark; if a
        // mode is already open, the long press just toggles that row.
        startActionMode(true);
        clickItem(position);
        return true;
    }

    /**
     * Hides the list behind the progress view until the task in getShareLinks finishes; that task
     * makes the list visible again even when the fetch fails.
     */
    private void refresh() {
        mLoadingView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        getShareLinks();
    }

    private void getShareLinks() {
        new AsyncTask<Void, Void, List<ShareLinkItem>>() {
            @Override
            protected void onPreExecute() {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected List<ShareLinkItem> doInBackground(Void... voids) {
                try {
                    // list type depends on whether the server supports the new sharing API
                    int type;
                    if (mWebApiConnectionManager.supportNewShare()) {
                        type = 3;
                    } else {
                        type = 1;
                    }
                    return mWebApiConnectionManager.listShareLinks(type);
                } catch (IOException e) {
                    // An IOException leads to a null result, which onPostExecute treats as keeping
                    // the current list.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ShareLinkItem> items) {
                // All view work is skipped once the activity is finishing, since the task can
                // complete after the user has left.
                if (!isFinishing()) {
                    if (items != null) {
                        // Any open action mode is closed before the adapter is swapped, so marks
                        // and edit mode are reset against the old list; a failed fetch leaves both
                        // the list and any open mode untouched.
                        closeActionMode();
                        mAdapter = new ShareLinkAdapter(ShareLinksActivity.this, items);
                        mAdapter.setMenuButtonVisibility(true);
                        mListView.setAdapter(mAdapter);
                    }
                    mLoadingView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    /**
     * Binds each ShareLinkItem to a share_link_list_item row through a cached ViewHolder, showing
     * a mark checkbox in edit mode and a per-row action menu otherwise.
     */
    private class ShareLinkAdapter extends ItemListAdapter {
        public ShareLinkAdapter(Context context, List<? extends BaseItem> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the view's tag, so each branch below sets
            // both the shown and the hidden state, keeping values from an earlier row from
            // lingering.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.share_link_list_item, parent, false);
                holder = new ViewHolder();
                holder.isCheck = (ImageView) view.findViewById(R.id.ItemImage);
                holder.icon = (ImageView) view.findViewById(R.id.ItemTitleImage);
                holder.iconStatus = (ImageView) view.findViewById(R.id.ItemStateImage);
                holder.title = (TextView) view.findViewById(R.id.ItemTitle);
                holder.path = (TextView) view.findViewById(R.id.ItemTipMaster);
                holder.status = (TextView) view.findViewById(R.id.ItemStatus);
                holder.expiredDate = (TextView) view.findViewById(R.id.ItemValidDate);
                holder.menu = (ImageView) view.findViewById(R.id.ItemMenu);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final ShareLinkItem item = (ShareLinkItem) getItem(position);
            if (isMarkable()) {
                holder.isCheck.setVisibility(View.VISIBLE);
                if (item.isMarked()) {
                    holder.isCheck.setImageResource(R.drawable.bt_check);
                } else {
                    holder.isCheck.setImageResource(R.drawable.bt_uncheck);
                }
            } else {
                holder.isCheck.setVisibility(View.GONE);
            }
            holder.icon.setImageResource(item.getIconId());

            if (STATUS_BROKEN.equals(item.getStatus())) {
                holder.iconStatus.setImageResource(R.drawable.status_error);
                holder.iconStatus.setVisibility(View.VISIBLE);
            } else {
                holder.iconStatus.setVisibility(View.GONE);
            }

            holder.title.setText(item.getTitle());
            holder.path.setText(item.getPath());
            holder.status.setText(item.getStatus());

            // Known statuses get localized labels; any other status string is shown as received.
            if (STATUS_VALID.equals(item.getStatus())) {
                holder.status.setText(R.string.valid);
            } else if (STATUS_BROKEN.equals(item.getStatus())) {
                holder.status.setText(R.string.broken);
            } else if (STATUS_EXPIRED.equals(item.getStatus())) {
                holder.status.setText(R.string.expired);
            } else if (STATUS_INACTIVE.equals(item.getStatus())) {
                holder.status.setText(R.string.inactive);
            } else {
                holder.status.setText(item.getStatus());
            }

            if (item.isPermanent()) {
                holder.expiredDate.setText(R.string.permanent);
            } else {
                String expiredDate = item.getDateExpired();
                String expiredDateText;
                // A value containing a colon is taken to carry a time part and goes through
                // convertExpireDateTime; otherwise only the date is converted.
                if (expiredDate.contains(":")) {
                    expiredDateText = Utils.convertExpireDateTime(expiredDate);
                } else {
                    expiredDateText = Utils.convertExpireDate(expiredDate);
                }
                holder.expiredDate.setText(expiredDateText);
            }

            if (mIsMenuButtonVisible) {
                holder.menu.setVisibility(View.VISIBLE);
                // The listener is set again on every bind because a recycled row may now hold a
                // different item.
                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] options;
                        // Broken and expired links get only Delete, so their dialog can only yield
                        // which = 0; the Share entry at index 1 exists only for other statuses.
                        if (STATUS_BROKEN.equals(item.getStatus()) || STATUS_EXPIRED.equals(item.getStatus())) {
                            options = new String[] {
                                    getString(R.string.delete),
                            };
                        } else {
                            options = new String[]{
                                    getString(R.string.delete),
                                    getString(R.string.sharing_share)
                            };
                        }
                        new AlertDialog.Builder(ShareLinksActivity.this)
                                .setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                confirmDelete(item);
                                                break;
                                            case 1:
                                                showShareLinks(item);
                                                break;
                                        }
                                    }
                                })
                                .setTitle(R.string.action).show();
                    }
                });
            } else {
                holder.menu.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {
            private ImageView isCheck;
            private ImageView icon;
            private ImageView iconStatus;
            private TextView title;
            private TextView path;
            private TextView status;
            private TextView expiredDate;
            private ImageView menu;
        }
    }

    /**
     * Confirms before calling clearInvalidLinks; the No button closes the dialog without doing
     * anything.
     */
    private void clearInvalidConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.clear_invalid_links_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearInvalidLinks();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Runs the server-side clear in the background and reloads the list afterward, even if the
     * call threw.
     */
    private void clearInvalidLinks() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    mWebApiConnectionManager.clearInvalidShareLinks();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refresh();
            }
        }.execute();
    }

    private void confirmDelete(final ShareLinkItem selectedItem) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.delete_select)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedLinks(selectedItem);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Ids are gathered on the UI thread before the task starts, from the single item when given or
     * from every marked row otherwise. After the delete call, whether it succeeded or not, any
     * action mode is ended and the list reloaded.
     */
    private void deleteSelectedLinks(ShareLinkItem selectedItem) {
        final List<String> ids = new ArrayList<>();
        if (selectedItem != null) {
            ids.add(selectedItem.getID());
        } else {
            BaseItem[] items = getMarkedItems();
            for (BaseItem item : items) {
                ids.add(item.getID());
            }
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    mWebApiConnectionManager.deleteShareLinks(ids);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (mActionModeEdit != null) {
                    mActionModeEdit.finish();
                }
                refresh();
            }
        }.execute();
    }

    /**
     * Builds ShareLink values from the given item or from all marked rows, then shows an error
     * instead of the share dialog if any URL contains the loopback address; otherwise it opens
     * ShowShareLinksFragment and ends any action mode.
     */
    private void showShareLinks(ShareLinkItem selectedItem) {
        List<ShareLink> shareLinks = new ArrayList<>();
        if (selectedItem != null) {
            ShareLink sl = new ShareLink(selectedItem.getPath(), selectedItem.getUrl(), selectedItem.getStatus());
            shareLinks.add(sl);
        } else {
            BaseItem[] items = getMarkedItems();
            for (BaseItem item : items) {
                ShareLinkItem sli = (ShareLinkItem) item;
                ShareLink sl = new ShareLink(sli.getPath(), sli.getUrl(), sli.getStatus());
                shareLinks.add(sl);
            }
        }

        for (ShareLink sl : shareLinks) {
            // One matching link is enough to cancel the whole batch, and the action mode is left
            // open in that case.
            if (sl.getUrl().contains("127.0.0.1")) {
                showError(R.string.error_quickconn_file_sharing);
                return;
            }
        }

        ShowShareLinksFragment.newInstance(shareLinks).show(getSupportFragmentManager(), null);
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
    }

    /**
     * Picks the dialog that matches the server's sharing API, using the same supportNewShare check
     * as the listing; both reload the list when dismissed, so saved edits show up.
     */
    private void editShareLink(final ShareLinkItem item) {
        if (mWebApiConnectionManager.supportNewShare()) {
            ShareFragmentDSM6.newEditShareInstance(
                    item.getID(),
                    item.getDateAvailable(),
                    item.getDateExpired(),
                    item.isHasPassword(),
                    new DialogDismissListener() {
                        @Override
                        public void onDialogDismiss() {
                            refresh();
                        }
                    }
            ).show(getSupportFragmentManager(), null);
        } else {
            ShareFragment.newEditShareInstance(
                    item.getID(),
                    item.getDateAvailable(),
                    item.getDateExpired(),
                    item.isHasPassword(),
                    new DialogDismissListener() {
                        @Override
                        public void onDialogDismiss() {
                            refresh();
                        }
                    }
            ).show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Both helpers read mAdapter directly, so they need a list to have loaded.
     */
    private int getMarkedItemCount() {
        return mAdapter.getMarkedItemCount();
    }

    private BaseItem[] getMarkedItems() {
        return mAdapter.getMarkedItems();
    }

    /**
     * Marks or unmarks every row, then redraws the list and the count spinner and, through
     * invalidate, re-runs onPrepareActionMode so Delete and Share follow the new marks.
     */
    private void doSelectAllAction(boolean doSelectAll) {
        mAdapter.markAllItem(doSelectAll);
        mAdapter.notifyDataSetChanged();
        if (mSelectModeAdapter != null) {
            mSelectModeAdapter.notifyDataSetChanged();
        }
        if (mActionModeEdit != null) {
            mActionModeEdit.invalidate();
        }
    }

    /**
     * Edit mode and the row menu button exclude each other: entering edit mode shows checkboxes
     * and hides each row's menu, and leaving it does the reverse.
     */
    private void setEditMode(boolean isEditMode) {
        mAdapter.setMenuButtonVisibility(!isEditMode);
        mAdapter.setMarkable(isEditMode);
        mAdapter.notifyDataSetChanged();
        if (mSelectModeAdapter != null) {
            mSelectModeAdapter.notifyDataSetChanged();
        }
    }

    private void showError(int messageId) {
        showError(getString(messageId));
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
