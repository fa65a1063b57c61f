package com.zalvono.DSfile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.zalvono.DSfile.R;

/**
 * SearchPanelView class is a view thats use for file filter.
 * <p>
 *   Each text change in the filter field calls the onTextChanged
 *   function in the {@code FilterListener} interface.
 */
public class SearchPanelView extends RelativeLayout {
    /** @ivar mInflater used to interpret xml and to build a view. */
    protected LayoutInflater mInflater = null;
    /** @ivar mEditFilter the edit text view in SearchPanelView. */
    protected EditText mEditFilter = null;
    /** @ivar mContext use to manage input method. */
    protected Context mContext = null;

    /**
     * While null, text changes are ignored.
     */
    private FilterListener mFilterListener = null;

    /** Constructor */
    public SearchPanelView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * @param context Its context which want to apply the SearchPanelView.
     * @param attrs Attribute.
     */
    public SearchPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mInflater = LayoutInflater.from(getContext());

        // Set the mEdit
        RelativeLayout container = (RelativeLayout) mInflater.inflate(R.layout.searchpanel, this, true);
        // With attachToRoot true, inflate returns this view, so the lookup searches the inflated
        // layout through it.
        mEditFilter = (EditText) container.findViewById(R.id.SearchPanel_FilterEdit);

        // Set the listener for mEdit
        mEditFilter.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Fires on every edit, including the setText("") in show(), so the listener receives
            // an empty key when the panel closes.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mFilterListener != null) {
                    mFilterListener.onTextChanged(s.toString());
                }
            }
        });
    }

    /** Returns {@code true} if this view is visible. */
    public boolean isVisible() {
        return getVisibility() == RelativeLayout.VISIBLE;
    }

    /**
     * Deal with the visibility of this view.
     * @see #isVisible
     */
    public void show() {
        // Toggles the panel. The filter is cleared before hiding, so listeners see the empty key
        // first. Showing requests the soft keyboard and focus for the filter field.
        if (isVisible()) {
            mEditFilter.setText("");
            setVisibility(RelativeLayout.GONE);
        } else {
            setVisibility(RelativeLayout.VISIBLE);
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(mEditFilter.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, InputMethodManager.SHOW_IMPLICIT);
            mEditFilter.requestFocus();
        }
    }

    /** Define an interface that must be implemented by appliers. */
    public interface FilterListener {
        public void onTextChanged(String key);
        public void onLeave();
    }

    /** Set the listener to {@code listener}. */
    public void setFilterListener(FilterListener listener) {
        mFilterListener = listener;
    }
}
