/*
 * Collects search criteria from the user in a dialog and starts a server-side search through the
 * shared web API connection manager. The selection listeners, the text-input dialogs, the folder
 * picker and the date pickers all write into two kinds of shared state: index fields
 * (mLocationSelected, mFileTypeSelected, mDateTypeSelected, mOwnerSelected) and the label text
 * views. When OK is pressed, isAllInputValid checks that state, and search() copies it into a
 * background task. That task stops any previous search, builds the request, and reports the new
 * task id to the SearchListener before the dialog closes. Certificate failures are passed to
 * handleCertificateException, which can run the whole search again.
 */
package com.zalvono.DSfile.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.activities.SearchActivity;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.DateUtils;
import com.zalvono.DSfile.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Each option is kept in two places: an index chosen from an adapter and the text shown in its
 * label. search() reads both, because the customised location and the typed extension exist only
 * as label text, while the predefined choices are mapped from their index.
 */
public class SearchOptionsFragment extends BasicDialogFragment {

    /**
     * Request code used by selectFolder and matched in onActivityResult to recognise the folder
     * picker's result.
     */
    private static final int SELECT_SEARCH_PATH = 98;

    /**
     * Positions in the search_location array; the location dialog passes its clicked position
     * straight into these comparisons, so their order must match that array.
     */
    private static final int CURRENT_LOCATION = 0;
    private static final int ALL_SHARED_FOLDERS = 1;
    private static final int CUSTOMIZE = 2;

    /**
     * Positions in both the search_type and search_type_key arrays. The search task treats every
     * index outside these four as a predefined extension and takes it from search_type_key.
     */
    private static final int FILE_TYPE_ANY = 0;
    private static final int FILE_TYPE_ANY_FOLDER = 1;
    private static final int FILE_TYPE_ANY_FILE = 2;
    private static final int FILE_TYPE_EXTENSION = 7;

    /**
     * Positions in the search_owner_group array shown by the owner spinner; OWNER_ANY means no
     * owner or group filter.
     */
    private static final int OWNER_ANY = 0;
    private static final int OWNER = 1;
    private static final int GROUP = 2;

    private ArrayAdapter<String> mLocationAdapter;
    private ArrayAdapter<String> mFileTypeAdapter;
    private ArrayAdapter<String> mDateTypeAdapter;
    private ArrayAdapter<String> mOwnerAdapter;

    /**
     * Folder searched when the location is CURRENT_LOCATION; set only by newInstance.
     */
    private String mCurrentFolder;
    /**
     * Id of the running server search. Before a new search starts, the task stops the search with
     * this id and clears it, and a successful start replaces it with the new id.
     */
    private String mTaskId;
    /**
     * Receives onSearchPrepare before the request is sent and onSearchStarted with the new task id
     * once it succeeds.
     */
    private SearchActivity.SearchListener mSearchListener;

    // UI Part
    private EditText mSearchKeywordEditView;
    private TextView mSearchLocationTextView;
    private ImageView mSelectLocationImageView;
    private TextView mSearchTypeTextView;
    private ImageView mSelectTypeImageView;
    private TextView mSearchDateTypeTextView;
    private ImageView mSelectDateTypeImageView;
    private CheckBox mIsDateFromCheckBox;
    private TextView mSearchDateFromTextView;
    private ImageView mSelectDateFromImageView;
    private CheckBox mIsDateToCheckBox;
    private TextView mSearchDateToTextView;
    private ImageView mSelectDateToImageView;
    private Spinner mOwnerSpinner;
    private TextView mOwnerTextView;
    private ImageView mInputOwnerImageView;
    private EditText mSizeFromEditText;
    private EditText mSizeToEditText;

    private View mOwnerDataLayout;

    private View mOK;
    private View mCancel;

    /**
     * Indices into the matching adapters. Except for the owner, which follows the spinner, these
     * change only when the user confirms a choice in a picker dialog.
     */
    private int mLocationSelected;
    private int mFileTypeSelected;
    private int mDateTypeSelected;
    private int mOwnerSelected;

    /**
     * The values go straight into fields rather than an arguments bundle, so only an instance
     * created here has a folder, task id and listener.
     */
    public static SearchOptionsFragment newInstance(String currentFolder, String taskId, SearchActivity.SearchListener searchListener) {
        SearchOptionsFragment fragment = new SearchOptionsFragment();
        fragment.mCurrentFolder = currentFolder;
        fragment.mSearchListener = searchListener;
        fragment.mTaskId = taskId;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapters are built once per fragment. They serve both as the item lists for the
        // picker dialogs and as the source of the label text for a chosen index.
        mLocationAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.search_location));
        mFileTypeAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.search_type));
        mDateTypeAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.search_date_type));

        mOwnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.search_owner_group));
        // Only the owner adapter is attached to a Spinner; the other three are shown through
        // AlertDialog lists, so they need no drop-down layout.
        mOwnerAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);

        // Each time the view is created, every option returns to index 0 (the first entry of each
        // array), and the labels below are filled from those entries.
        mLocationSelected = 0;
        mFileTypeSelected = 0;
        mDateTypeSelected = 0;
        mOwnerSelected = 0;

        mSearchLocationTextView.setText(mLocationAdapter.getItem(mLocationSelected));
        mSearchTypeTextView.setText(mFileTypeAdapter.getItem(mFileTypeSelected));
        mSearchDateTypeTextView.setText(mDateTypeAdapter.getItem(mDateTypeSelected));
        // The date rows start disabled and are enabled only through the checkbox listeners in
        // setupViews, which keeps a date from being picked while its bound is switched off.
        mSearchDateFromTextView.setEnabled(false);
        mSelectDateFromImageView.setEnabled(false);
        mSearchDateToTextView.setEnabled(false);
        mSelectDateToImageView.setEnabled(false);

        // Both date labels start at today. The pickers, the validation and the timestamp
        // conversion all parse these labels, so they must always hold a parseable date.
        initStartEndDate();

        // Hidden because the owner spinner starts at OWNER_ANY; the spinner listener shows it
        // again for the owner or group choice.
        mOwnerDataLayout.setVisibility(View.GONE);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the fragment manager rejects the transaction with IllegalStateException, the dialog
        // is simply not shown and the stack trace is printed instead of crashing the caller.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setupViews(View view) {
        mSearchKeywordEditView = view.findViewById(R.id.search_keyword);
        mSearchLocationTextView = view.findViewById(R.id.search_location_content);
        mSelectLocationImageView = view.findViewById(R.id.search_location_image);
        mSearchTypeTextView = view.findViewById(R.id.search_file_type_content);
        mSelectTypeImageView = view.findViewById(R.id.search_file_type_image);
        mSearchDateTypeTextView = view.findViewById(R.id.search_date_type_content);
        mSelectDateTypeImageView = view.findViewById(R.id.search_date_type_image);
        mIsDateFromCheckBox = view.findViewById(R.id.search_date_from_checkBox);
        mSearchDateFromTextView = view.findViewById(R.id.search_date_from_content);
        mSelectDateFromImageView = view.findViewById(R.id.search_date_from_image);
        mIsDateToCheckBox = view.findViewById(R.id.search_date_to_checkBox);
        mSearchDateToTextView = view.findViewById(R.id.search_date_to_content);
        mSelectDateToImageView = view.findViewById(R.id.search_date_to_image);
        mSizeFromEditText = view.findViewById(R.id.search_size_from_content);
        mSizeToEditText = view.findViewById(R.id.search_size_to_content);
        mOwnerSpinner = view.findViewById(R.id.search_owner_spinner);
        mOwnerDataLayout = view.findViewById(R.id.search_owner_data_layout);
        mOwnerTextView = view.findViewById(R.id.search_owner_content);
        mInputOwnerImageView = view.findViewById(R.id.search_owner_image);
        mOK = view.findViewById(R.id.btn_done);
        mCancel = view.findViewById(R.id.btn_cancel);

        TextView tvTitle = view.findViewById(R.id.search_owner_group_title);
        // The title is made from two string resources joined with a slash, for example
        // "Owner/Group".
        tvTitle.setText(getString(R.string.owner) + "/" + getString(R.string.group));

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
        // The checkbox state is also what isAllInputValid and search() read to decide whether the
        // from date counts at all; the label keeps its text while disabled.
        mIsDateFromCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSearchDateFromTextView.setEnabled(isChecked);
                mSelectDateFromImageView.setEnabled(isChecked);
            }
        });
        mIsDateToCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSearchDateToTextView.setEnabled(isChecked);
                mSelectDateToImageView.setEnabled(isChecked);
            }
        });
        mOwnerSpinner.setAdapter(mOwnerAdapter);
        // Choosing the owner or group entry shows the input row and opens the name prompt at once.
        // Choosing OWNER_ANY hides the row but leaves the typed name in mOwnerTextView, where
        // search() ignores it.
        mOwnerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mOwnerSelected = position;
                if (mOwnerSelected == OWNER_ANY){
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
        mInputOwnerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the prompt for the current choice, titled with its entry (owner or
                // group), so a name can be changed without touching the spinner.
                inputOwnerGroup(mOwnerAdapter.getItem(mOwnerSelected));
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open when validation fails; search() dismisses it only after
                // the server accepts the request.
                if (isAllInputValid()) {
                    search();
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchOptionsFragment.this.dismiss();
            }
        });
    }

    /**
     * Checks the rules in a fixed order and stops at the first one broken, showing its error
     * dialog and returning false; true means search() may run.
     */
    private boolean isAllInputValid() {
        boolean isSizeInEmpty = TextUtils.isEmpty(mSizeFromEditText.getText().toString());
        boolean isSizeOutEmpty = TextUtils.isEmpty(mSizeToEditText.getText().toString());
        // At least one real filter is required: a keyword, a file type other than any, either date
        // bound, either size, or an owner/group filter. The location and the date type alone don't
        // count, since they only scope or qualify other filters.
        if (TextUtils.isEmpty(mSearchKeywordEditView.getText().toString())
                && mFileTypeSelected == FILE_TYPE_ANY && !mIsDateFromCheckBox.isChecked() && !mIsDateToCheckBox.isChecked()
                && isSizeInEmpty && isSizeOutEmpty && mOwnerSelected == OWNER_ANY) {
            showErrorDialog(R.string.search_least_one);
            return false;
        }

        // For the extension type, the label holds the typed extension, so an empty label means
        // nothing usable was entered.
        if (mFileTypeSelected == FILE_TYPE_EXTENSION && TextUtils.isEmpty(mSearchTypeTextView.getText().toString())){
            showErrorDialog(getString(R.string.some_settings_invalid) + "\n\"" + getString(R.string.extension) + "\"");
            return false;
        }

        // A chosen owner or group filter needs a name. The error names the chosen spinner entry so
        // the user can tell which field is missing.
        if (mOwnerSelected != OWNER_ANY && TextUtils.isEmpty(mOwnerTextView.getText().toString())) {
            showErrorDialog(getString(R.string.some_settings_invalid) + "\n\"" + mOwnerAdapter.getItem(mOwnerSelected) + "\"");
            return false;
        }

        try {
            // The order is compared only when both sizes are filled in; for example from 10 and to
            // 5 is rejected, while 5 and 5 passes. If either text doesn't parse as an int, the
            // catch below skips this check and validation goes on.
            if (!isSizeInEmpty && !isSizeOutEmpty && Integer.valueOf(mSizeFromEditText.getText().toString()) > Integer.valueOf(mSizeToEditText.getText().toString())) {
                showErrorDialog(getString(R.string.some_settings_invalid) + "\n\"" + getString(R.string.size) + "\"");
                return false;
            }
        } catch (NumberFormatException e) {}

        // The order of the dates matters only when both bounds are enabled; with a single bound,
        // any date is accepted.
        if (mIsDateFromCheckBox.isChecked() && mIsDateToCheckBox.isChecked() && !checkDateValid()){
            showErrorDialog(getString(R.string.error_date_invalid_from_to));
            return false;
        }

        return true;
    }

    /**
     * Compares the two labels as parsed dates, so the result depends on DateUtils.parseDate
     * reading the same format that formatDate writes into them.
     */
    private boolean checkDateValid() {
        String from = mSearchDateFromTextView.getText().toString();
        String to = mSearchDateToTextView.getText().toString();
        Date start = DateUtils.parseDate(from);
        Date end = DateUtils.parseDate(to);

        // Equal dates pass, so a range from one day to the same day is allowed; getTimestampString
        // later stretches the end of that range to the last second of the day.
        return start.getTime() <= end.getTime();
    }

    /**
     * Shows a cancellable progress dialog and runs the request on an AsyncTask. On failure it
     * shows an error or hands off to the certificate handler with a retry that calls this method
     * again, which reads the current UI values afresh.
     */
    private void search() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        AsyncTask<Void, Void, String> searchTask;

        // Every UI value is copied into a final local here, on the main thread, so the background
        // work never touches the views.
        final String query = mSearchKeywordEditView.getText().toString();
        final String location = mSearchLocationTextView.getText().toString();
        final String fileType = mSearchTypeTextView.getText().toString();
        final String sizeFromStr = mSizeFromEditText.getText().toString();
        final String sizeToStr = mSizeToEditText.getText().toString();
        final boolean isDateFromEnabled = mIsDateFromCheckBox.isChecked();
        final String dateFrom = mSearchDateFromTextView.getText().toString();
        final boolean isDateToEnabled = mIsDateToCheckBox.isChecked();
        final String dateTo = mSearchDateToTextView.getText().toString();
        final String ownerGroup = mOwnerTextView.getText().toString();

        searchTask = new AsyncTask<Void, Void, String>() {

            private Exception exception = null;

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the listener is told a search
                // is about to begin before any network call.
                mSearchListener.onSearchPrepare();
            }

            @Override
            protected String doInBackground(Void... params) {
                String fileExt = null;
                String filePattern = null;
                String sizeMinMB = null;
                String sizeMaxMB = null;
                String timeAttr = null;
                String timeFrom = null;
                String timeTo = null;
                String owner = null;
                String group = null;

                // The cast assumes the shared connection manager is the web API implementation,
                // since startSearch and stopSearchTask are called on that type.
                WebApiConnectionManager connectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();

                try {
                    // Any search this dialog started earlier is stopped before a new one begins. A
                    // failure to stop is ignored and the id is cleared anyway, so the new search
                    // goes ahead regardless.
                    if (mTaskId != null) {
                        try {
                            connectionManager.stopSearchTask(mTaskId);
                        } catch (IOException e) {
                            // We can't do anything when stop search task failed.
                        }
                        mTaskId = null;
                    }

                    // CURRENT_LOCATION keeps the folder given to newInstance, ALL_SHARED_FOLDERS
                    // searches from "/", and CUSTOMIZE uses the label text that onActivityResult
                    // set to the picked path.
                    String convertedLocation = mCurrentFolder;
                    if (mLocationSelected == ALL_SHARED_FOLDERS) {
                        convertedLocation = "/";
                    } else if (mLocationSelected == CUSTOMIZE) {
                        convertedLocation = location;
                    }

                    // The first three types are sent as a file pattern key and the typed extension
                    // is sent as an extension. Every other index is looked up in search_type_key
                    // and sent as an extension, so exactly one of filePattern and fileExt is
                    // non-null.
                    String[] fileTypeValue = getResources().getStringArray(R.array.search_type_key);
                    if (mFileTypeSelected == FILE_TYPE_ANY || mFileTypeSelected == FILE_TYPE_ANY_FOLDER || mFileTypeSelected == FILE_TYPE_ANY_FILE) {
                        filePattern = fileTypeValue[mFileTypeSelected];
                        fileExt = null;
                    } else if (mFileTypeSelected == FILE_TYPE_EXTENSION) {
                        fileExt = fileType;
                        filePattern = null;
                    } else {
                        fileExt = fileTypeValue[mFileTypeSelected];
                        filePattern = null;
                    }

                    // sizes are entered in MB and sent in bytes
                    try {
                        // The long factors keep the product from overflowing int; for example 5
                        // becomes 5 * 1024 * 1024 = 5242880. An empty or non-numeric entry leaves
                        // the value null, so no bound is sent.
                        sizeMinMB = String.valueOf(Integer.valueOf(sizeFromStr) * 1024L * 1024);
                    } catch (NumberFormatException e) {}
                    try {
                        sizeMaxMB = String.valueOf(Integer.valueOf(sizeToStr) * 1024L * 1024);
                    } catch (NumberFormatException e) {}

                    // The date attribute key is always sent, even with neither date bound enabled;
                    // in that case timeFrom and timeTo stay null.
                    timeAttr = getResources().getStringArray(R.array.search_date_key)[mDateTypeSelected];
                    // The start bound uses the start of the chosen day and the end bound its last
                    // second, both as Unix seconds.
                    timeFrom = isDateFromEnabled ? getTimestampString(dateFrom, false) : null;
                    timeTo = isDateToEnabled ? getTimestampString(dateTo, true) : null;

                    // The same text goes to exactly one of owner or group, depending on the
                    // spinner; with OWNER_ANY both stay null.
                    if (mOwnerSelected == OWNER) {
                        owner = ownerGroup;
                        group = null;
                    } else if (mOwnerSelected == GROUP) {
                        group = ownerGroup;
                        owner = null;
                    }

                    // The returned task id goes to onPostExecute; null parameters mean that
                    // criterion is left out of the search.
                    return connectionManager.startSearch(convertedLocation, query, filePattern, fileExt, sizeMinMB, sizeMaxMB, timeAttr, timeFrom, timeTo, owner, group);

                } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                    // Certificate errors are kept so that onPostExecute, on the main thread, can
                    // offer the certificate handling; other IO errors only print and end up as the
                    // generic error.
                    exception = e;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached only after an exception, so a null task id always means failure.
                return null;
            }

            @Override
            protected void onPostExecute(String taskId) {
                // The progress dialog is dismissed only while the fragment is still attached.
                // After a cancel, AsyncTask calls onCancelled instead of this method, so none of
                // the steps below run.
                if (isAdded()) {
                    dialog.dismiss();
                }

                if (taskId != null) {
                    // The id is kept so that a later search from this dialog stops this one first,
                    // and it is handed to the listener before the options dialog closes.
                    mTaskId = taskId;
                    mSearchListener.onSearchStarted(mTaskId);
                    if (isAdded()) {
                        SearchOptionsFragment.this.dismiss();
                    }
                } else {
                    if (exception != null) {
                        // The retry runs search() from the start, so the earlier task is not
                        // reused.
                        handleCertificateException(exception, () -> search());
                    } else {
                        showErrorDialog(R.string.error_error_system);
                    }
                }
            }
        };

        dialog.setMessage(getString(R.string.searching));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the progress dialog cancels the task with interruption, which
                // suppresses onPostExecute and so leaves the options dialog open.
                searchTask.cancel(true);
            }
        });
        dialog.show();

        // The progress dialog is shown before the task starts, so cancelling is possible for the
        // whole run of the request.
        searchTask.execute();
    }

    private View.OnClickListener mSelectLocationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location)
                .setAdapter(mLocationAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The two fixed locations are applied at once. CUSTOMIZE changes nothing
                        // here; the choice and its label are set only if the folder picker returns
                        // a non-empty path.
                        if (which == CURRENT_LOCATION || which == ALL_SHARED_FOLDERS) {
                            mLocationSelected = which;
                            mSearchLocationTextView.setText(mLocationAdapter.getItem(mLocationSelected));
                        } else if (which == CUSTOMIZE) {
                            selectFolder();
                        }
                    }
                })
                .show();
        }
    };

    private View.OnClickListener mSelectFileTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filetype)
                .setAdapter(mFileTypeAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For the extension entry, neither the selection nor the label is set
                        // here. Both change when the input dialog is confirmed.
                        if (which == FILE_TYPE_EXTENSION) {
                            inputExtension();
                        } else {
                            mFileTypeSelected = which;
                            mSearchTypeTextView.setText(mFileTypeAdapter.getItem(mFileTypeSelected));
                        }
                    }
                })
                .show();
        }
    };

    /**
     * Every date type is accepted directly, since each entry has a matching key in search_date_key
     * that search() looks up by the same index.
     */
    private View.OnClickListener mSelectDateTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
                .setTitle(R.string.date)
                .setAdapter(mDateTypeAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDateTypeSelected = which;
                        mSearchDateTypeTextView.setText(mDateTypeAdapter.getItem(mDateTypeSelected));
                    }
                })
                .show();
        }
    };

    /**
     * OK commits FILE_TYPE_EXTENSION and puts the typed text into the type label, which search()
     * later sends as the extension; an empty entry is caught by validation. Cancel leaves the
     * earlier type and label as they were.
     */
    private void inputExtension() {
        View view = View.inflate(getActivity(), R.layout.input_text, null);
        final EditText inputText = view.findViewById(R.id.input_text);

        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.extension)
            .setView(view)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFileTypeSelected = FILE_TYPE_EXTENSION;
                    mSearchTypeTextView.setText(inputText.getText());
                    Utils.hideSoftKeyboard(getActivity(), inputText);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.hideSoftKeyboard(getActivity(), inputText);
                }
            })
            .show();
        // Focus and the keyboard are requested after show(), so the input field of the visible
        // dialog receives them.
        inputText.requestFocus();
        Utils.showSoftKeyboard(getActivity());
    }

    /**
     * Writes the entered name into mOwnerTextView on OK; Cancel keeps the earlier name, and the
     * spinner choice stays whatever was selected.
     */
    private void inputOwnerGroup(String title) {
        View view = View.inflate(getActivity(), R.layout.input_text, null);
        final EditText inputText = view.findViewById(R.id.input_text);

        final Activity activity = getActivity();
        // Nothing is shown once the host activity is gone or closing, because building and showing
        // the dialog needs a live activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        } else {
            new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    mOwnerTextView.setText(inputText.getText());
                    Utils.hideSoftKeyboard(activity, inputText);
                })
                .setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
                    Utils.hideSoftKeyboard(activity, inputText);
                })
                .show();
            inputText.requestFocus();
            Utils.showSoftKeyboard(getActivity());
        }
    }

    /**
     * Opens SelectionActivity in folder-selection mode, starting from the root list, with folder
     * creation turned off.
     */
    private void selectFolder() {
        Bundle args = new Bundle();

        ArrayList<String> rootArrayList = Common.getRootArrayList();

        args.putInt("destination", 2);
        args.putStringArrayList("browse_path", rootArrayList);
        args.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        args.putBoolean("allow_create_folder", false);

        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        intent.putExtras(args);

        // When this dialog sits inside another fragment, the request goes through that parent, so
        // the result reaches the parent's onActivityResult first.
        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, SELECT_SEARCH_PATH);
        } else {
            startActivityForResult(intent, SELECT_SEARCH_PATH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a folder result with a non-empty browse_path switches the location to CUSTOMIZE and
        // shows the path. A null intent or an empty path keeps the earlier location.
        if (data != null) {
            switch(requestCode) {
                case SELECT_SEARCH_PATH:
                    String path = data.getStringExtra("browse_path");
                    if (!TextUtils.isEmpty(path)) {
                        mLocationSelected = CUSTOMIZE;
                        mSearchLocationTextView.setText(path);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both bounds start at today's date, so the pickers open on today and the two bounds start out
     * in a valid order.
     */
    private void initStartEndDate() {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());
        int year = current.get(Calendar.YEAR);
        int month = current.get(Calendar.MONTH);
        int day = current.get(Calendar.DAY_OF_MONTH);
        setStartDate(year, month, day);
        setStopDate(year, month, day);
    }

    /**
     * The picker opens on the date currently in the from label, and the outer fragment is passed
     * along so the picker can check the to date and write the result back.
     */
    private void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.parseDate(mSearchDateFromTextView.getText().toString()));
        StartDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this)
                .show(getChildFragmentManager(), "StartDatePicker");
    }

    private void showStopDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.parseDate(mSearchDateToTextView.getText().toString()));
        StopDatePickerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this)
                .show(getChildFragmentManager(), "StopDatePicker");
    }

    /**
     * The date is formatted into the label, which stays the single stored copy of the bound; the
     * month is zero-based, as the Calendar and DatePicker values passed in are.
     */
    private void setStartDate(int year, int monthOfYear, int dayOfMonth) {
        String startDate = DateUtils.formatDate(year, monthOfYear, dayOfMonth);
        mSearchDateFromTextView.setText(startDate);
    }

    private void setStopDate(int year, int monthOfYear, int dayOfMonth) {
        String stopDate = DateUtils.formatDate(year, monthOfYear, dayOfMonth);
        mSearchDateToTextView.setText(stopDate);
    }

    /**
     * Converts a label date to Unix seconds. For an end bound it adds one day and then subtracts
     * one second, so a date parsed as midnight becomes 23:59:59 of that same day and the range
     * includes the whole day.
     */
    private String getTimestampString(String dateString, boolean isEnd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.parseDate(dateString));
        if (isEnd) {
            calendar.add(Calendar.DATE, 1);
            calendar.add(Calendar.SECOND, -1);
        }
        return String.valueOf(calendar.getTimeInMillis() / 1000);
    }

    /**
     * Compares year, then month, then day, and allows equal dates. For example, in the same year
     * an end month of 3 against a start month of 5 is rejected, while equal months with an end day
     * of 10 and a start day of 9 pass.
     */
    private boolean isValidEndDay(int yearOfStart, int monthOfStart, int dayOfStart, int yearOfEnd, int monthOfEnd, int dayOfEnd) {
        if (yearOfEnd < yearOfStart) {
            return false;
        } else if ((yearOfEnd == yearOfStart) && (monthOfEnd < monthOfStart)) {
            return false;
        } else if ((yearOfEnd == yearOfStart) && (monthOfEnd == monthOfStart) && (dayOfEnd < dayOfStart)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Date picker for the from bound. It rejects a start date later than an enabled to date and
     * otherwise writes the date into the outer fragment's from label.
     */
    public static class StartDatePickerFragment extends DialogFragment
                            implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        /**
         * Set on the first onDateSet, so any later call on the same instance does nothing and the
         * date is checked and stored only once.
         */
        private boolean isDateSeted;
        private SearchOptionsFragment mFragment;

        public static StartDatePickerFragment newInstance(int year, int month, int day, SearchOptionsFragment fragment) {
            StartDatePickerFragment frag = new StartDatePickerFragment();
            frag.year = year;
            frag.month = month;
            frag.day = day;
            frag.isDateSeted = false;
            frag.mFragment = fragment;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int yearOfStart, int monthOfStart, int dayOfStart) {
            if (isDateSeted) {
                return;
            } else {
                isDateSeted = true;
            }

            Calendar calendar = Calendar.getInstance();
            // The to bound is read back from its label, which is always filled in; it is checked
            // only when its checkbox is ticked.
            calendar.setTime(DateUtils.parseDate(mFragment.mSearchDateToTextView.getText().toString()));

            int yearOfEnd = calendar.get(Calendar.YEAR);
            int monthOfEnd = calendar.get(Calendar.MONTH);
            int dayOfEnd = calendar.get(Calendar.DAY_OF_MONTH);

            // A rejected date shows the error and leaves the from label unchanged, so the earlier
            // start date stays.
            if (mFragment.mIsDateToCheckBox.isChecked() && !mFragment.isValidEndDay(yearOfStart, monthOfStart, dayOfStart, yearOfEnd, monthOfEnd, dayOfEnd)){
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            mFragment.setStartDate(yearOfStart, monthOfStart, dayOfStart);
        }
    }

    /**
     * Date picker for the to bound. It mirrors the start picker, rejecting an end date earlier
     * than an enabled from date before writing it into the to label.
     */
    public static class StopDatePickerFragment extends DialogFragment
                            implements DatePickerDialog.OnDateSetListener {

        private int year;
        private int month;
        private int day;
        private boolean isDateSeted;
        private SearchOptionsFragment mFragment;

        public static StopDatePickerFragment newInstance(int year, int month, int day, SearchOptionsFragment fragment) {
            StopDatePickerFragment frag = new StopDatePickerFragment();
            frag.year = year;
            frag.month = month;
            frag.day = day;
            frag.isDateSeted = false;
            frag.mFragment = fragment;
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int yearOfEnd, int monthOfEnd, int dayOfEnd) {
            // The same one-shot guard as the start picker, so the end date is checked and stored
            // at most once for each dialog instance.
            if (isDateSeted) {
                return;
            } else {
                isDateSeted = true;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.parseDate(mFragment.mSearchDateFromTextView.getText().toString()));

            int yearOfStart = calendar.get(Calendar.YEAR);
            int monthOfStart = calendar.get(Calendar.MONTH);
            int dayOfStart = calendar.get(Calendar.DAY_OF_MONTH);

            // With the from bound disabled, any end date is accepted; otherwise an end date before
            // the start keeps the earlier to label and shows the error.
            if (mFragment.mIsDateFromCheckBox.isChecked() && !mFragment.isValidEndDay(yearOfStart, monthOfStart, dayOfStart, yearOfEnd, monthOfEnd, dayOfEnd)){
                mFragment.showErrorDialog(R.string.error_date_invalid_from_to);
                return;
            }

            mFragment.setStopDate(yearOfEnd, monthOfEnd, dayOfEnd);
        }
    }
}
