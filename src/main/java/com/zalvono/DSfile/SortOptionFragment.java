/*
 * A dialog that lets the user choose a sort field and a sort direction, stored in the private
 * "DSFILE_PREFERENCE" preferences under "webapi_sort_type" and "webapi_sort_order". onCreate loads
 * two string-key arrays from resources and reads the stored keys, falling back to each array's
 * first entry. onViewCreated builds the views and checks the radio buttons that match those keys.
 * On OK, the checked button ids are mapped back to keys, only the changed keys are written, and
 * the listener is told when something changed. Cancel closes the dialog without writing.
 */
package com.zalvono.DSfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvono.DSfile.app.BasicDialogFragment;

public class SortOptionFragment extends BasicDialogFragment {
    /**
     * Values read in onCreate; updatePref compares the checked buttons against them to decide what
     * to write, so they stay the baseline for this instance's whole lifetime.
     */
    private String mOrigSortType, mOrigSortOrder;
    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;
    private TextView mOK, mCancel;
    /**
     * Array position is the link between a stored key and a radio button id, in both directions,
     * and index 0 is the default everywhere; reordering the arrays changes which button each
     * stored value selects.
     */
    private String[] mSortTypeKeys;
    private String[] mSortOrderKeys;
    private SortRuleChangeListener mSortRuleChangeListener;

    /**
     * The listener is set only here and is not restored when the dialog is recreated, so OK skips
     * it when it is null. Create the dialog through this method.
     */
    public static SortOptionFragment newInstance(SortRuleChangeListener sortRuleChangeListener) {
        SortOptionFragment fragment = new SortOptionFragment();
        fragment.mSortRuleChangeListener = sortRuleChangeListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSortTypeKeys = getResources().getStringArray(R.array.sort_type_key);
        mSortOrderKeys = getResources().getStringArray(R.array.sort_order_key);

        // These preference file and key names are also read by
        // VirtualFolderListFragment.loadISOFolders, so renaming them here breaks that reader.
        SharedPreferences prefs = getActivity().getSharedPreferences("DSFILE_PREFERENCE",
                Context.MODE_PRIVATE);
        mOrigSortType = prefs.getString("webapi_sort_type", mSortTypeKeys[0]);
        mOrigSortOrder = prefs.getString("webapi_sort_order", mSortOrderKeys[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // This runs after setupViews because the groups are only assigned there; a stored key not
        // found in the array maps to 0.
        mSortOrderGroup.check(findIdBySortOrderKey(mOrigSortOrder));
        mSortTypeGroup.check(findIdBySortTypeKey(mOrigSortType));
    }

    private void setupViews(View view) {
        mSortOrderGroup = (RadioGroup) view.findViewById(R.id.sort_order);
        mSortTypeGroup = (RadioGroup) view.findViewById(R.id.sort_type);

        mOK = (TextView)view.findViewById(R.id.btn_done);
        mCancel = (TextView)view.findViewById(R.id.btn_cancel);

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updatePref runs first, so the preferences are written even when there is no
                // listener; the listener fires only when at least one key really changed.
                if(updatePref() && mSortRuleChangeListener != null) {
                    mSortRuleChangeListener.onSortRuleChange();
                }
                dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Rebuilds both keys from the checked button ids and puts only those that differ from the
     * values read in onCreate. For example, if only the direction changed, only
     * "webapi_sort_order" is written and the result is true; with no change the edit is still
     * applied, but it is empty and the result is false.
     */
    private boolean updatePref() {
        boolean isDirty = false;
        SharedPreferences prefs = getActivity().getSharedPreferences("DSFILE_PREFERENCE",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String currSortOrder = getSortOrderById(mSortOrderGroup.getCheckedRadioButtonId());
        String currSortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());

        if(!currSortOrder.equals(mOrigSortOrder)) {
            editor.putString("webapi_sort_order", currSortOrder);
            isDirty = true;
        }
        if(!currSortType.equals(mOrigSortType)) {
            editor.putString("webapi_sort_type", currSortType);
            isDirty = true;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        return isDirty;
    }

    /**
     * Index 0 of the order keys maps to the ascending button and index 1 to descending; any other
     * key yields 0.
     */
    private int findIdBySortOrderKey(String sortOrderKey) {
        if(sortOrderKey.equals(mSortOrderKeys[0])) {
            return R.id.sort_asc;
        } else if (sortOrderKey.equals(mSortOrderKeys[1])) {
            return R.id.sort_desc;
        } else {
            return 0;
        }
    }

    /**
     * Any id other than the two order buttons falls back to the first order key, including -1,
     * which RadioGroup reports when nothing is checked.
     */
    private String getSortOrderById(int sortOriderId) {
        switch (sortOriderId) {
            case R.id.sort_asc:
                return mSortOrderKeys[0];
            case R.id.sort_desc:
                return mSortOrderKeys[1];
            default:
                return mSortOrderKeys[0];
        }
    }

    /**
     * Each index here must match the case for the same index in getSortTypeById; a key that
     * matches none of the first eight entries needs the array to have at least nine entries, or
     * reading index 8 throws.
     */
    private int findIdBySortTypeKey(String sortTypeKey) {
        if(sortTypeKey.equals(mSortTypeKeys[0]))    //name
            return R.id.sort_name;
        else if(sortTypeKey.equals(mSortTypeKeys[1]))   //size
            return R.id.sort_size;
        else if(sortTypeKey.equals(mSortTypeKeys[2]))   //user
            return R.id.sort_owner;
        else if(sortTypeKey.equals(mSortTypeKeys[3]))   //group
            return R.id.sort_group;
        else if(sortTypeKey.equals(mSortTypeKeys[4]))   //mtime
            return R.id.sort_mtime;
        else if(sortTypeKey.equals(mSortTypeKeys[5]))   //atime
            return R.id.sort_atime;
        else if(sortTypeKey.equals(mSortTypeKeys[6]))   //crtime
            return R.id.sort_crtime;
        else if(sortTypeKey.equals(mSortTypeKeys[7]))   //posix
            return R.id.sort_privilege;
        else if(sortTypeKey.equals(mSortTypeKeys[8]))
            return R.id.sort_filetype;
        else
            return 0;
    }

    /**
     * Unknown ids, including -1 for no selection, fall back to the first type key, so updatePref
     * always gets a non-null key to compare.
     */
    private String getSortTypeById(int sortTypeId) {
        switch (sortTypeId) {
            case R.id.sort_name:
                return mSortTypeKeys[0];
            case R.id.sort_size:
                return mSortTypeKeys[1];
            case R.id.sort_owner:
                return mSortTypeKeys[2];
            case R.id.sort_group:
                return mSortTypeKeys[3];
            case R.id.sort_mtime:
                return mSortTypeKeys[4];
            case R.id.sort_atime:
                return mSortTypeKeys[5];
            case R.id.sort_crtime:
                return mSortTypeKeys[6];
            case R.id.sort_privilege:
                return mSortTypeKeys[7];
            case R.id.sort_filetype:
                return mSortTypeKeys[8];
            default:
                return mSortTypeKeys[0];
        }
    }

    /**
     * Called once per OK press, after the preferences have been written, and only when a value
     * changed.
     */
    public interface SortRuleChangeListener {
        void onSortRuleChange();
    }
}
