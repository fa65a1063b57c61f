/*
 * Hosts a picker that shows one screen at a time: a local folder browser, a remote folder list, or
 * a choice between them, selected by the intent's "destination" extra. Every screen, including the
 * first, goes on the back stack, and a back stack listener finishes the activity once the stack
 * empties, so backing out of the first screen closes it. Tapping a folder in either browser pushes
 * another browser of the same kind, built from the bundle the tap produces. A tap outside the
 * content frame closes the activity, and non-local BackEvents go back one screen while the
 * activity is resumed.
 */
package com.zalvono.DSfile;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.DSfile.app.AbsResourceFragment;
import com.zalvono.DSfile.events.BackEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectionActivity extends ToolbarActivity {
    /**
     * Result code set when a remote destination is requested without a login; the caller receives
     * it with the original intent.
     */
    final int REQUEST_LOGIN_FIRST = 12345;

    SelectBackStackChangeListener listener;
    Bundle bundle = null;
    public class SelectBackStackChangeListener implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            // An empty stack means the user has backed out past the first screen.
            if(getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                finish();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored fragments come back without their click listeners, so a recreated activity
        // drops them and starts again from the first screen below.
        if (savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        listener = new SelectBackStackChangeListener();
        getSupportFragmentManager().addOnBackStackChangedListener(listener);
        setContentView(R.layout.empty);

        bundle = getIntent().getExtras();
        // Without a "destination" extra the activity shows nothing.
        if(!bundle.containsKey("destination"))
            return;

        bundle.putBoolean("show_two_panel", false);

        // For example, with "select_local_remote" set and no "ignore_login" extra, des becomes 5
        // and the local/remote selector is shown.
        int des = getIntent().getIntExtra("destination", 0);
        if(getIntent().getBooleanExtra("select_local_remote", false)) {
            bundle.putBoolean("mix_selection_mode", true);

            // in mixed mode the destination comes from "ignore_login"; without it show the destination selector
            des = getIntent().getIntExtra("ignore_login", -1);
            if(des < 0) {
                des = 5;
            }
        }

        showResourceFragment(des);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(listener);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed so it does nothing here; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);

    }

    /**
     * Pushes a remote list for the tapped folder and passes itself along, so taps deeper in the
     * tree keep pushing new screens.
     */
    private AbsResourceFragment.ItemClickListener mDSFolderListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            bundle.putBoolean("show_two_panel", false);
            final Fragment fragment = ResourceListFragment.newInstance(mDSFolderListener, null, bundle);
            fragmentReplace(fragment);
        }
    };

    private AbsResourceFragment.ItemClickListener mLocalFolderClickListener = new AbsResourceFragment.ItemClickListener() {
        @Override
        public void onItemClicked(Bundle bundle) {
            bundle.putBoolean("show_two_panel", false);
            final LocalFileBrowserFragment fragment = LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, bundle);
            fragmentReplace(fragment);
        }
    };

    public void showResourceFragment(int destination){
        Fragment fragment = null;
        // Case 2 checks the login first and, without one, finishes with REQUEST_LOGIN_FIRST
        // instead of showing a screen; case 4 opens the remote list without that check. Any other
        // value shows an empty Fragment.
        switch(destination) {
            case 1: // local folder
                fragment = LocalFileBrowserFragment.newInstance(mLocalFolderClickListener, this.bundle);
                break;
            case 2: // remote folder, requires login
                final boolean needLoginFirst = !AbsConnectionManager.getInstance().isLogin();
                if (needLoginFirst) {
                    setResult(REQUEST_LOGIN_FIRST, getIntent());
                    finish();
                    return;
                } else {
                    fragment = ResourceListFragment.newInstance(mDSFolderListener, null, this.bundle);
                    break;
                }
            case 4: // remote folder
                fragment = ResourceListFragment.newInstance(mDSFolderListener, null, this.bundle);
                break;
            case 5: // choose between local and remote
                fragment = DestinationSelectFragment.newInstance(this.bundle);
                break;
            default:
                fragment = new Fragment();
                break;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The first screen is also put on the back stack, so popping it empties the stack and the
        // listener finishes the activity.
        ft.addToBackStack(null);
        ft.replace(R.id.content_frame, fragment).commit();
    }

    private void fragmentReplace(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            final Rect hitRect = new Rect();

            // detect whether the point is outside the frame
            View view = findViewById(R.id.content_frame);
            view.getHitRect(hitRect);
            // A press outside the content frame's hit rectangle closes the picker.
            if ( !hitRect.contains((int)event.getX(), (int)event.getY()) ) {
                finish();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so BackEvents reach this activity
        // only while it is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackEvent backEvent) {
        // Only non-local back events step back a screen; local ones are ignored here.
        if (!backEvent.isLocal()) {
            onBackPressed();
        }
    }
}
