/*
 * Lets the user pick the sort field and sort direction for pinned files, stored through
 * PreferenceHelper. onCreate reads the stored type and order, and onViewCreated checks the
 * matching radio buttons. The done button maps the checked button ids back to enum values, writes
 * only the values that differ from the stored ones, and calls the listener if anything was
 * written. Cancel dismisses without touching preferences. The id and enum mapping helpers fall
 * back to ascending order and to sorting by name for any value they do not list.
 */
package com.zalvono.DSfile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.PinFileSortType;

public class PinSortOptionFragment extends BasicDialogFragment {
    /**
     * Captured once in onCreate; on done, the current selection is compared against these to
     * decide whether anything changed.
     */
    private FileSortOrder mOrigSortOrder;
    private PinFileSortType mOrigSortType;

    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;

    /**
     * Set only in newInstance, so it is null when the framework recreates the dialog through its
     * no-argument constructor; done still saves the preferences in that case but notifies no one.
     */
    private SortRuleChangeListener mSortRuleChangeListener;

    public static PinSortOptionFragment newInstance(SortRuleChangeListener listener) {
        PinSortOptionFragment f = new PinSortOptionFragment();
        f.mSortRuleChangeListener = listener;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrigSortType = PreferenceHelper.getPinSortType();
        mOrigSortOrder = PreferenceHelper.getPinSortOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_sort_options, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // setupViews has to run first because it assigns the two group fields used here.
        mSortOrderGroup.check(findIdBySortOrderKey(mOrigSortOrder));
        mSortTypeGroup.check(findIdBySortTypeKey(mOrigSortType));
    }

    private void setupViews(View v) {
        mSortOrderGroup = v.findViewById(R.id.sort_order);
        mSortTypeGroup = v.findViewById(R.id.sort_type);

        TextView doneBtn = v.findViewById(R.id.btn_done);
        TextView cancelBtn = v.findViewById(R.id.btn_cancel);

        doneBtn.setOnClickListener(v1 -> {
            // Preferences are written before dismiss, and the listener fires only when updatePref
            // reports at least one difference.
            boolean sortRuleChange = updatePref();
            if (sortRuleChange && mSortRuleChangeListener != null) {
                mSortRuleChangeListener.onSortRuleChange();
            }
            dismiss();
        });
        cancelBtn.setOnClickListener(v12 -> dismiss());
    }

    private boolean updatePref() {
        boolean sortRuleChange = false;
        // With no button checked, getCheckedRadioButtonId returns -1, which falls into the default
        // branches and yields ASC and NAME.
        FileSortOrder checkedSortOrder = getSortOrderById(mSortOrderGroup.getCheckedRadioButtonId());
        PinFileSortType checkSortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());
        // Each setting is written on its own, so changing only the order leaves the stored type as
        // it was.
        if (!checkedSortOrder.equals(mOrigSortOrder)) {
            PreferenceHelper.setPinSortOrder(checkedSortOrder);
            sortRuleChange = true;
        }
        if (!checkSortType.equals(mOrigSortType)) {
            PreferenceHelper.setPinSortType(checkSortType);
            sortRuleChange = true;
        }

        return sortRuleChange;
    }

    /**
     * Any order other than DESC selects the ascending button.
     */
    @IdRes
    private int findIdBySortOrderKey(@NonNull FileSortOrder sortOrderKey) {
        int id;
        switch (sortOrderKey) {
            case DESC:
                id = R.id.sort_desc;
                break;
            case ASC:
            default:
                id = R.id.sort_asc;
                break;
        }
        return id;
    }

    /**
     * Inverse of findIdBySortOrderKey; any unknown id, including -1, yields ASC.
     */
    private FileSortOrder getSortOrderById(@IdRes int id) {
        FileSortOrder sortOrder;

        switch (id) {
            case R.id.sort_desc: {
                sortOrder = FileSortOrder.DESC;
                break;
            }
            case R.id.sort_asc:
            default: {
                sortOrder = FileSortOrder.ASC;
                break;
            }
        }
        return sortOrder;
    }

    /**
     * Any type other than SIZE or SOURCE selects the name button.
     */
    @IdRes
    private int findIdBySortTypeKey(@NonNull PinFileSortType sortTypeKey) {
        int id;
        switch (sortTypeKey) {
            case SIZE:
                id = R.id.sort_size;
                break;
            case SOURCE:
                id = R.id.sort_source;
                break;
            case NAME:
            default:
                id = R.id.sort_name;
                break;
        }
        return id;
    }

    /**
     * Inverse of findIdBySortTypeKey; for example, an id of -1 returns NAME.
     */
    private PinFileSortType getSortTypeById(@IdRes int id) {
        switch (id) {
            case R.id.sort_size:
                return PinFileSortType.SIZE;
            case R.id.sort_source:
                return PinFileSortType.SOURCE;
            case R.id.sort_name:
            default:
                return PinFileSortType.NAME;
        }
    }

    /**
     * Called after done, and only when at least one preference was written.
     */
    public interface SortRuleChangeListener {
        void onSortRuleChange();
    }
}
