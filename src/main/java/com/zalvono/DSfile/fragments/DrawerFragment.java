/*
 * Shows the navigation drawer list and turns taps into item ids passed to the hosting activity
 * through NavigationDrawerCallbacks. The entries are an account header, offline files, remote, an
 * optional tasks entry and instant upload. Positions differ from item ids when the tasks entry is
 * left out, so the code tracks both. mCurrentItemPos and mLastItemPos hold the checked position
 * and the one before it, which lets a header tap or a refused storage permission put the check
 * mark back. A tap on offline files first runs a storage permission check, and onActivityResult
 * completes or rolls back that choice.
 */
package com.zalvono.DSfile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.adapters.DrawerAdapter;
import com.zalvono.DSfile.item.DrawerItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DSfileInsetsHelper;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.sylibx.synofile.SAFUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends Fragment {

    private final static String LOG = "DrawerFragment";

    /**
     * Set to the host activity in onAttach and cleared to null in onDetach.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private DrawerAdapter mAdapter;
    private ListView mDrawerList;
    /**
     * Position in the list, not the item id, of the checked entry; mLastItemPos keeps the previous
     * position for rollback.
     */
    private int mCurrentItemPos;
    private int mLastItemPos;
    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerList = (ListView) inflater.inflate(
                R.layout.fragment_drawer_menu, container, false);
        mDrawerList.setOnItemClickListener(
                (parent, view, position, id) -> onNavigationItemSelected(position));
        // The login flag is passed as isTaskSupport, so the tasks entry is present only when
        // logged in.
        mAdapter = new DrawerAdapter(mActivity,
                getLayoutInflater(),
                createDrawerItems(AbsConnectionManager.getInstance().isLogin()));
        mDrawerList.setAdapter(mAdapter);
        // Starts with remote (position 2) checked when logged in, otherwise offline files
        // (position 1); in both item lists those positions hold ids 2 and 1.
        mCurrentItemPos = AbsConnectionManager.getInstance().isLogin() ? 2 : 1;
        mDrawerList.setItemChecked(mCurrentItemPos, true);
        mAdapter.setSelectedItem(mCurrentItemPos);
        return mDrawerList;
    }

    public int getCheckedItemPosition() {
        return mDrawerList.getCheckedItemPosition();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DSfileInsetsHelper.applyInsets(mDrawerList, 11);
        mDrawerList.setClipToPadding(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mActivity = activity;
            // The cast fails unless the activity implements NavigationDrawerCallbacks, and the
            // exception is rethrown with a message naming that interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void closeDrawer();
    }

    /**
     * Item ids stay fixed while positions shift. With isTaskSupport true, instant upload sits at
     * position 4 with id 4; without it, at position 3 with id 4. The header item carries the
     * account name and the user-entered address.
     */
    private List<DrawerItem> createDrawerItems(boolean isTaskSupport) {
        List<DrawerItem> drawerItems = new ArrayList<>();
        String ip = AbsConnectionManager.getInstance().getUserInputAddress();
        drawerItems.add(DrawerItem.createSettingItem(R.drawable.nav_account, AbsConnectionManager.getInstance().getAccount(), ip, 0));
        drawerItems.add(DrawerItem.createNormalItem(R.drawable.nav_local, getString(R.string.offline_files), 1));
        drawerItems.add(DrawerItem.createNormalItem(R.drawable.nav_ds, getString(R.string.remote), 2));
        if (isTaskSupport) {
            drawerItems.add(DrawerItem.createNormalItem(R.drawable.nav_tasks, getString(R.string.tasks), 3));
        }
        drawerItems.add(DrawerItem.createNormalItem(R.drawable.nav_photobkup, getString(R.string.instant_upload), 4));
        return drawerItems;
    }

    public void refreshDrawerItems(boolean isTaskSupport) {
        // Skips the rebuild unless the fragment is attached to an activity, since
        // createDrawerItems calls getString and the adapter needs mActivity's inflater.
        if (!isAdded() || isDetached() || getActivity() == null) {
            return;
        }
        // Remembers the checked entry by id, then finds that id's new position in the rebuilt
        // list. For example, instant upload checked at position 3 moves to position 4 when tasks
        // is added. If the id is gone, mCurrentItemPos keeps its old value.
        int currentId = mAdapter.getItem(mCurrentItemPos).itemId;
        List<DrawerItem> drawerItems = createDrawerItems(isTaskSupport);
        mAdapter = new DrawerAdapter(mActivity,
                mActivity.getLayoutInflater(),
                drawerItems);
        mDrawerList.setAdapter(mAdapter);
        for (int i = 0; i < drawerItems.size(); i++) {
            if (drawerItems.get(i).itemId == currentId) {
                mCurrentItemPos = i;
                break;
            }
        }
        updateItemCheck(mCurrentItemPos);
    }

    public void onNavigationItemSelected(int position) {
        // The id is read at the tapped position before any rollback. A header tap still sends id 0
        // to the host, but the check mark returns to the previous entry, so the header never stays
        // selected.
        mLastItemPos = mCurrentItemPos;
        mCurrentItemPos = position;
        int id = mAdapter.getItem(mCurrentItemPos).itemId;
        if (position == 0) {
            mCurrentItemPos = mLastItemPos;
        }
        // Offline files goes through checkPermission and returns here; its callback is sent from
        // doPermissionGranted once access is confirmed.
        if (position == 1) {
            checkPermission();
            return;
        }
        mCallbacks.onNavigationDrawerItemSelected(id);
        updateItemCheck(mCurrentItemPos);
    }

    private void updateItemCheck(int currentItemPos) {
        if (mDrawerList != null) {
            mDrawerList.setItemChecked(currentItemPos, true);
        }
        mAdapter.setSelectedItem(currentItemPos);
        mAdapter.notifyDataSetChanged();
    }

    private void checkPermission() {
        String lastFolder = Utils.getLastFolder();
        String externalStorageRoot = SAFUtils.getExternalStorageRoot();
        // A last folder of "/" is replaced by the external storage root before permission is
        // checked on it.
        String path = lastFolder.equals("/") ? externalStorageRoot : lastFolder;
        if (Utils.checkPermission(this, path)) {
            doPermissionGranted();
        } else {
            // Without permission only the drawer is closed and mCurrentItemPos stays at the tapped
            // position; onActivityResult later either completes or rolls back the choice.
            mCallbacks.closeDrawer();
        }
    }

    private void doPermissionGranted() {
        // Uses mCurrentItemPos as set by the tap, so it must run after onNavigationItemSelected
        // has updated it.
        int id = mAdapter.getItem(mCurrentItemPos).itemId;
        mCallbacks.onNavigationDrawerItemSelected(id);
        updateItemCheck(mCurrentItemPos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Common.REQUEST_STORAGE_PERMISSION) {
            Utils.handlePermissionResult(getActivity(), resultCode,
                    this::doPermissionGranted,
                    () -> {
                        // On refusal the check mark returns to the entry that was selected before
                        // the offline files tap.
                        mCurrentItemPos = mLastItemPos;
                        updateItemCheck(mCurrentItemPos);
                        mCallbacks.closeDrawer();
                    }
            );
        }
    }
}
