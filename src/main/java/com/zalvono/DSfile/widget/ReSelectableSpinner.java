package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner of the action mode's select all / deselect all choice. Every choice made in its
 * drop-down is reported to the OnItemSelectedListener, also when the chosen row is the one already
 * selected, so "select all" can be picked twice in a row. The selection the spinner makes by
 * itself when it is first laid out is not reported.
 */
public class ReSelectableSpinner extends AppCompatSpinner {

    private OnItemSelectedListener mListener;

    public ReSelectableSpinner(Context context) {
        super(context);
    }

    public ReSelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReSelectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        notifySelected(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        notifySelected(position);
    }

    private void notifySelected(int position) {
        if (mListener != null) {
            mListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
