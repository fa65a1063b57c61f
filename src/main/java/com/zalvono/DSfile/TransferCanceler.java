/*
 * Passes cancel() on to the registered Cancelable, and does nothing when none has been set.
 */
package com.zalvono.DSfile;

public class TransferCanceler {
    private Cancelable mCancelListener;

    public void setCancelListener(Cancelable cancel) {
        mCancelListener = cancel;
    }

    public void cancel() {
        if(mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }
}
