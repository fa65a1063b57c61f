/*
 * Shows the server's share links in a list and lets the user edit, delete, share or clear them.
 * onCreate and every later change call refresh, which runs getShareLinks on a background task and
 * replaces ShareLinkAdapter once the result arrives. Deleting and clearing also run in the
 * background and then call refresh. A contextual action mode (ActionModeEdit) makes the adapter
 * markable, puts a SelectModeAdapter spinner in the bar that shows how many items are marked, and
 * acts on the marked items. mAdapter, mActionModeEdit and mSelectModeAdapter are the shared state,
 * and each of the last two is null while its mode or spinner is not active.
 */
package com.zalvono.DSfile.activities;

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

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.DSfile.fragments.ShareFragment;
import com.zalvono.DSfile.fragments.ShareFragmentDSM6;
import com.zalvono.DSfile.fragments.ShowShareLinksFragment;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.ShareLinkItem;
import com.zalvono.DSfile.util.DateUtils;
import com.zalvono.DSfile.vos.ShareLink;
import com.zalvono.DSfile.widget.ItemListAdapter;
import com.zalvono.DSfile.widget.ReSelectableSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ShareLinksActivity extends ToolbarActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Connection manager for the web API. It is taken from the AbsConnectionManager singleton with
     * a cast, so that singleton must be a WebApiConnectionManager when this screen opens.
     */
    private WebApiConnectionManager mWebApiConnectionManager;

    /**
     * Progress view shown in place of the list while a load is running.
     */
    private View mLoadingView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;
    /**
     * Null until the first successful load; a new instance is built on each later successful load.
     */
    private ShareLinkAdapter mAdapter;
    /**
     * Non-null only while the edit action mode is open. onDestroyActionMode resets it to null, and
     * that lets startActionMode open a new mode.
     */
    private ActionMode mActionModeEdit;
    /**
     * Adapter of the selection spinner in the action mode bar. It exists only while the mode is
     * open, which is why every notify call on it is null-checked.
     */
    private SelectModeAdapter mSelectModeAdapter;

    /**
     * Status strings compared with ShareLinkItem.getStatus() to choose icons, labels, menu entries
     * and whether editing or sharing is allowed.
     */
    public static final String STATUS_VALID = "valid";
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_BROKEN = "broken";
    public static final String STATUS_INACTIVE = "inactive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sharing_shared_links);
        setContentView(R.layout.activity_share_links);
        setToolBar(R.id.toolbar);
        // Kicks off the first load. Later loads come from the swipe gesture or from refresh
        // callbacks.
        mWebApiConnectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();

        mLoadingView = findViewById(R.id.progressbar);
        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // A swipe reloads through the same path as the first load, and that path hides the swipe
        // spinner in favour of mLoadingView.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_link_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId= item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_item_edit) {
            startActionMode();
        } else if (itemId == R.id.menu_item_clear_invalid_links) {
            clearInvalidConfirm();
        }
        return super.onOptionsItemSelected(item);
    }

    private void startActionMode() {
        startActionMode(false);
    }

    /**
     * Opens the mode only if none is open and a list has loaded. With autoClose true, the spinner
     * adapter closes the mode again once no item is marked.
     */
    private void startActionMode(boolean autoClose) {
        if (mActionModeEdit == null && mAdapter != null) {
            mActionModeEdit = startSupportActionMode(
                    new ActionModeEdit(autoClose));
        }
    }

    @Override
    public boolean closeActionMode() {
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        clickItem(position);
    }

    /**
     * In edit mode a tap toggles the item's mark, refreshes both adapters and invalidates the mode
     * so onPrepareActionMode re-evaluates Delete and Share. Outside edit mode a broken link only
     * shows an error, and any other link opens the edit dialog.
     */
    private void clickItem(int position) {
        ShareLinkItem item = (ShareLinkItem) mAdapter.getItem(position);
        if (mAdapter.isMarkable()) {
            mAdapter.setItemMarked(position, !item.isMarked());
            mAdapter.notifyDataSetChanged();
            if (mSelectModeAdapter != null) {
                mSelectModeAdapter.notifyDataSetChanged();
            }
            // Not null-checked: the adapter is markable only after onCreateActionMode runs, and
            // that happens as part of starting the mode.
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
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        startActionMode(true);
        clickItem(position);
        return true;
    }

    /**
     * Hides the list behind the progress view until getShareLinks's onPostExecute swaps them back.
     */
    private void refresh() {
        mLoadingView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        getShareLinks();
    }

    /**
     * Fetches the links on a background thread. Certificate failures go to exception and other IO
     * failures to error, so onPostExecute can tell the two apart.
     */
    private void getShareLinks() {
        new AsyncTask<Void, Void, List<ShareLinkItem>>() {
            private Exception exception = null;
            private IOException error = null;

            @Override
            protected void onPreExecute() {
                // The swipe indicator is stopped at once because mLoadingView now shows the
                // progress.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            protected List<ShareLinkItem> doInBackground(Void... params) {
                try {
                    int option;
                    // The list option sent to the server depends on supportNewShare: 3 when it is
                    // true, 1 otherwise.
                    if (mWebApiConnectionManager.supportNewShare()) {
                        option = 3;
                    } else {
                        option = 1;
                    }
                    return mWebApiConnectionManager.listShareLinks(option);
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    this.exception = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ShareLinkItem> result) {
                // Skips all UI work when the activity is closing before the result arrives.
                if (isFinishing()) return;
                if (result != null) {
                    // Any open mode is closed before the adapter is replaced, because its marks
                    // belong to the old adapter's items.
                    closeActionMode();
                    mAdapter = new ShareLinkAdapter(ShareLinksActivity.this, result);
                    mAdapter.setMenuButtonVisibility(true);
                    mListView.setAdapter(mAdapter);
                } else if (this.exception != null) {
                    // Hands the certificate problem to handleCertificateException together with a
                    // callback that repeats this fetch.
                    handleCertificateException(this.exception, () -> getShareLinks());
                } else if (this.error != null) {
                    showError(this.error);
                }
                // Runs on every outcome, so a failed load still shows the previous list or an
                // empty one instead of a spinner that never stops.
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Asks for confirmation before clearInvalidLinks; the No button only dismisses the dialog.
     */
    private void clearInvalidConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.clear_invalid_links_confirm)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearInvalidLinks();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Asks the server to remove its invalid links in the background, then reports any failure and
     * reloads the list.
     */
    private void clearInvalidLinks() {
        new AsyncTask<Void, Void, Void>() {
            private Exception exception = null;
            private IOException error = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mWebApiConnectionManager.clearInvalidShareLinks();
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    this.exception = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (this.exception != null) handleCertificateException(this.exception, () -> clearInvalidLinks());
                if (this.error != null) showError(this.error);
                // The reload runs even after a failure, so the list shows whatever the server
                // holds now.
                refresh();
            }
        }.execute();
    }

    /**
     * A non-null selectedItem comes from a row's menu and deletes only that link; null comes from
     * the action mode and deletes every marked link.
     */
    private void confirmDelete(final ShareLinkItem selectedItem) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.delete_select)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedLinks(selectedItem);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteSelectedLinks(final ShareLinkItem selectedItem) {
        // The ids are collected on the UI thread before the task starts, so later changes to the
        // marks cannot change what gets deleted.
        List<String> ids = new ArrayList<String>();
        if (selectedItem != null) {
            ids.add(selectedItem.getId());
        } else {
            for (BaseItem markedItem : getMarkedItems()) {
                ids.add(markedItem.getId());
            }
        }
        new AsyncTask<Void, Void, Void>() {
            private Exception exception = null;
            private IOException error = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mWebApiConnectionManager.deleteShareLinks(ids);
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    this.exception = e;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On a certificate error the retry is offered and the mode and its marks are kept
                // for it. Otherwise the action mode is closed and the list reloaded, with any
                // other failure reported.
                if (this.exception != null) {
                    // The retry calls this method again with the same argument. When selectedItem
                    // is null it reads the marks again, and they are still there because the mode
                    // stays open on this path.
                    handleCertificateException(this.exception, () -> deleteSelectedLinks(selectedItem));
                    return;
                }
                if (this.error != null) showError(this.error);
                if (mActionModeEdit != null) {
                    mActionModeEdit.finish();
                }
                refresh();
            }
        }.execute();
    }

    private void showShareLinks(final ShareLinkItem selectedItem) {
        List<ShareLink> shareLinks = new ArrayList<>();
        if (selectedItem != null) {
            shareLinks.add(new ShareLink(selectedItem.getPath(), selectedItem.getUrl(), selectedItem.getStatus()));
        } else {
            for (BaseItem markedItem : getMarkedItems()) {
                ShareLinkItem shareLinkItem = (ShareLinkItem) markedItem;
                shareLinks.add(new ShareLink(shareLinkItem.getPath(), shareLinkItem.getUrl(), shareLinkItem.getStatus()));
            }
        }

        for(ShareLink link : shareLinks) {
            if (link.getUrl().contains("127.0.0.1")) {
                showError(R.string.error_quickconn_file_sharing);
                return;
            }
        }

        ShowShareLinksFragment fragment = ShowShareLinksFragment.newInstance(shareLinks);
        fragment.show(getSupportFragmentManager(), null);

        // The mode closes only after the fragment is shown; the rejected path above returns before
        // reaching this.
        if (mActionModeEdit != null) {
            mActionModeEdit.finish();
        }
    }

    private void editShareLink(final ShareLinkItem selectedItem) {
        // Picks the edit dialog class by supportNewShare. Both get the same link fields and
        // refresh as a callback.
        if (mWebApiConnectionManager.supportNewShare()) {
            ShareFragmentDSM6 fragment = ShareFragmentDSM6.newEditShareInstance(
                    selectedItem.getId(), selectedItem.getDateAvailable(), selectedItem.getDateExpired(), selectedItem.isHasPassword(), this::refresh);
            fragment.show(getSupportFragmentManager(), null);
        } else {
            ShareFragment fragment = ShareFragment.newEditShareInstance(
                    selectedItem.getId(), selectedItem.getDateAvailable(), selectedItem.getDateExpired(), selectedItem.isHasPassword(), this::refresh);
            fragment.show(getSupportFragmentManager(), null);
        }
    }

    private int getMarkedItemCount() {
        return mAdapter.getMarkedItemCount();
    }

    /**
     * Returns the marked items as BaseItem. Callers cast them back to ShareLinkItem, which holds
     * because ShareLinkAdapter is built only from ShareLinkItem lists.
     */
    private BaseItem[] getMarkedItems() {
        return mAdapter.getMarkedItems();
    }

    /**
     * Marks or unmarks every row, then redraws the list, the spinner count and the mode's menu
     * state.
     */
    private void doSelectAllAction(boolean select) {
        mAdapter.markAllItem(select);
        mAdapter.notifyDataSetChanged();
        if (mSelectModeAdapter != null) {
            mSelectModeAdapter.notifyDataSetChanged();
        }
        // Null while the mode is being torn down, since onDestroyActionMode clears the field
        // before calling here.
        if (mActionModeEdit != null) {
            mActionModeEdit.invalidate();
        }
    }

    /**
     * Edit mode hides each row's menu button and shows check boxes; leaving it does the reverse.
     */
    private void setEditMode(boolean editMode) {
        mAdapter.setMenuButtonVisibility(!editMode);
        mAdapter.setMarkable(editMode);
        mAdapter.notifyDataSetChanged();
        if (mSelectModeAdapter != null) {
            mSelectModeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        customizeActionModeCloseButton();
    }

    /**
     * Relabels the mode's close button as Cancel with a cancel icon. It first looks the button up
     * by the platform id name, then by the app's own id, and does nothing if neither is found.
     */
    private void customizeActionModeCloseButton() {
        View view = findViewById(Resources.getSystem().getIdentifier("action_mode_close_button",
                "id", "android"));
        if (view == null) view = findViewById(R.id.action_mode_close_button);
        if (view == null) return;
        try {
            // Assumes child 0 is an ImageView and child 1 a TextView. A layout that differs throws
            // here, and the exception is only printed.
            ViewGroup parent = (ViewGroup) view;
            if (parent.getChildCount() > 1 && parent.getChildAt(1) != null) {
                TextView textView = (TextView) parent.getChildAt(1);
                textView.setText(R.string.cancel);
            }
            if (parent.getChildCount() > 0 && parent.getChildAt(0) != null) {
                ImageView imageView = (ImageView) parent.getChildAt(0);
                imageView.setImageResource(R.drawable.bt_cancel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showError(int stringId) {
        showError(getString(stringId));
    }

    /**
     * A WebIOException supplies its own message; any other IOException shows a generic
     * unknown-error text.
     */
    private void showError(IOException error) {
        showError(error instanceof WebIOException ? ((WebIOException) error).getErrorString()
                : getString(R.string.error_unknown));
    }

    private void showError(String error) {
        new AlertDialog.Builder(this).setTitle(R.string.error)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private class ShareLinkAdapter extends ItemListAdapter {

        public ShareLinkAdapter(Context context, List<? extends BaseItem> items) {
            super(context, items);
        }

        /**
         * Reuses recycled rows through ViewHolder, so every view property that varies by item must
         * be set on each call, including the GONE cases.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.share_link_list_item, parent, false);
                holder = new ViewHolder();

                holder.isCheck = convertView.findViewById(R.id.ItemImage);
                holder.icon = convertView.findViewById(R.id.ItemTitleImage);
                holder.iconStatus = convertView.findViewById(R.id.ItemStateImage);
                holder.title = convertView.findViewById(R.id.ItemTitle);
                holder.path = convertView.findViewById(R.id.ItemTipMaster);
                holder.status = convertView.findViewById(R.id.ItemStatus);
                holder.expiredDate = convertView.findViewById(R.id.ItemValidDate);
                holder.menu = convertView.findViewById(R.id.ItemMenu);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ShareLinkItem item = (ShareLinkItem) getItem(position);

            // The check image appears only in edit mode, and its picture follows the item's mark.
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

            // Overwritten by the branch below, which turns the four known statuses into localized
            // labels and shows any other status as it was received.
            holder.status.setText(item.getStatus());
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

            // Permanent links show a fixed label. Otherwise a value containing ':' is formatted as
            // a date with time, and anything else as a date only.
            if (item.isPermanent()) {
                holder.expiredDate.setText(R.string.permanent);
            } else {
                String dateExpired = item.getDateExpired();
                if (dateExpired.contains(":")) {
                    dateExpired = DateUtils.convertExpireDateTime(dateExpired);
                } else {
                    dateExpired = DateUtils.convertExpireDate(dateExpired);
                }
                holder.expiredDate.setText(dateExpired);
            }

            // Registered again on every bind so the listener points at the item now in this
            // recycled row.
            if (mIsMenuButtonVisible) {
                holder.menu.setVisibility(View.VISIBLE);
                holder.menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String[] items;
                        // Broken and expired links offer only Delete; the others offer Delete and
                        // Share. Delete is always first, so index 0 always means delete and index
                        // 1 can only be Share.
                        if (STATUS_BROKEN.equals(item.getStatus()) || STATUS_EXPIRED.equals(item.getStatus())) {
                            items = new String[]{getString(R.string.delete)};
                        } else {
                            items = new String[]{getString(R.string.delete), getString(R.string.sharing_share)};
                        }
                        new AlertDialog.Builder(ShareLinksActivity.this)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == 0) {
                                            confirmDelete(item);
                                        } else if (i == 1) {
                                            showShareLinks(item);
                                        }
                                    }
                                })
                                .setTitle(R.string.action).show();
                    }
                });
            } else {
                holder.menu.setVisibility(View.GONE);
            }

            return convertView;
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
     * Adapter for the spinner in the action mode bar. Every entry is drawn as the marked-item
     * count, not as its own text, and the drop-down list shows the select and deselect labels.
     */
    public class SelectModeAdapter extends ArrayAdapter<String> {

        LayoutInflater mInflater;
        /**
         * True when the mode was opened by a long press; it makes the spinner close the mode once
         * nothing is marked.
         */
        boolean autoCloseWhenNoSelection = false;

        public SelectModeAdapter(Context context, int textViewResourceId, String[] strings) {
            super(context, textViewResourceId, strings);
            mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        public void setAutoClose(boolean autoClose) {
            this.autoCloseWhenNoSelection = autoClose;
        }

        /**
         * Redrawn whenever mSelectModeAdapter.notifyDataSetChanged is called after marks change.
         * Zero marked shows no_item, one shows one_item, and more fills the placeholder: with 3
         * marked, "[__DELETE_COUNT__]" in multi_items becomes "3".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView;
            TextView textView;
            if (convertView == null) {
                retView = mInflater.inflate(R.layout.action_mode_spinner_item, parent, false);
            } else {
                retView = convertView;
            }
            textView = (TextView) retView;
            final int nMarkedItem = getMarkedItemCount();
            if (nMarkedItem == 0) {
                textView.setText(R.string.no_item);
                if (autoCloseWhenNoSelection) {
                    // This is how a long-press mode ends when the user unmarks its last item; a
                    // mode started from the Edit menu stays open at zero.
                    closeActionMode();
                }
            } else if (nMarkedItem != 1) {
                textView.setText(getString(R.string.multi_items).replace("[__DELETE_COUNT__]", "" + nMarkedItem));
            } else {
                textView.setText(R.string.one_item);
            }

            return retView;
        }

    }

    /**
     * Callback for the edit mode. It sets up the spinner and edit mode on creation, keeps Delete
     * and Share enabled to match the marks, and undoes everything on destruction.
     */
    private class ActionModeEdit implements ActionMode.Callback {
        /**
         * Positions in the spinner's items array in setupSpinner, so the order of that array must
         * match these values.
         */
        private static final int SELECT_ALL   = 0;
        private static final int DE_SELECT_ALL  = 1;

        private boolean autoClose;

        ActionModeEdit(boolean autoClose) {
            this.autoClose  = autoClose;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.share_link_edit_menu, menu);
            setupSpinner(mode);
            setEditMode(true);
            onPrepareActionMode(mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean enableDeleteAndShare = (getMarkedItemCount() > 0);
            // The drawable is mutated so that setting alpha 128 (half transparent) on the disabled
            // icon does not change other users of the same resource.
            Drawable trashIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.tool_trash, null).mutate();
            if (!enableDeleteAndShare) {
                trashIcon.setAlpha(128);
            }
            MenuItem delMenuItem = menu.findItem(R.id.menu_item_delete);
            delMenuItem.setIcon(trashIcon);
            delMenuItem.setEnabled(enableDeleteAndShare);

            if (enableDeleteAndShare) {
                for (BaseItem selectedItem : getMarkedItems()) {
                    if (STATUS_BROKEN.equals(((ShareLinkItem)selectedItem).getStatus()) || STATUS_EXPIRED.equals(((ShareLinkItem)selectedItem).getStatus())) {
                        enableDeleteAndShare = false;
                        break;
                    }
                }
            }
            menu.findItem(R.id.menu_item_share).setEnabled(enableDeleteAndShare);

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_item_delete:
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
            mActionModeEdit = null;
            mSelectModeAdapter = null;
            doSelectAllAction(false);
            setEditMode(false);
        }

        /**
         * Builds the custom spinner view for the mode bar. Choosing an entry marks or unmarks
         * every row through doSelectAllAction.
         */
        private void setupSpinner(ActionMode mode) {
            View spinnerLayout = View.inflate(ShareLinksActivity.this, R.layout.action_mode_spinner, null);
            ReSelectableSpinner spinner = spinnerLayout.findViewById(R.id.spinner);
            String[] items = new String[]{getString(R.string.select_all), getString(R.string.deselect_all)};
            mSelectModeAdapter = new SelectModeAdapter(ShareLinksActivity.this, R.layout.action_mode_spinner_item, items);
            mSelectModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSelectModeAdapter.setAutoClose(autoClose);
            spinner.setAdapter(mSelectModeAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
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
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            mode.setCustomView(spinnerLayout);
        }
    }
}
