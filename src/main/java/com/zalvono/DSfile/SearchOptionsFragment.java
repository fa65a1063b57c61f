/*
 * Builds a dialog where the user sets search criteria (keyword, location, file type, date range,
 * size range and owner or group) and then starts a search on the server in the background. Each
 * choice is kept as a list position in an m...Selected field, and its value is shown in a paired
 * label. Pop-up lists, text-input dialogs, a folder picker activity and two nested date-picker
 * fragments update both. The done button runs isAllInputValid and then search, which copies the
 * labels, turns positions into request parameters on a worker thread, stops any earlier search,
 * and hands the new task id to the SearchListener before closing. The date pickers call back into
 * this fragment to keep the start date no later than the end date.
 */
package com.zalvono.DSfile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The constants below are positions in the string arrays loaded in onCreate, so they must match
 * the order of those resource arrays. File-type positions 3 to 6 have no name and take the generic
 * branch in search.
 */
public class SearchOptionsFragment extends BasicDialogFragment {
    /**
     * Positions in the owner/group spinner: 0 means no owner filter, 1 sends the typed text as
     * owner and 2 sends it as group.
     */
    private static final int GROUP = 2;
    private static final int OWNER = 1;
    private static final int OWNER_ANY = 0;
    /**
     * Positions in the location list; CURRENT_LOCATION, declared below, is position 0.
     */
    private static final int ALL_SHARED_FOLDERS = 1;
    private static final int CUSTOMIZE = 2;
    /**
     * Request code shared by selectFolder and onActivityResult so the folder picker's result can
     * be recognised.
     */
    private static final int SELECT_SEARCH_PATH = 98;
    /**
     * Positions in the file-type list: 0 to 2 send a key from search_type_key, and 7 sends the
     * extension the user typed.
     */
    private static final int FILE_TYPE_ANY = 0;
    private static final int FILE_TYPE_ANY_FOLDER = 1;
    private static final int FILE_TYPE_ANY_FILE = 2;
    private static final int FILE_TYPE_EXTENSION = 7;
    private static final int CURRENT_LOCATION = 0;

    /**
     * Notified before the request is made (onSearchPrepare) and after it returns a task id
     * (onSearchStarted).
     */
    private SearchActivity.SearchListener mSearchListener;
    private String mCurrentFolder;
    /**
     * Id of the search running on the server. A new search stops this one first and then stores
     * the id it gets back.
     */
    private String mTaskId;
    private EditText mSearchKeywrodEditView;
    private ArrayAdapter<String> mLocationAdapter;
    /**
     * Each ...Selected field holds a position in the matching adapter, while the paired TextView
     * shows the adapter text or the user's input.
     */
    private int mLocationSelected;
    private TextView mSearchLocationTextView;
    private ImageView mSelectLocationImageView;
    private ArrayAdapter<String> mFileTypeAdapter;
    private int mFileTypeSelected;
    private TextView mSearchTypeTextView;
    private ImageView mSelectTypeImageView;
    private ArrayAdapter<String> mDateTypeAdapter;
    private int mDateTypeSelected;
    private TextView mSearchDateTypeTextView;
    private ImageView mSelectDateTypeImageView;
    private CheckBox mIsDateFromCheckBox;
    private TextView mSearchDateFromTextView;
    private ImageView mSelectDateFromImageView;
    private CheckBox mIsDateToCheckBox;
    private TextView mSearchDateToTextView;
    private ImageView mSelectDateToImageView;
    private EditText mSizeFromEditText;
    private EditText mSizeToEditText;
    private ArrayAdapter<String> mOwnerAdapter;
    private int mOwnerSelected;
    private View mOwnerDataLayout;
    private TextView mOwnerTextView;
    private ImageView mInputOwnerImageView;
    private Spinner mOwnerSpinner;
    private View mOK;
    private View mCancel;

    /**
     * Values go straight into fields rather than an arguments bundle, so they live only on the
     * instance created here.
     */
    public static SearchOptionsFragment newInstance(String currentFolder, String taskId, SearchActivity.SearchListener listener) {
        SearchOptionsFragment instance = new SearchOptionsFragment();
        instance.mCurrentFolder = currentFolder;
        instance.mSearchListener = listener;
        instance.mTaskId = taskId;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapters feed the pop-up lists and the owner spinner. They are built here, before
        // onViewCreated reads their labels.
        mLocationAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, getResources()
                .getStringArray(R.array.search_location));
        mFileTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, getResources()
                .getStringArray(R.array.search_type));
        mDateTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, getResources()
                .getStringArray(R.array.search_date_type));
        mOwnerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, getResources()
                .getStringArray(R.array.search_owner_group));
        mOwnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_options, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before the defaults below are written into them.
        setupViews(view);
        // Each time the view is created, the selections reset to the current folder, any file
        // type, the first date type and no owner.
        mLocationSelected = CURRENT_LOCATION;
        mFileTypeSelected = FILE_TYPE_ANY;
        mDateTypeSelected = 0;
        mOwnerSelected = OWNER_ANY;
        mSearchLocationTextView.setText(mLocationAdapter.getItem(mLocationSelected));
        mSearchTypeTextView.setText(mFileTypeAdapter.getItem(mFileTypeSelected));
        mSearchDateTypeTextView.setText(mDateTypeAdapter.getItem(mDateTypeSelected));
        // The date fields stay disabled until their checkbox is ticked; the checkbox listeners in
        // setupViews switch them on and off.
        mSearchDateFromTextView.setEnabled(false);
        mSelectDateFromImageView.setEnabled(false);
        mSearchDateToTextView.setEnabled(false);
        mSelectDateToImageView.setEnabled(false);
        // Both date labels start at today's date, so the pickers and the range checks have a date
        // to parse.
        initStartEndDate();
        // The owner input row stays hidden until Owner or Group is chosen in the spinner.
        mOwnerDataLayout.setVisibility(View.GONE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show throws IllegalStateException when the fragment manager cannot commit, for
        // example after the activity state is saved. The exception is only logged, and the dialog
        // is not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds every view and wires each control to its handler; onViewCreated calls it once per
     * created view.
     */
    private void setupViews(View view) {
        mSearchKeywrodEditView = (EditText) view.findViewById(R.id.search_keyword);

        mSearchLocationTextView = (TextView) view.findViewById(R.id.search_location_content);
        mSelectLocationImageView = (ImageView) view.findViewById(R.id.search_location_image);

        mSearchTypeTextView = (TextView) view.findViewById(R.id.search_file_type_content);
        mSelectTypeImageView = (ImageView) view.findViewById(R.id.search_file_type_image);

        mSearchDateTypeTextView = (TextView) view.findViewById(R.id.search_date_type_content);
        mSelectDateTypeImageView = (ImageView) view.findViewById(R.id.search_date_type_image);

        mIsDateFromCheckBox = (CheckBox) view.findViewById(R.id.search_date_from_checkBox);
        mSearchDateFromTextView = (TextView) view.findViewById(R.id.search_date_from_content);
        mSelectDateFromImageView = (ImageView) view.findViewById(R.id.search_date_from_image);

        mIsDateToCheckBox = (CheckBox) view.findViewById(R.id.search_date_to_checkBox);
        mSearchDateToTextView = (TextView) view.findViewById(R.id.search_date_to_content);
        mSelectDateToImageView = (ImageView) view.findViewById(R.id.search_date_to_image);

        mSizeFromEditText = (EditText) view.findViewById(R.id.search_size_from_content);
        mSizeToEditText = (EditText) view.findViewById(R.id.search_size_to_content);

        mOwnerSpinner = (Spinner) view.findViewById(R.id.search_owner_spinner);
        mOwnerDataLayout = view.findViewById(R.id.search_owner_data_layout);
        mOwnerTextView = (TextView) view.findViewById(R.id.search_owner_content);
        mInputOwnerImageView = (ImageView) view.findViewById(R.id.search_owner_image);

        mOK = view.findViewById(R.id.btn_done);
        mCancel = view.findViewById(R.id.btn_cancel);

        TextView ownerGroupTextt = (TextView) view.findViewById(R.id.search_owner_group_title);
        // The section title joins the owner and group strings with a slash.
        String ownerGroup = getString(R.string.owner) + "/" + getString(R.string.group);
        ownerGroupTextt.setText(ownerGroup);

        mSelectLocationImageView.setOnClickListener(mSelectLocationListener);
        mSelectTypeImageView.setOnClickListener(mSelectFileTypeListener);
        mSelectDateTypeImageView.setOnClickListener(mSelectDateTypeListener);
        mSelectDateFromImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        mSelectDateToImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopDatePicker();
            }
        });
        // Ticking a date checkbox enables its label and picker button. In search, the checkbox
        // state alone decides whether that bound is sent.
        mIsDateFromCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mSearchDateFromTextView.setEnabled(isChecked);
                mSelectDateFromImageView.setEnabled(isChecked);
            }
        });
        mIsDateToCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                mSearchDateToTextView.setEnabled(isChecked);
                mSelectDateToImageView.setEnabled(isChecked);
            }
        });
        mOwnerSpinner.setAdapter(mOwnerAdapter);
        mOwnerSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Positions 1 and 2 show the input row and open a text dialog titled with the
                // chosen label. Position 0 hides the row; any text typed earlier stays in
                // mOwnerTextView, but search ignores it.
                mOwnerSelected = position;
                if (mOwnerSelected == OWNER_ANY) {
                    mOwnerDataLayout.setVisibility(View.GONE);
                } else {
                    mOwnerDataLayout.setVisibility(View.VISIBLE);
                    inputOwnerGroup(mOwnerAdapter.getItem(mOwnerSelected));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Lets the user edit the owner or group text again without reselecting the spinner.
        mInputOwnerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputOwnerGroup(mOwnerAdapter.getItem(mOwnerSelected));
            }
        });
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search runs only when every check passes; otherwise isAllInputValid has already
                // shown an error dialog.
                if (isAllInputValid()) {
                    search();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: no criterion at all, then an empty
     * extension, then an empty owner/group name, then a minimum size above the maximum. Location
     * and date type are not counted as criteria, so changing only those still gives
     * search_least_one.
     */
    private boolean isAllInputValid() {
        boolean isNoOptionSelect = false;
        boolean sizeFromValid = !TextUtils.isEmpty(mSizeFromEditText.getText().toString());
        boolean sizeToValid = !TextUtils.isEmpty(mSizeToEditText.getText().toString());
        // A size box counts as set whenever it holds any text, even text that is not a number.
        if (TextUtils.isEmpty(mSearchKeywrodEditView.getText().toString()) &&
                mFileTypeSelected == FILE_TYPE_ANY &&
                !mIsDateFromCheckBox.isChecked() &&
                !mIsDateToCheckBox.isChecked() &&
                !sizeFromValid &&
                !sizeToValid &&
                mOwnerSelected == OWNER_ANY) {
            isNoOptionSelect = true;
        }
        // The extension check reads the file-type label. The file-type listener clears that label
        // when the extension choice is picked, and only a confirmed input dialog fills it again.
        if (isNoOptionSelect) {
            showErrorDialog(R.string.search_least_one);
            return false;
        } else if (mFileTypeSelected == FILE_TYPE_EXTENSION &&
                TextUtils.isEmpty(mSearchTypeTextView.getText().toString())) {
            showErrorDialog(getString(R.string.some_settings_invalid) +
                    "\n\"" + getString(R.string.extension) + "\"");
            return false;
        } else if (mOwnerSelected != OWNER_ANY && TextUtils.isEmpty(mOwnerTextView.getText().toString())) {
            showErrorDialog(getString(R.string.some_settings_invalid) +
                    "\n\"" + mOwnerAdapter.getItem(mOwnerSelected) + "\"");
            return false;
        } else {
            try {
                // Sizes are compared as ints, so from 10 and to 5 fails. Text that does not parse
                // as an int throws, the catch skips the comparison, and the input is accepted.
                if (sizeFromValid && sizeToValid &&
                        Integer.valueOf(mSizeFromEditText.getText().toString()) > Integer.valueOf(mSizeToEditText.getText().toString())) {
                    showErrorDialog(getString(R.string.some_settings_invalid) +
                            "\n\"" + getString(R.string.size) + "\"");
                    return false;
                }
            } catch (NumberFormatException e) {
                /* size should be int */
            }
        }
        return true;
    }

    /**
     * Every label and box is copied into final locals on the UI thread, because doInBackground
     * runs on a worker thread and must not read views.
     */
    private void search() {
        // The progress dialog is created first so the task's onPostExecute can close it.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        final String keyword = mSearchKeywrodEditView.getText().toString();
        final String searchLocation = mSearchLocationTextView.getText().toString();
        final String searchType = mSearchTypeTextView.getText().toString();
        final String sizeFrom = mSizeFromEditText.getText().toString();
        final String sizeTo = mSizeToEditText.getText().toString();
        final boolean dateFromEnable = mIsDateFromCheckBox.isChecked();
        final String dateFrom = mSearchDateFromTextView.getText().toString();
        final boolean dateToEnable = mIsDateToCheckBox.isChecked();
        final String dateTo = mSearchDateToTextView.getText().toString();
        final String ownerGroup = mOwnerTextView.getText().toString();
        final AsyncTask<Void, Void, String> searchTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before the request is sent.
                mSearchListener.onSearchPrepare();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The shared connection manager is cast for the stop and start calls; a manager of
                // any other type would throw ClassCastException here.
                WebApiConnectionManager connectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
                // An earlier search is stopped before the new one starts. A failure to stop is
                // ignored, and the id is cleared either way so it is not stopped twice.
                if (mTaskId != null) {
                    try {
                        connectionManager.stopSearchTask(mTaskId);
                    } catch (IOException e) {
                    }
                    mTaskId = null;
                }
                // The location position picks the path: 0 keeps the folder passed to newInstance,
                // 1 searches from "/", and 2 uses the path shown in the label, which
                // onActivityResult set.
                String path = mCurrentFolder;
                if (mLocationSelected == ALL_SHARED_FOLDERS) {
                    path = "/";
                } else if (mLocationSelected == CUSTOMIZE) {
                    path = searchLocation;
                }
                String type = null;
                String typeKey = null;
                String[] types = getResources().getStringArray(R.array.search_type_key);
                // Exactly one of typeKey and type is set. Choices 0 to 2 send their
                // search_type_key entry as typeKey, choice 7 sends the typed extension as type,
                // and every other position sends its search_type_key entry as type.
                if (mFileTypeSelected == FILE_TYPE_ANY ||
                        mFileTypeSelected == FILE_TYPE_ANY_FOLDER ||
                        mFileTypeSelected == FILE_TYPE_ANY_FILE) {
                    typeKey = types[mFileTypeSelected];
                } else if (mFileTypeSelected == FILE_TYPE_EXTENSION) {
                    type = searchType;
                } else {
                    type = types[mFileTypeSelected];
                }

                String minSize = null;
                try {
                    // Megabytes entered by the user become bytes, so 5 becomes "5242880". The
                    // product is computed as a long. Empty or
                    // non-numeric text throws here and leaves the bound null, so no minimum is
                    // sent.
                    minSize = String.valueOf(Long.valueOf(sizeFrom) * 1024 * 1024);
                } catch (NumberFormatException e) {
                    /* size should be int */
                }
                String maxSize = null;
                try {
                    // Same conversion as the minimum. A maximum of 0 becomes "0" and is still
                    // sent, while empty text leaves maxSize null.
                    maxSize = String.valueOf(Long.valueOf(sizeTo) * 1024 * 1024);
                } catch (NumberFormatException e) {
                    /* size should be int */
                }
                // The date type is sent on every search, even when neither date bound is enabled.
                String[] dateTypes = getResources().getStringArray(R.array.search_date_key);
                String dateType = dateTypes[mDateTypeSelected];
                // Each bound is converted to seconds only when its checkbox is ticked; otherwise
                // null is passed.
                String fromTimes = dateFromEnable ? getTimeMillionSecs(dateFrom) : null;
                String toTimes = dateToEnable ? getTimeMillionSecs(dateTo) : null;
                String owner = null;
                String group = null;
                // The single typed name goes to owner or to group depending on the spinner; with
                // OWNER_ANY both stay null.
                if (mOwnerSelected == OWNER) {
                    owner = ownerGroup;
                } else if (mOwnerSelected == GROUP) {
                    group = ownerGroup;
                }
                try {
                    // Returns the new task id, or null when the request throws IOException;
                    // onPostExecute reports null as a system error.
                    return connectionManager.startSearch(path, keyword, typeKey, type, minSize, maxSize,
                            dateType, fromTimes, toTimes, owner, group);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String taskId) {
                // The progress dialog is closed only while this fragment is still attached to its
                // activity.
                if (isAdded()) {
                    dialog.dismiss();
                }
                // On success the id is kept so the next search can stop it, it is passed to the
                // listener, and this options dialog closes. On failure the dialog stays open so
                // the user can try again.
                if (taskId != null) {
                    mTaskId = taskId;
                    mSearchListener.onSearchStarted(mTaskId);
                    dismiss();
                } else {
                    showErrorDialog(R.string.error_error_system);
                }
            }
        };
        dialog.setMessage(getString(R.string.searching));
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches are disabled, so only a cancel such as the back button ends the progress
        // dialog, and that cancels the task. AsyncTask then calls onCancelled instead of
        // onPostExecute, so no result is delivered.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                searchTask.cancel(true);
            }
        });
        dialog.show();
        // execute comes after show so the progress dialog is visible for the whole request.
        searchTask.execute();
    }

    /**
     * Asks for a file extension. OK copies it into the file-type label, which search sends as the
     * type while position 7 is selected; cancel leaves the label empty. Focus and the soft
     * keyboard are requested as soon as the dialog opens.
     */
    private void inputExtension() {
        View view = View.inflate(getActivity(), R.layout.input_text, null);
        final EditText inputText = (EditText) view.findViewById(R.id.input_text);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.extension)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSearchTypeTextView.setText(inputText.getText());
                        Common.hideSoftKeyboard(getActivity(), inputText);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.hideSoftKeyboard(getActivity(), inputText);
                    }
                })
                .show();
        inputText.requestFocus();
        Common.showSoftKeyboard(getActivity());
    }

    /**
     * The same input dialog, used for the owner or group name and titled with the spinner label.
     * OK writes the text to mOwnerTextView, and cancel keeps the previous text.
     */
    private void inputOwnerGroup(String ownerOrGroup) {
        View view = View.inflate(getActivity(), R.layout.input_text, null);
        final EditText inputText = (EditText) view.findViewById(R.id.input_text);
        new AlertDialog.Builder(getActivity())
                .setTitle(ownerOrGroup)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOwnerTextView.setText(inputText.getText());
                        Common.hideSoftKeyboard(getActivity(), inputText);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Common.hideSoftKeyboard(getActivity(), inputText);
                    }
                })
                .show();
        inputText.requestFocus();
        Common.showSoftKeyboard(getActivity());
    }

    /**
     * Opens SelectionActivity in folder-only mode, starting at the root list with folder creation
     * turned off. The result comes back under SELECT_SEARCH_PATH.
     */
    private void selectFolder() {
        Bundle params = new Bundle();
        ArrayList<String> initialPath = Common.getRootArrayList();
        params.putInt("destination", 2);
        params.putStringArrayList("browse_path", initialPath);
        params.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        params.putBoolean("allow_create_folder", false);

        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        intent.putExtras(params);

        // When this dialog sits inside another fragment, the parent fragment starts the activity.
        if (this.getParentFragment() != null) {
            this.getParentFragment().startActivityForResult(intent, SELECT_SEARCH_PATH);
        } else {
            startActivityForResult(intent, SELECT_SEARCH_PATH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // resultCode is not checked. Only a returned intent with a non-empty browse_path switches
        // the location to CUSTOMIZE and shows that path, so closing the picker without one keeps
        // the previous location.
        if (intent != null && requestCode == SELECT_SEARCH_PATH) {
            String path = intent.getStringExtra("browse_path");
            if (!TextUtils.isEmpty(path)) {
                mLocationSelected = CUSTOMIZE;
                mSearchLocationTextView.setText(path);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * CUSTOMIZE does not set the selection here; it waits for onActivityResult, so the position
     * and the label change together.
     */
    private View.OnClickListener mSelectLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.location).setAdapter(
                    mLocationAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case CURRENT_LOCATION:
                                case ALL_SHARED_FOLDERS:
                                    mLocationSelected = which;
                                    mSearchLocationTextView.setText(mLocationAdapter.getItem(mLocationSelected));
                                    break;
                                case CUSTOMIZE:
                                    selectFolder();
                                    break;
                            }
                        }
                    }).show();
        }
    };

    private View.OnClickListener mSelectFileTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.filetype).setAdapter(
                    mFileTypeAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mFileTypeSelected = which;
                            // For the extension choice the label is set only when the user
                            // confirms the input dialog. If they cancel, mFileTypeSelected is
                            // still the extension index while the label stays empty.
                            if (which == FILE_TYPE_EXTENSION) {
                                mSearchTypeTextView.setText("");
                                inputExtension();
                            } else {
                                mSearchTypeTextView.setText(mFileTypeAdapter.getItem(mFileTypeSelected));
                            }
                        }
                    }).show();
        }
    };

    private View.OnClickListener mSelectDateTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.date).setAdapter(
                    mDateTypeAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Any listed date type can be chosen; search uses its position as an
                            // index into search_date_key.
                            mDateTypeSelected = which;
                            mSearchDateTypeTextView.setText(mDateTypeAdapter.getItem(mDateTypeSelected));
                        }
                    }).show();
        }
    };

    /**
     * Calendar.MONTH is zero-based, the same form DatePickerDialog uses, so month values are
     * passed on unchanged.
     */
    private void initStartEndDate(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int currentYear = calendar.get(Calendar.YEAR);
        final int currentMonth = calendar.get(Calendar.MONTH);
        final int currentDay = calendar.get(Calendar.DATE);
        setStartDate(currentYear, currentMonth, currentDay);
        setStopDate(currentYear, currentMonth, currentDay);
    }

    /**
     * Seeds the picker with the date currently in the start label, as parsed by Utils.parseDate.
     */
    private void showStartDatePicker(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDate(mSearchDateFromTextView.getText().toString()));
        // this is passed so the picker can check the range against, and write its result back
        // into, this fragment.
        DialogFragment startDateFragment = StartDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        startDateFragment.show(this.getChildFragmentManager(), "StartDatePicker");
    }

    private void showStopDatePicker(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDate(mSearchDateToTextView.getText().toString()));
        DialogFragment stopDateFragment = StopDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        stopDateFragment.show(this.getChildFragmentManager(), "StopDatePicker");
    }

    /**
     * Only the label is written; the range checks and search read the date back from it.
     */
    private void setStartDate(int year, int month, int day){
        mSearchDateFromTextView.setText(Utils.formatDate(year, month, day));
    }


    private void setStopDate(int year, int month, int day){
        mSearchDateToTextView.setText(Utils.formatDate(year, month, day));
    }

    /**
     * Date picker for the start bound. It keeps a direct reference to the options fragment so it
     * can read the end label and write its result.
     */
    public static class StartDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private int year, month, day;
        /**
         * Set on the first onDateSet so any later call from the same dialog is ignored.
         */
        private boolean isDateSeted;
        private SearchOptionsFragment mFragment;

        public static StartDatePickerFragment newInstance(int year, int month, int day, SearchOptionsFragment fragment) {
            StartDatePickerFragment instance = new StartDatePickerFragment();
            instance.year = year;
            instance.month = month;
            instance.day = day;
            instance.isDateSeted = false;
            instance.mFragment = fragment;
            return instance;
        }

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * A start date after the current end date shows an error and keeps the old start; a date
         * equal to the end is accepted.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(isDateSeted){
                return;
            }
            isDateSeted = true;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Utils.parseDate(mFragment.mSearchDateToTextView.getText().toString()));
            int toYear = calendar.get(Calendar.YEAR);
            int toMonth = calendar.get(Calendar.MONTH);
            int toDay = calendar.get(Calendar.DAY_OF_MONTH);
            if(!mFragment.isValidEndDay(year, month, day, toYear, toMonth, toDay)){
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }
            mFragment.setStartDate(year, month, day);
        }
    }

    /**
     * Same as StartDatePickerFragment but for the end bound: it compares the picked date against
     * the start label and writes the end label.
     */
    public static class StopDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        private int year, month, day;
        private boolean isDateSeted;
        private SearchOptionsFragment mFragment;

        public static StopDatePickerFragment newInstance(int year, int month, int day, SearchOptionsFragment fragment) {
            StopDatePickerFragment instance = new StopDatePickerFragment();
            instance.year = year;
            instance.month = month;
            instance.day = day;
            instance.isDateSeted = false;
            instance.mFragment = fragment;
            return instance;
        }

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if(isDateSeted){
                return;
            }
            isDateSeted = true;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(Utils.parseDate(mFragment.mSearchDateFromTextView.getText().toString()));
            int fromYear = calendar.get(Calendar.YEAR);
            int fromMonth = calendar.get(Calendar.MONTH);
            int fromDay = calendar.get(Calendar.DAY_OF_MONTH);
            if(!mFragment.isValidEndDay(fromYear, fromMonth, fromDay, year, month, day)){
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }
            mFragment.setStopDate(year, month, day);
        }
    }

    /**
     * Compares year, then month, then day, and returns true when the end is the same as or later
     * than the start. Example: equal years and months with end day 3 and start day 5 give false,
     * while a later end year gives true whatever the month or day.
     */
    private boolean isValidEndDay(int startYear, int startMonth, int startDay,
                                  int endYear, int endMonth, int endDay){
        if(endYear < startYear){
            return false;
        }else if(endYear == startYear){
            if(endMonth < startMonth){
                return false;
            }else if(endMonth == startMonth){
                if(endDay < startDay){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the label and returns its time in whole seconds, not milliseconds, because of integer
     * division: 1,500 ms becomes "1".
     */
    private String getTimeMillionSecs(String date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(Utils.parseDate(date));
        return String.valueOf(calendar.getTimeInMillis()/1000);
    }
}
