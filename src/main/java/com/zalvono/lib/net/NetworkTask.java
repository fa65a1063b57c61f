package com.zalvono.lib.net;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * An AsyncTask whose work is one network action. doNetworkAction runs off the UI thread; on the UI
 * thread its result goes to the OnCompleteListener. If the action throws, the exception goes to
 * the OnExceptionListener when it is an I/O (network) error and that listener is set, otherwise to
 * the generic exception listener. abort cancels the task; an aborted task reports nothing.
 */
public abstract class NetworkTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface OnCompleteListener<Result> {
        void onComplete(Result result);
    }

    public interface OnExceptionListener {
        void onException(Exception e);
    }

    private OnCompleteListener<Result> mOnCompleteListener;
    private OnExceptionListener mOnExceptionListener;
    private OnExceptionListener mOnGenericExceptionListener;
    private Exception mException;
    private volatile boolean mComplete = false;

    protected abstract Result doNetworkAction() throws Exception;

    public void setOnCompleteListener(OnCompleteListener<Result> listener) {
        mOnCompleteListener = listener;
    }

    public void setOnExceptionListener(OnExceptionListener listener) {
        mOnExceptionListener = listener;
    }

    public void setOnGenericExceptionListener(OnExceptionListener listener) {
        mOnGenericExceptionListener = listener;
    }

    public boolean isComplete() {
        return mComplete;
    }

    public void abort() {
        cancel(true);
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doNetworkAction();
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        mComplete = true;
        Exception e = mException;
        if (e == null) {
            if (mOnCompleteListener != null) {
                mOnCompleteListener.onComplete(result);
            }
        } else if (e instanceof IOException && mOnExceptionListener != null) {
            mOnExceptionListener.onException(e);
        } else if (mOnGenericExceptionListener != null) {
            mOnGenericExceptionListener.onException(e);
        } else if (mOnExceptionListener != null) {
            mOnExceptionListener.onException(e);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        mComplete = true;
    }
}
