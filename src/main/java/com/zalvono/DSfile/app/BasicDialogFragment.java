/*
 * Base DialogFragment for screens shown as dialogs. On large screens the dialog window gets fixed
 * dimensions in onStart; on small screens the view is laid out edge to edge and applies insets
 * itself. Subclasses register a main view and a loading view to switch between, use a progress
 * dialog created on attach, show error alerts, and send certificate errors through CertificateUtil
 * with a retry runnable. Most UI helpers quietly do nothing while the fragment is not added.
 */
package com.zalvono.DSfile.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.CertificateManageActivity;
import com.zalvono.DSfile.util.DSfileInsetsHelper;
import com.zalvono.sylibx.sycertificatemanager.util.AbstractCertificateUtil;
import com.zalvono.sylibx.sycertificatemanager.util.CertificateUtil;

public class BasicDialogFragment extends DialogFragment {

    /**
     * Cast in onAttach, so a host that is not an AppCompatActivity causes a ClassCastException
     * there.
     */
    private AppCompatActivity mActivity;
    private View mMainView;
    private View mLoadingView;
    private Toolbar mToolbar;
    private boolean mIsLargeScreen;

    /**
     * Created in onAttach, so showProgressDialog and dismissProgressDialog expect the fragment to
     * have been attached.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
        // The back key can cancel the progress dialog, but a touch outside it cannot.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(getResources().getString(R.string.loading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_DialogWhenLarge_DSfile);
        // This resource flag picks the sizing path in onStart and decides whether onViewCreated
        // applies insets.
        mIsLargeScreen = getResources().getBoolean(R.bool.large_screen);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only small screens apply the insets themselves
        if (!mIsLargeScreen) {
            // Android edge to edge
            DSfileInsetsHelper.applyInsets(view, DSfileInsetsHelper.ALL);

            Dialog dialog = getDialog();
            // getDialog is null when the fragment is not shown as a dialog, and then the system
            // bar icon step is skipped.
            Window window = dialog != null ? dialog.getWindow() : null;
            if (window != null) {
                DSfileInsetsHelper.applyDarkSystemBarIcons(window);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog mDialog = getDialog();
        if (mDialog != null && mIsLargeScreen) {
            // getDimension returns pixels as a float, and the cast truncates it to an int for
            // setLayout.
            int width = (int) getResources().getDimension(R.dimen.lib__large_dialog_width);
            int height = (int) getResources().getDimension(R.dimen.lib__large_dialog_height);
            mDialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog, as it goes down
        // with the view, from sending its dismiss callback to this fragment.
        if (getDialog() != null && getRetainInstance()) {
            try {
                getDialog().setDismissMessage(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    private void setToolBar(View toolbar) {
        if (toolbar instanceof Toolbar) {
            mToolbar = (Toolbar) toolbar;
            if (mIsLargeScreen) {
                mToolbar.setBackgroundResource(R.drawable.bg_actionbar);
            } else {
                mToolbar.setBackgroundResource(R.drawable.bg_actionbar);
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setToolbarTitle(int resId) {
        if (mToolbar != null) {
            mToolbar.setTitle(resId);
        }
    }

    public void setToolbarTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    public void setMainView(View view) {
        mMainView = view;
    }

    public View getMainView() {
        return mMainView;
    }

    public void setLoadingView(View view) {
        mLoadingView = view;
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    /**
     * Null views are skipped, so a subclass may register only one of the two views.
     */
    public void showLoadingView() {
        if (!isAdded()) {
            return;
        }

        if (mMainView != null) {
            mMainView.setVisibility(View.GONE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    public void showMainView() {
        if (!isAdded()) {
            return;
        }

        if (mMainView != null) {
            mMainView.setVisibility(View.VISIBLE);
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    public void showProgressDialog() {
        if (isAdded()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        // Dismisses only a dialog that is showing while the fragment is still added.
        if (mProgressDialog.isShowing() && isAdded()) {
            mProgressDialog.dismiss();
        }
    }

    public void showErrorDialog(int contentID) {
        this.showErrorDialog(contentID, null);
    }

    public void showErrorDialog(int contentID, DialogInterface.OnClickListener listener) {
        // Nothing is shown when the fragment is detached or its user visible hint is false.
        if (isAdded() && getUserVisibleHint()) {
            this.showErrorDialog(getString(contentID), listener);
        }
    }


    public void showErrorDialog(String content) {
        this.showErrorDialog(content, null);
    }

    public void showErrorDialog(String content, DialogInterface.OnClickListener listener) {
        if (isAdded() && getUserVisibleHint()) {
            // The alert cannot be cancelled, so only OK closes it. The listener may be null, in
            // which case OK just closes the alert.
            new AlertDialog.Builder(mActivity)
                    .setMessage(content).
                            setPositiveButton(android.R.string.ok, listener).
                            setCancelable(false).
                            show();
        }
    }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    public AppCompatActivity getAppCompatActivity() {
        return mActivity;
    }

    public void refresh(boolean force) {
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Any progress dialog still showing is closed before the base class handles the dismissal.
        dismissProgressDialog();
        super.onDismiss(dialog);
    }

    /**
     * Does nothing without an activity. When the user trusts the certificate the runnable runs
     * again, and a refusal does nothing.
     */
    protected void handleCertificateException(Exception e, Runnable runnable) {
        FragmentActivity thisActivity = getActivity();
        if (thisActivity == null) {
            return;
        }
        CertificateUtil.INSTANCE.handleCertificateError(e, thisActivity, new AbstractCertificateUtil.CallBack() {
            @Override
            public void trust() {
                runnable.run();
            }

            @Override
            public void unTrust() {

            }
        }, CertificateManageActivity.class);
    }
}
