/*
 * Holds one Cancelable and forwards cancel to its onCancel, doing nothing while none is set.
 */
package com.zalvono.DSfile;

public class TransferCancelar {

    private Cancelable mCancelListener;

    public void setCancelListener(Cancelable cancelListener) {
        mCancelListener = cancelListener;
    }

    public void cancel() {
        if (mCancelListener != null) {
            mCancelListener.onCancel();
        }
    }

}
