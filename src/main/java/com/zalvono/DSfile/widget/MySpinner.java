package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.zalvono.DSfile.adapters.MySpinnerAdapter;

/**
 * Spinner of the path history and of the 7-inch tablet tabs. A choice is reported both to the
 * OnItemSelectedListener and to a {@link SelectionChangeListener}; selections the code makes
 * itself (setSelectedPosition, or a setSelection after disableTriggerOnce) are not reported. The
 * drop-down can open under another view of the window (setAnchorViewId), and another view can
 * open it (delegateClickEvent).
 */
public class MySpinner extends AppCompatSpinner {

    public interface SelectionChangeListener {
        void onSelectionChanged(int position);
    }

    private static final SelectionChangeListener NO_LISTENER = position -> {
    };

    private SelectionChangeListener mSelectionChangeListener = NO_LISTENER;
    private OnItemSelectedListener mItemSelectedListener;
    /** Position set by setSelectedPosition whose selection event is swallowed, or -1. */
    private int mSilentPosition = -1;
    private boolean mSkipOnce = false;
    private int mAnchorViewId = View.NO_ID;

    public MySpinner(Context context) {
        super(context);
        init();
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean silent = mSkipOnce || position == mSilentPosition;
                mSkipOnce = false;
                mSilentPosition = -1;
                if (getAdapter() instanceof MySpinnerAdapter) {
                    ((MySpinnerAdapter) getAdapter()).setSelectedPosition(position);
                }
                if (silent) {
                    return;
                }
                if (mItemSelectedListener != null) {
                    mItemSelectedListener.onItemSelected(parent, view, position, id);
                }
                mSelectionChangeListener.onSelectionChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (mItemSelectedListener != null) {
                    mItemSelectedListener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    public SelectionChangeListener getSelectionChangeListener() {
        return mSelectionChangeListener;
    }

    public void setSelectionChangeListener(SelectionChangeListener listener) {
        mSelectionChangeListener = listener != null ? listener : NO_LISTENER;
    }

    /**
     * Selects the row without reporting it, and moves the adapter's check mark to it.
     */
    public void setSelectedPosition(int position) {
        mSilentPosition = position;
        if (getAdapter() instanceof MySpinnerAdapter) {
            ((MySpinnerAdapter) getAdapter()).setSelectedPosition(position);
        }
        setSelection(position, false);
    }

    /**
     * The next selection is not reported to the listeners.
     */
    public void disableTriggerOnce() {
        mSkipOnce = true;
    }

    /**
     * The drop-down opens right under the view with this id, looked up in the window.
     */
    public void setAnchorViewId(int id) {
        mAnchorViewId = id;
    }

    /**
     * Taps on the given view open this spinner.
     */
    public void delegateClickEvent(View view) {
        view.setOnClickListener(v -> performClick());
    }

    @Override
    public boolean performClick() {
        View anchor = mAnchorViewId == View.NO_ID ? null : getRootView().findViewById(mAnchorViewId);
        if (anchor != null) {
            int[] anchorLocation = new int[2];
            int[] location = new int[2];
            anchor.getLocationInWindow(anchorLocation);
            getLocationInWindow(location);
            setDropDownVerticalOffset(anchorLocation[1] + anchor.getHeight() - location[1] - getHeight());
        }
        return super.performClick();
    }
}
