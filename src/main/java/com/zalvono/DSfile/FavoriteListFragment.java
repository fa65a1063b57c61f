/*
 * Shows favorites as a ResourceListFragment with its own rules. Entries whose status is "broken"
 * cannot be opened and show an error_no_path message. Collection entries with a non-empty status
 * get only rename (unless broken) and remove. Rename, remove and the clean-invalid menu action
 * each call WebApiConnectionManager on an AsyncTask and refresh the list afterwards. The server's
 * error text is shown when a rename or remove fails.
 */
package com.zalvono.DSfile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.item.BaseItem;
import com.zalvono.DSfile.item.resource.CollectionItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.widget.InputDialogFragment;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FavoriteListFragment extends ResourceListFragment {

    public static FavoriteListFragment newInstance(AbsResourceFragment.ItemClickListener listener, SwipeControlViewPager.SwipeControl swipeControl, Bundle bundle) {
        FavoriteListFragment favoriteListFragment = new FavoriteListFragment();
        favoriteListFragment.setArguments(bundle);
        // The listener and swipe control are set on the new instance itself; only the bundle goes
        // into the arguments.
        favoriteListFragment.itemClickListener = listener;
        favoriteListFragment.setSwapControl(swipeControl);
        return favoriteListFragment;
    }

    @Override
    protected void init() {
        super.init();
        // Runs after the base init, so the history widget ends up with a null history list.
        mHistoryWidget.setHistoryList(null);
    }

    @Override
    protected void loadDirInMain(ResourceItem remoteItem) {
        // Opening from the list and opening a collection (procCollection below) both check the
        // same status, so a broken favorite cannot be entered either way.
        if ("broken".equals(remoteItem.getStatus())) {
            showError();
        } else
            super.loadDirInMain(remoteItem);
    }

    @Override
    protected void procCollection(ResourceItem resourceItem) {
        if ("broken".equals(resourceItem.getStatus())) {
            showError();
        } else
            super.procCollection(resourceItem);
    }
    @Override
    protected List<RemoteFileClickOptions> getOptions(ResourceItem remoteItem, boolean isLongClick) {
        List<RemoteFileClickOptions> options = new ArrayList<RemoteFileClickOptions>();
        // A non-empty status marks a favorite collection entry; all other items keep the base
        // class options.
        if (remoteItem instanceof CollectionItem && !TextUtils.isEmpty(remoteItem.getStatus())) {
            if (!"broken".equals(remoteItem.getStatus())) {
                options.add(RemoteFileClickOptions.RENAME);
            }
            options.add(RemoteFileClickOptions.REMOVE);
        } else {
            options = super.getOptions(remoteItem, isLongClick);
        }
        return options;
    }

    @Override
    protected void onMoreOptionsSelected(FileClickOptions fileClickOptions, BaseItem remoteFileItem) {
        ResourceItem remoteItem = (ResourceItem)remoteFileItem;
        if (fileClickOptions == RemoteFileClickOptions.RENAME) {
            askNewFavoriteName(remoteItem);
        } else if (fileClickOptions == RemoteFileClickOptions.REMOVE) {
            deleteFromFavorite(remoteItem.getHref());
        } else {
            super.onMoreOptionsSelected(fileClickOptions, remoteItem);
        }
    }

    private void askNewFavoriteName(final ResourceItem remoteFileItem) {
        // The input starts with the last name segment of the favorite's title.
        final InputDialogFragment fragment = InputDialogFragment.newInstance(Utilities.getLastName(remoteFileItem.getTitle()));
        fragment.setOnOKClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Line breaks are removed and the ends trimmed, so input such as " \n " becomes
                // empty. An empty name gives an error alert and leaves the input dialog open.
                String favoriteName = fragment.getInputText().replace("\n", "").replace("\r", "").trim();
                if (favoriteName.length() <= 0) {
                    new AlertDialog.Builder(abActivity).setTitle(R.string.app_name)
                            .setMessage(R.string.error_empty_name)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    editFavoriteName(remoteFileItem.getHref(), favoriteName);
                    fragment.dismiss();
                }
            }
        });
        fragment.show(getFragmentManager(), null);
    }

    private void editFavoriteName(final String oldPath, final String favoriteName) {
        // The background step returns the exception instead of throwing it, so it can be shown on
        // the main thread in onPostExecute.
        new AsyncTask<Void, Void, IOException>() {
            @Override
            protected IOException doInBackground(Void... unused) {
                try {
                    WebApiConnectionManager webApiConnectionManager = (WebApiConnectionManager)mConnectionManager;
                    webApiConnectionManager.editFavoriteName(oldPath, favoriteName);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(IOException e) {
                if (e == null) {
                    refreshContent();
                } else if (e instanceof FileStationWebApiException) {
                    FileStationWebApiException fse = (FileStationWebApiException)e;
                    String errorMsg = fse.getErrorString();
                    // For error code 801, the "{0}" placeholder in the server's message is
                    // replaced with the requested name, so the user sees which name was refused.
                    if (fse.getErrorCode() == 801) {
                        errorMsg = errorMsg.replace("{0}", favoriteName);
                    }
                    showError(errorMsg);
                } else {
                    showError(e.getMessage());
                }
            }
        }.execute();
    }

    private void deleteFromFavorite(final String path) {
        new AsyncTask<Void, Void, IOException>() {
            @Override
            protected IOException doInBackground(Void... unused) {
                try {
                    WebApiConnectionManager webApiConnectionManager = (WebApiConnectionManager)mConnectionManager;
                    webApiConnectionManager.deleteFromFavorite(path);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(IOException e) {
                if (e == null) {
                    // Drop the removed favorite from the history if it is the one currently open
                    if (mHistoryList.size() == 2 && mCurrentPath.equals(path)) {
                        mHistoryList.remove(1);
                    }
                    refreshContent();
                } else if (e instanceof FileStationWebApiException) {
                    FileStationWebApiException fse = (FileStationWebApiException)e;
                    showError(fse.getErrorString());
                } else {
                    showError(e.getMessage());
                }
            }
        }.execute();
    }

    private void showError() {
        new AlertDialog.Builder(abActivity).setTitle(R.string.app_name)
                .setMessage(R.string.error_no_path)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.favorite_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem search = menu.findItem(R.id.menu_item_search);
        // The search item may not be in the menu, hence the null check.
        if (search != null)
            search.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The menu event is still passed to super, and super's return value is returned.
        if (item.getItemId() == R.id.menu_item_clear_invalid_favorite) {
            cleanBrokenFavorite();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Clean invalid favorite item
     */
    private void cleanBrokenFavorite() {
        // Failures are only logged; the list is refreshed whether the cleanup worked or not.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    WebApiConnectionManager webApiConnectionManager = (WebApiConnectionManager)mConnectionManager;
                    webApiConnectionManager.cleanBrokenFavorite();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                refreshContent();
            }
        }.execute();
    }
}
