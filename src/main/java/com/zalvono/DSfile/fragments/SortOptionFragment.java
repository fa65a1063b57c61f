/*
 * Dialog for choosing the sort field and direction of remote file listings, kept in
 * PreferenceHelper's web API sort settings. onCreate reads the saved type and order, onViewCreated
 * checks the matching radio buttons, and the Done button maps the checked buttons back to enum
 * values, writes only the ones that differ from what was read and then notifies the listener if
 * anything was written. Cancel closes the dialog without writing anything. Four lookup methods
 * translate between radio button ids and enum constants in both directions.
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
import com.zalvono.DSfile.util.data.RemoteFileSortType;

public class SortOptionFragment extends BasicDialogFragment {

    public interface SortRuleChangeListener{
        public void onSortRuleChange();
    }

    /**
     * Set only by newInstance and not stored in the arguments bundle, so it is null when the
     * framework recreates the fragment through the empty constructor; the Done handler checks for
     * that null.
     */
    private SortRuleChangeListener mSortRuleChangeListener;
    /**
     * Snapshot taken in onCreate; updatePref compares the final selection against these two values
     * to decide what to write.
     */
    private RemoteFileSortType mOrigSortType;
    private FileSortOrder mOrigSortOrder;

    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;

    public SortOptionFragment() { }

    public static SortOptionFragment newInstance(SortRuleChangeListener listener) {
        SortOptionFragment fragment = new SortOptionFragment();
        fragment.mSortRuleChangeListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrigSortType = PreferenceHelper.getWebApiSortType();
        mOrigSortOrder = PreferenceHelper.getWebApiSortOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        // setupViews must run first because it assigns both groups that are checked here.
        mSortOrderGroup.check(findIdBySortOrderKey(mOrigSortOrder));
        mSortTypeGroup.check(findIdBySortTypeKey(mOrigSortType));
    }

    private void setupViews(View view){
        mSortOrderGroup = view.findViewById(R.id.sort_order);
        mSortTypeGroup = view.findViewById(R.id.sort_type);

        TextView btnDone = view.findViewById(R.id.btn_done);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);

        btnDone.setOnClickListener(v -> {
            // updatePref runs first, so changes are saved even with no listener; the listener
            // fires only when at least one preference was actually written.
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
        RemoteFileSortType sortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());

        boolean isChange = false;
        // Enum constants are singletons, so comparing references is enough to detect a change.
        if (sortOrder != mOrigSortOrder){
            PreferenceHelper.setWebApiSortOrder(sortOrder);
            isChange = true;
        }

        if (sortType != mOrigSortType){
            PreferenceHelper.setWebApiSortType(sortType);
            isChange = true;
        }

        return isChange;
    }

    private int findIdBySortOrderKey(FileSortOrder targetSortOrder){
        switch (targetSortOrder){
            case ASC : return R.id.sort_asc;
            case DESC : return R.id.sort_desc;
        }
        // Reached only for a constant not listed above, which falls back to the ascending button.
        return R.id.sort_asc;
    }

    private FileSortOrder getSortOrderById(int id){
        switch (id){
            case R.id.sort_asc : return FileSortOrder.ASC;
            case R.id.sort_desc : return FileSortOrder.DESC;
        }
        // getCheckedRadioButtonId returns -1 when no button is checked, which lands here, so an
        // empty selection is treated as ascending.
        return FileSortOrder.ASC;
    }

    private int findIdBySortTypeKey(RemoteFileSortType targetSortType){
        switch (targetSortType){
            case NAME : return R.id.sort_name;
            case SIZE : return R.id.sort_size;
            case OWNER : return R.id.sort_owner;
            case GROUP : return R.id.sort_group;
            case TYPE : return R.id.sort_filetype;
            case PRIVILEGE : return R.id.sort_privilege;
            case MODIFY_TIME : return R.id.sort_mtime;
            case ACCESS_TIME : return R.id.sort_atime;
            case CREATE_TIME : return R.id.sort_crtime;
        }
        return R.id.sort_name;
    }

    private RemoteFileSortType getSortTypeById(int id){
        switch (id){
            case R.id.sort_name : return RemoteFileSortType.NAME;
            case R.id.sort_size : return RemoteFileSortType.SIZE;
            case R.id.sort_owner : return RemoteFileSortType.OWNER;
            case R.id.sort_group : return RemoteFileSortType.GROUP;
            case R.id.sort_filetype : return RemoteFileSortType.TYPE;
            case R.id.sort_privilege : return RemoteFileSortType.PRIVILEGE;
            case R.id.sort_mtime : return RemoteFileSortType.MODIFY_TIME;
            case R.id.sort_atime : return RemoteFileSortType.ACCESS_TIME;
            case R.id.sort_crtime : return RemoteFileSortType.CREATE_TIME;
        }
        // Any unknown id, including -1 for no checked button, is treated as sorting by name.
        return RemoteFileSortType.NAME;
    }
}
