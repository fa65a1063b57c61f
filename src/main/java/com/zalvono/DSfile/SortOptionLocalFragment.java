/*
 * A dialog for choosing the sort field and direction of local listings, stored in the app's
 * default SharedPreferences under SORT_TYPE and SORT_ORDER. It is kept apart from the remote sort
 * settings and offers three sort fields. onCreate reads the key arrays and the stored values,
 * falling back to index 0. onViewCreated checks the matching buttons. OK writes only the changed
 * keys and notifies the listener when something changed, and Cancel just closes the dialog.
 */
package com.zalvono.DSfile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvono.DSfile.app.BasicDialogFragment;

public class SortOptionLocalFragment extends BasicDialogFragment {
    private String mOrigSortType, mOrigSortOrder;
    private RadioGroup mSortOrderGroup;
    private RadioGroup mSortTypeGroup;
    private TextView mOK, mCancel;
    private String[] mSortTypeKeys;
    private String[] mSortOrderKeys;
    private SortRuleChangeListener mSortRuleChangeListener;

    /**
     * Keys into the default SharedPreferences; they are package-visible so same-package code can
     * read the stored local sort choice under the same names.
     */
    static String PREFERENCE_SORT_TYPE = "SORT_TYPE";
    static String PREFERENCE_SORT_ORDER = "SORT_ORDER";

    /**
     * The factory is the only place the listener is set; an instance created any other way has a
     * null listener, and OK then just writes the preferences.
     */
    public static SortOptionLocalFragment newInstance(SortRuleChangeListener sortRuleChangeListener) {
        SortOptionLocalFragment fragment = new SortOptionLocalFragment();
        fragment.mSortRuleChangeListener = sortRuleChangeListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSortTypeKeys = getResources().getStringArray(R.array.sort_type_local_key);
        mSortOrderKeys = getResources().getStringArray(R.array.sort_order_key);

        // The default preferences, not "DSFILE_PREFERENCE", so local and remote sort choices are
        // stored independently.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mOrigSortType = prefs.getString(PREFERENCE_SORT_TYPE, mSortTypeKeys[0]);
        mOrigSortOrder = prefs.getString(PREFERENCE_SORT_ORDER, mSortOrderKeys[0]);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sort_options_local, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);

        // A stored key missing from the array maps to 0; when OK is pressed, the reverse lookups
        // turn any unknown id back into the first key.
        mSortTypeGroup.check(findIdBySortTypeKey(mOrigSortType));
        mSortOrderGroup.check(findIdBySortOrderKey(mOrigSortOrder));
    }

    private void setupViews(View view) {
        mSortOrderGroup = (RadioGroup) view.findViewById(R.id.local_sort_order);
        mSortTypeGroup = (RadioGroup) view.findViewById(R.id.local_sort_type);

        mOK = (TextView)view.findViewById(R.id.btn_done);
        mCancel = (TextView)view.findViewById(R.id.btn_cancel);

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The write happens before the null check, so the choice is saved whether or not a
                // listener exists.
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
     * Compares each reconstructed key with the value read in onCreate and puts only the changed
     * ones. For example, switching from the first to the third type key writes SORT_TYPE alone and
     * returns true.
     */
    protected boolean updatePref() {
        boolean isDirty = false;
        String currSortOrder = getSortOrderById(mSortOrderGroup.getCheckedRadioButtonId());
        String currSortType = getSortTypeById(mSortTypeGroup.getCheckedRadioButtonId());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        if(!currSortOrder.equals(mOrigSortOrder)) {
            editor.putString(PREFERENCE_SORT_ORDER, currSortOrder);
            isDirty = true;
        }

        if(!currSortType.equals(mOrigSortType)) {
            editor.putString(PREFERENCE_SORT_TYPE, currSortType);
            isDirty = true;
        }

        editor.apply();
        return isDirty;
    }

    /**
     * The sort_type_local_key array must hold at least three entries, in the order name, size,
     * modified time, to line up with getSortTypeById.
     */
    private int findIdBySortTypeKey(String sortTypeKey) {
        if(sortTypeKey.equals(mSortTypeKeys[0]))    //name
            return R.id.local_sort_name;
        else if(sortTypeKey.equals(mSortTypeKeys[1]))   //size
            return R.id.local_sort_size;
        else if(sortTypeKey.equals(mSortTypeKeys[2]))       //modified time
            return R.id.local_sort_mtime;
        else
            return 0;
    }

    /**
     * Falls back to the first type key for any unknown id, including -1 when no button is checked.
     */
    private String getSortTypeById(int sortTypeId) {
        switch (sortTypeId) {
            case R.id.local_sort_name:
                return mSortTypeKeys[0];
            case R.id.local_sort_size:
                return mSortTypeKeys[1];
            case R.id.local_sort_mtime:
                return mSortTypeKeys[2];
            default:
                return mSortTypeKeys[0];
        }
    }

    /**
     * Uses the same order-key array as the remote dialog, but maps it to the local layout's
     * buttons.
     */
    private int findIdBySortOrderKey(String sortOrderKey) {
        if(sortOrderKey.equals(mSortOrderKeys[0])) {
            return R.id.local_sort_asc;
        } else if (sortOrderKey.equals(mSortOrderKeys[1])) {
            return R.id.local_sort_desc;
        } else {
            return 0;
        }
    }

    /**
     * Any id other than the two local order buttons yields the first order key.
     */
    private String getSortOrderById(int sortTypeId) {
        switch (sortTypeId) {
            case R.id.local_sort_asc:
                return mSortOrderKeys[0];
            case R.id.local_sort_desc:
                return mSortOrderKeys[1];
            default:
                return mSortOrderKeys[0];
        }
    }



    /**
     * Called after OK only when updatePref reported a change.
     */
    public interface SortRuleChangeListener {
        void onSortRuleChange();
    }

}
