/*
 * Shows the user's favorites from the remote file service, where each collection entry can carry a
 * status and entries whose status is "broken" cannot be opened. Rename, remove and clean-up of
 * broken favorites each run the matching WebApiConnectionManager call on an AsyncTask background
 * thread, then on the UI thread either refresh the list or report the error. Certificate failures
 * are passed to handleCertificateException with a callback that repeats the same request. The
 * history list and current path inherited from ResourceListFragment are read and trimmed here so
 * navigation stays consistent after a removal.
 */
package com.zalvono.DSfile.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.FileStationWebApiException;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebApiErrorCode;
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

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class FavoriteListFragment extends ResourceListFragment {

    /**
     * Copies the bundle into the fragment's arguments, while the click listener and swipe control
     * are set directly on the new instance rather than stored in the bundle.
     */
    public static FavoriteListFragment newInstance(AbsResourceFragment.ItemClickListener listener, SwipeControlViewPager.SwipeControl swapControl, Bundle arg) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        fragment.setArgumentsByCopy(arg);
        fragment.itemClickListener = listener;
        fragment.setSwapControl(swapControl);
        return fragment;
    }

    @Override
    protected void updateCurrentPath(String currentPath) {
        super.updateCurrentPath(currentPath);

        // A single history entry means the favorites root is shown, so the history widget's list
        // is emptied at that level.
        if(mHistoryList.size() == 1) {
            mHistoryWidget.clearHistoryList();
        }
    }

    @Override
    protected void clickListPanelItem(final ResourceItem item) {
        // The string constant is on the left, so an item with a null status falls through to
        // normal handling.
        if("broken".equals(item.getStatus())) {
            showError();
        }else {
            super.clickListPanelItem(item);
        }
    }

    @Override
    protected void processCollection(final CollectionItem item) {

        if("broken".equals(item.getStatus())) {
            showError();
        } else {
            super.processCollection(item);
        }
    }

    @Override
    protected List<RemoteFileClickOptions> getOptions(ResourceItem fileItem, boolean realOnly) {
        List<RemoteFileClickOptions> options = new ArrayList<>();

        // Only collection items with a non-empty status get the favorite menu: a "broken" entry
        // gets just REMOVE, any other status gets RENAME then REMOVE. Every other item uses the
        // superclass options, and realOnly is used only in that case.
        if(fileItem instanceof CollectionItem && !TextUtils.isEmpty(fileItem.getStatus())) {
            if(!"broken".equals(fileItem.getStatus())) {
                options.add(RemoteFileClickOptions.RENAME);
            }

            options.add(RemoteFileClickOptions.REMOVE);
            return options;
        }

        return super.getOptions(fileItem, realOnly);
    }

    @Override
    protected void onMoreOptionsSelected(AbsResourceFragment.FileClickOptions option, BaseItem item) {
        // Assumes every item routed here is a ResourceItem; the cast happens before the option is
        // checked.
        ResourceItem resourceItem = (ResourceItem) item;

        if(option == RemoteFileClickOptions.RENAME) {
            askNewFavoriteName(resourceItem);
        } else if(option == RemoteFileClickOptions.REMOVE) {
            deleteFromFavorite(resourceItem.getHref());
        } else {
            super.onMoreOptionsSelected(option, resourceItem);
        }
    }

    private void askNewFavoriteName(ResourceItem item) {
        // The input is pre-filled with the last name segment of the item's title.
        final InputDialogFragment fragment = InputDialogFragment.newInstance(Utilities.getLastName(item.getTitle()));
        fragment.setOnOKClickListener(v -> {
            // Carriage returns and line feeds are removed and the result trimmed, so " Docs\n"
            // becomes "Docs".
            String name = fragment.getInputText()
                                  .replace("\n", "")
                                  .replace("\r", "")
                                  .trim();

            // An empty name shows an alert and returns early, leaving the input dialog open so the
            // user can correct it.
            if(name.isEmpty()) {
                new AlertDialog.Builder(abActivity)
                               .setTitle(R.string.app_name)
                               .setMessage(R.string.error_empty_name)
                               .setPositiveButton(android.R.string.ok, null)
                               .show();
                return;
            }

            // The request starts first and the dialog is dismissed straight away; the outcome is
            // reported later from onPostExecute.
            editFavoriteName(item.getHref(), name);
            fragment.dismiss();
        });
        fragment.show(getChildFragmentManager(), null);
    }

    private void editFavoriteName(final String path, final String name) {
        // The IOException is returned instead of thrown, so the UI thread can choose the right
        // message for it.
        new AsyncTask<Void, Void, IOException>() {
            @Override
            protected IOException doInBackground(Void... params) {
                try {
                    ((WebApiConnectionManager) mConnectionManager).editFavoriteName(path, name);
                } catch(IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(IOException result) {
                if(result == null) {
                    refreshContent();
                } else if(result instanceof FileStationWebApiException) {
                    FileStationWebApiException exception = (FileStationWebApiException) result;
                    String msg = exception.getErrorString();

                    // For the same-name error, the server message contains a {0} placeholder that
                    // is replaced with the name the user typed.
                    if(exception.getErrorCode() == WebApiErrorCode.WEBFMERR_FAVORITE_SAME_NAME.getStatusCode()) {
                        msg = msg.replace("{0}", name);
                    }

                    showError(msg);
                } else if(result instanceof SSLHandshakeException ||
                          result instanceof SSLPeerUnverifiedException) {
                    // The retry callback repeats the rename with the same path and name.
                    handleCertificateException(result, () -> editFavoriteName(path, name));
                } else {
                    showError(result.getMessage());
                }
            }
        }.execute();
    }

    private void deleteFromFavorite(final String path) {
        new AsyncTask<Void, Void, IOException>() {
            @Override
            protected IOException doInBackground(Void... params) {
                try {
                    ((WebApiConnectionManager) mConnectionManager).deleteFromFavorite(path);
                } catch(IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(IOException result) {
                if(result == null) {
                    // If the removed favorite is the one currently open as the second history
                    // entry, that entry is dropped before refreshing, so the history no longer
                    // points at the deleted favorite.
                    if(mHistoryList.size() == 2 && mCurrentPath.equals(path)) {
                        mHistoryList.remove(1);
                    }

                    refreshContent();
                } else if(result instanceof FileStationWebApiException) {
                    showError(((FileStationWebApiException) result).getErrorString());
                } else if(result instanceof SSLHandshakeException ||
                          result instanceof SSLPeerUnverifiedException) {
                    // The retry callback repeats the removal for the same path.
                    handleCertificateException(result, () -> deleteFromFavorite(path));
                } else {
                    showError(result.getMessage());
                }
            }
        }.execute();

    }

    /**
     * Used for broken entries and shows a fixed missing-path message; calls that pass a message
     * string use the inherited overload.
     */
    private void showError() {
        new AlertDialog.Builder(abActivity)
                       .setTitle(R.string.app_name)
                       .setMessage(R.string.error_no_path)
                       .setPositiveButton(android.R.string.ok, null)
                       .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.favorite_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search is hidden in the favorites list whenever the inherited menu contains the search
        // item.
        final MenuItem item = menu.findItem(R.id.menu_item_search);

        if(item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts the clean-up but still passes the item on, so the superclass decides the return
        // value.
        if(item.getItemId() == R.id.menu_item_clear_invalid_favorite) {
            cleanBrokenFavorite();
        }

        return super.onOptionsItemSelected(item);
    }

    private void cleanBrokenFavorite() {
        // The result is typed Exception, but only the two certificate exceptions and IOException
        // are caught and returned.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // Certificate failures and other I/O errors are returned, so the UI thread can
                // report them. The list is still refreshed.
                try {
                    ((WebApiConnectionManager) mConnectionManager).cleanBrokenFavorite();
                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    return e;
                } catch (IOException e) {
                    e.printStackTrace();
                    return e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                // Certificate errors are checked first; a FileStationWebApiException gets the
                // server's error string, and any other error gets its message.
                if (result instanceof SSLHandshakeException ||
                    result instanceof SSLPeerUnverifiedException) {
                    handleCertificateException(result, FavoriteListFragment.this::cleanBrokenFavorite);
                } else if (result instanceof FileStationWebApiException) {
                    showError(((FileStationWebApiException) result).getErrorString());
                } else if (result != null) {
                    showError(result.getMessage());
                }

                // Runs whatever the result was, even after certificate handling has been started.
                refreshContent();
            }
        }.execute();
    }

}
