/*
 * Dialog for choosing how local files are sorted, by name, size or time, ascending or descending,
 * kept in PreferenceHelper's file sort settings rather than the web API ones. It follows the same
 * sequence as the remote sort dialog: the saved values are read in onCreate, shown as checked
 * buttons once the view exists, and on Done only the changed values are written before the
 * listener is called. Cancel dismisses without saving.
 */
package com.zalvono.DSfile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.PreferenceHelper;
import com.zalvono.DSfile.util.data.FileSortOrder;
import com.zalvono.DSfile.util.data.LocalFileSortType;

public class SortOptionLocalFragment extends BasicDialogFragment {

    public interface SortRuleChangeListener{
        public void onSortRuleChange();
    }

    /**
     * Held only in this field, so a fragment rebuilt through the empty constructor has no listener
     * and Done then just saves and closes.
     */
    private SortRuleChangeListener mSortRuleChangeListener;
    /**
     * Values read in onCreate that updatePref compares against.
     */
    private LocalFileSortType mOrigSortType;
    private FileSortOrder mOrigSortOrder;

    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;

    public SortOptionLocalFragment() { }

    public static SortOptionLocalFragment newInstance(SortRuleChangeListener listener) {
        SortOptionLocalFragment fragment = new SortOptionLocalFragment();
        fragment.mSortRuleChangeListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrigSortType = PreferenceHelper.getFileSortType();
        mOrigSortOrder = PreferenceHelper.getFileSortOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options_local, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        // Both groups are assigned by setupViews on the line above, so these calls depend on that
        // order.
        mSortTypeGroup.check(findIdBySortType(mOrigSortType));
        mSortOrderGroup.check(findIdBySortOrder(mOrigSortOrder));
    }

    private void setupViews(View view){
        mSortOrderGroup = view.findViewById(R.id.local_sort_order);
        mSortTypeGroup = view.findViewById(R.id.local_sort_type);

        TextView btnDone = view.findViewById(R.id.btn_done);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);

        btnDone.setOnClickListener(v -> {
            // Because && short-circuits, updatePref always runs, and the callback happens only if
            // it reports a change.
            if (updatePref() && mSortRuleChangeListener != null){
                mSortRuleChangeListener.onSortRuleChange();
            }
            dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            dismiss();
        });
    }

    private boolean updatePref(){
        FileSortOrder sortOrder = getSortOrderById(mSortOrderGroup.getCheckedRadioButtonId());
        LocalFileSortType sortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());
        boolean isChange = false;
        // Each preference is written on its own, so changing only the order leaves the stored type
        // untouched.
        if (sortOrder != mOrigSortOrder){
            PreferenceHelper.setFileSortOrder(sortOrder);
            isChange = true;
        }

        if (sortType != mOrigSortType){
            PreferenceHelper.setFileSortType(sortType);
            isChange = true;
        }

        // True if either value differed from the snapshot taken in onCreate.
        return isChange;
    }

    private LocalFileSortType getSortTypeById(int id){
        switch (id){
            case R.id.local_sort_name : return LocalFileSortType.NAME;
            case R.id.local_sort_size : return LocalFileSortType.SIZE;
            case R.id.local_sort_mtime : return LocalFileSortType.TIME;
        }
        // An unchecked group returns -1 and ends up here, so it falls back to name.
        return LocalFileSortType.NAME;
    }

    private int findIdBySortType(LocalFileSortType targetSortType){
        switch (targetSortType){
            case NAME : return R.id.local_sort_name;
            case SIZE : return R.id.local_sort_size;
            case TIME : return R.id.local_sort_mtime;
        }
        // Falls back to the name button for any constant not handled above.
        return R.id.local_sort_name;
    }

    private FileSortOrder getSortOrderById(int id){
        switch (id){
            case R.id.local_sort_asc : return FileSortOrder.ASC;
            case R.id.local_sort_desc : return FileSortOrder.DESC;
        }
        // Unknown ids, including -1 for nothing checked, map to ascending.
        return FileSortOrder.ASC;
    }

    private int findIdBySortOrder(FileSortOrder targetSortOrder){
        switch (targetSortOrder){
            case ASC : return R.id.local_sort_asc;
            case DESC : return R.id.local_sort_desc;
        }
        return R.id.local_sort_asc;
    }
}
