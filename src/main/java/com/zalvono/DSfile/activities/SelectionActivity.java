/*
 * Shows a picker that browses local files, remote resources or a destination chooser, chosen from
 * the intent extras. Each opened folder is pushed onto the back stack in content_frame. A
 * back-stack listener finishes the activity once the stack empties, so backing out of the first
 * screen closes it. Touches outside the content also close it, the menu key is ignored, and a
 * BackEvent posted while resumed acts as a back press.
 */
package com.zalvono.DSfile.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.events.BackEvent;
import com.zalvono.DSfile.fragments.DestinationSelectFragment;
import com.zalvono.DSfile.fragments.LocalFileBrowserFragment;
import com.zalvono.DSfile.fragments.ResourceListFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectionActivity extends ToolbarActivity {

    private static final int REQUEST_LOGIN_FIRST = 12345;
    /**
     * The first screen is put on the back stack as well, so a count of zero means the user has
     * backed out of the first screen.
     */
    private final FragmentManager.OnBackStackChangedListener mListener = () -> {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    };
    private Bundle mBundle;

    private final AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            bundle.putBoolean("show_two_panel", false);
            ResourceListFragment fragment =
                    ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
            // Each opened folder reuses this listener, so deeper folders keep opening in this
            // activity.
            fragmentReplace(fragment);
        }
    };

    private final AbsResourceFragment.ItemClickListener mLocalFolderClickListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            bundle.putBoolean("show_two_panel", false);
            LocalFileBrowserFragment fragment =
                    LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, null, bundle);
            fragmentReplace(fragment);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored fragments come back without their click listeners, so a recreated activity
        // drops them and starts again from the first screen below, as a single back-stack entry.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(mListener);
        setContentView(R.layout.empty);


        mBundle = getIntent().getExtras();

        // Without extras or a "destination" key, no fragment is shown and the layout stays empty.
        if (mBundle == null || !mBundle.containsKey("destination")) {
            return;
        }

        // The intent's own extras bundle is modified and then handed to the first fragment.
        mBundle.putBoolean("show_two_panel", false);


        int destination = getIntent().getIntExtra("destination", 0);

        // In mixed local and remote mode, the fragment type comes from "ignore_login" instead of
        // "destination". For example, with ignore_login absent (-1), the destination chooser (5)
        // is shown, and with ignore_login 1, the local browser is shown.
        if (getIntent().getBooleanExtra("select_local_remote", false)) {
            mBundle.putBoolean("mix_selection_mode", true);
            destination = getIntent().getIntExtra("ignore_login", -1);
            if (destination < 0) {
                showResourceFragment(5);
                return;
            }
        }

        showResourceFragment(destination);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(mListener);
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key so that it does nothing here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Type 1 shows local files. Type 2 shows the remote list only after login, and otherwise
     * returns result code 12345 with the original intent and finishes. Type 4 shows the remote
     * list with no login check, type 5 shows the destination chooser, and any other value shows an
     * empty Fragment.
     */
    public void showResourceFragment(int type) {
        Fragment frag;
        switch (type) {
            case 1:
                frag = LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, null, mBundle);
                break;
            case 2:
                if (!AbsConnectionManager.getInstance().isLogin()) {
                    setResult(REQUEST_LOGIN_FIRST, getIntent());
                    finish();
                    return;
                }
                frag = ResourceListFragment.newInstance(mDSFolderListener, null, mBundle);
                break;
            case 4:
                frag = ResourceListFragment.newInstance(mDSFolderListener, null, mBundle);
                break;
            case 5:
                frag = DestinationSelectFragment.newInstance(mBundle);
                break;
            default:
                frag = new Fragment();
        }

        fragmentReplace(frag);
    }

    private void fragmentReplace(Fragment frag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every screen, including the first, gets its own back-stack entry, which is what the
        // listener counts on.
        ft.replace(R.id.content_frame, frag).addToBackStack(null).commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only ACTION_DOWN is checked, so one touch outside closes the activity at the moment it
        // lands.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Rect bnds = new Rect();
            findViewById(R.id.content_frame).getHitRect(bnds);
            // Touching outside the content closes the selection
            if (!bnds.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                finish();
                return true;
            }
        }

        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means BackEvents reach this
        // activity only while it is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackEvent event) {
        // The back press is handed to onBackPressed, which pops one fragment and finishes the
        // activity when the last one is gone.
        onBackPressed();
    }
}
