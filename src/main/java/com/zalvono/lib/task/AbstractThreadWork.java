package com.zalvono.lib.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * A piece of work run on its own thread: onWorking runs there, then onComplete on the main
 * thread. An optional progress dialog is shown while it runs; cancelling the dialog calls the
 * listener set with setOnCancelListener. endThread stops the work, and onComplete is then not
 * called.
 */
public abstract class AbstractThreadWork {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Dialog mProgressDialog;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private Thread mThread;
    private volatile boolean mEnded = false;

    /** Runs on the work's own thread. */
    public abstract void onWorking();

    /** Runs on the main thread after onWorking, unless the work was ended. */
    public abstract void onComplete();

    public void setProgressDialog(Dialog dialog) {
        mProgressDialog = dialog;
        if (mProgressDialog != null && mOnCancelListener != null) {
            mProgressDialog.setOnCancelListener(mOnCancelListener);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        if (mProgressDialog != null) {
            mProgressDialog.setOnCancelListener(listener);
        }
    }

    public void startWork() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        mThread = new Thread(() -> {
            onWorking();
            MAIN_HANDLER.post(() -> {
                dismissDialog();
                if (!mEnded) {
                    onComplete();
                }
            });
        }, getClass().getName());
        mThread.start();
    }

    /** Stops the work: its thread is interrupted and onComplete will not run. */
    public void endThread() {
        mEnded = true;
        if (mThread != null) {
            mThread.interrupt();
        }
        MAIN_HANDLER.post(this::dismissDialog);
    }

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the dialog's window is already gone
            }
        }
    }
}
