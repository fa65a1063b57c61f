/*
 * Dialog that collects archive extraction options and submits them as an Extract command to
 * BackgroundTaskService. The options are the destination folder, the overwrite rule, the filename
 * language and an optional password. After the service runs the command, testTaskStatus waits a
 * second and asks the server for the task's state. A failure for a wrong password keeps the dialog
 * open with an error, and any other outcome closes it. Certificate failures in either step go to
 * handleCertificateException with a retry of that step, and a destination picked in
 * SelectionActivity comes back through onActivityResult.
 */
package com.zalvono.DSfile.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.WebApiConnectionManager;
import com.zalvono.DSfile.WebApiErrorCode;
import com.zalvono.DSfile.activities.SelectionActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.command.Extract;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.DSfile.vos.TaskListVo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ExtractFragment extends BasicDialogFragment {

    /**
     * Backs the destination picker with the three labels from initLocations; the picked position,
     * not the label text, decides the path written to the destination field.
     */
    private ArrayAdapter<String> mDestFolderAdapter;
    private ArrayAdapter<String> mLanguageAdapter;
    private TextView mDestFolderTextView;
    private TextView mLanguageTextView;
    private EditText mPasswordEditText;
    private ImageView mDestFolderImageView;
    private RadioGroup mOverwriteRadioGroup;
    private ImageView mLanguageImageView;
    private TextView mOK;
    private TextView mCancel;
    private ResourceItem mItem;
    private List<String> mLocations;
    private String mCurrentPath;
    /**
     * One index is shared by R.array.extract_language for display and R.array.extract_language_key
     * for the value sent with the command, so the two arrays must stay in the same order.
     */
    private int mLanguageSelected;
    private ProgressDialog mProgressDialog;

    /**
     * Request code matched in onActivityResult to pick up the folder chosen in SelectionActivity.
     */
    private static int SELECT_EXTRA_DESTNATION = 99;
    private static final String KEY_ITEM = "item";
    private static final String KEY_CURRENT_PATH = "current_path";

    /**
     * mItem and mCurrentPath are kept in the arguments, so a recreated dialog gets them back, and
     * onCreate reads mItem through initLocations. Create instances only through this factory.
     */
    public static ExtractFragment newInstance(ResourceItem item, String currentPath) {
        ExtractFragment fragment = new ExtractFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ITEM, item);
        args.putString(KEY_CURRENT_PATH, currentPath);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item and path are read before initLocations, which needs the item's title.
        mItem = (ResourceItem) requireArguments().getSerializable(KEY_ITEM);
        mCurrentPath = requireArguments().getString(KEY_CURRENT_PATH);

        initLocations();
        mDestFolderAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, mLocations);
        mLanguageAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.extract_language));
        // The dialog cannot be dismissed by an outside touch; it is shown while the command runs
        // and stays up through the task status check.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extract_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void initLocations() {
        mLocations = new ArrayList<>();
        mLocations.add(getString(R.string.archive_extract_here));
        String extractTo = getString(R.string.archive_extract_to);
        // The middle label appends the archive title without its extension to the extract-to text,
        // separated by a space.
        String extractToFullName = extractTo + " " + FileUtil.getNameWithoutExt(mItem.getTitle());
        mLocations.add(extractToFullName);
        mLocations.add(extractTo);
    }

    private void setupViews(View view) {
        mDestFolderTextView = view.findViewById(R.id.textView_dest_folder_content);
        mOverwriteRadioGroup = view.findViewById(R.id.extract_skip_option);
        mDestFolderImageView = view.findViewById(R.id.image_dest_folder);
        mLanguageImageView = view.findViewById(R.id.image_language);
        mLanguageTextView = view.findViewById(R.id.textView_language_content);
        mPasswordEditText = view.findViewById(R.id.password);
        mOK = view.findViewById(R.id.btn_done);
        mCancel = view.findViewById(R.id.btn_cancel);

        mDestFolderImageView.setOnClickListener(mDestFolderListener);
        mLanguageImageView.setOnClickListener(mLanguageListener);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extractFile();
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        initDefaultLanguage();
        // The destination starts as the current path, the same value the first picker choice sets.
        mDestFolderTextView.setText(mCurrentPath);
        // initDefaultLanguage must run first so the text matches the locale-based index.
        mLanguageTextView.setText(mLanguageAdapter.getItem(mLanguageSelected));
    }

    /**
     * Picks the list index for the device language, and any language not listed keeps 2. Chinese
     * gives 17 with country CN and 18 with TW, and any other country keeps 2. Portuguese gives 10,
     * or 11 with country BR, and the codes nn, nb and no all give 8.
     */
    private void initDefaultLanguage() {
        // default is en-us
        mLanguageSelected = 2;
        switch (Locale.getDefault().getLanguage()) {
            case "en":
                mLanguageSelected = 2;
                break;
            case "zh":
                String country = Locale.getDefault().getCountry();
                if (country.equals("CN")) {
                    mLanguageSelected = 17;
                } else if (country.equals("TW")) {
                    mLanguageSelected = 18;
                }
                break;
            case "ru":
                mLanguageSelected = 15;
                break;
            case "ja":
                mLanguageSelected = 16;
                break;
            case "ko":
                mLanguageSelected = 19;
                break;
            case "de":
                mLanguageSelected = 1;
                break;
            case "fr":
                mLanguageSelected = 4;
                break;
            case "it":
                mLanguageSelected = 5;
                break;
            case "nl":
                mLanguageSelected = 7;
                break;
            case "nn":
            case "nb":
            case "no":
                mLanguageSelected = 8;
                break;
            case "da":
                mLanguageSelected = 0;
                break;
            case "es":
                mLanguageSelected = 3;
                break;
            case "sv":
                mLanguageSelected = 12;
                break;
            case "hu":
                mLanguageSelected = 6;
                break;
            case "cs":
                mLanguageSelected = 14;
                break;
            case "pl":
                mLanguageSelected = 9;
                break;
            case "pt":
                mLanguageSelected = 10;
                if (Locale.getDefault().getCountry().equals("BR")) {
                    mLanguageSelected = 11;
                }
                break;
            case "tr":
                mLanguageSelected = 13;
                break;

        }
    }

    private View.OnClickListener mDestFolderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.archive_compression_level)
                    .setAdapter(mDestFolderAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choice 0 uses the current path. Choice 1 uses a subfolder named
                            // after the archive without its extension, so path /music with base
                            // name album gives /music/album through java.io.File. Choice 2 opens
                            // the folder picker and leaves the text unchanged until
                            // onActivityResult.
                            switch (which) {
                                case 0:
                                    mDestFolderTextView.setText(mCurrentPath);
                                    break;
                                case 1:
                                    String path = new File(mCurrentPath, FileUtil.getNameWithoutExt(mItem.getTitle())).getPath();
                                    mDestFolderTextView.setText(path);
                                    break;
                                case 2:
                                    selectFolder();
                                    break;
                                default:
                                    mDestFolderTextView.setText(mLocations.get(which));
                                    break;
                            }
                        }
                    }).show();
        }
    };

    private View.OnClickListener mLanguageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.archive_compression_level)
                    .setAdapter(mLanguageAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the index is stored; extractFile maps it to the key array when
                            // it builds the command.
                            mLanguageSelected = which;
                            mLanguageTextView.setText(mLanguageAdapter.getItem(mLanguageSelected));
                        }
                    }).show();
        }
    };

    private void extractFile() {
        // The destination is read back from the text view, so whatever the picker or the folder
        // selection last wrote there is what gets sent.
        String destination = mDestFolderTextView.getText().toString();
        boolean overwrite = isOverWrite();
        String language = getResources().getStringArray(R.array.extract_language_key)[mLanguageSelected];
        // An empty password field is sent as null rather than as an empty string.
        String password = TextUtils.isEmpty(mPasswordEditText.getText()) ? null : mPasswordEditText.getText().toString();
        final Extract cmd = new Extract(mItem.getHref(), destination, overwrite, language, password);
        // With no BackgroundTaskService instance, nothing is queued, no progress is shown and the
        // dialog stays open.
        if (BackgroundTaskService.getInstance() != null) {
            BackgroundTaskService.getInstance().addCommand(cmd);
            mProgressDialog.show();
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... params) {
                    try {
                        // exec runs on the worker thread. The exception is returned rather than
                        // thrown, so onPostExecute can react to it on the main thread.
                        BackgroundTaskService.getInstance().exec();
                    } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                        return e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception e) {
                    if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
                        mProgressDialog.dismiss();
                        // The retry calls extractFile again, which reads the fields anew and
                        // queues a new command.
                        handleCertificateException(e, () -> extractFile());
                    } else if (e != null) {
                        mProgressDialog.dismiss();
                        showErrorDialog(R.string.error_io);
                    } else {
                        // Only a run without an exception moves on to the status check, with the
                        // progress dialog still showing.
                        testTaskStatus(cmd);
                    }
                }
            }.execute();

        }
    }

    private void testTaskStatus(final Extract cmd) {
        new AsyncTask<Void, Void, Boolean>() {
            private Exception exception = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Waits one second before asking for the status; an interrupt only cuts the
                    // wait short and the query still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // When the command has no task id, no query is made and the result is false.
                if (cmd.getTaskId() != null) {
                    try {
                        TaskListVo.Task task = ((WebApiConnectionManager) AbsConnectionManager.getInstance()).queryExtractTaskStatus(cmd.getTaskId());
                        if (task != null && task.hasError()) {
                            // Returns true only for the incorrect-password error code. Any other
                            // task error, a missing task or an IO failure yields false, and the
                            // dialog closes.
                            return task.getErrorCode() == WebApiErrorCode.WEBFMERR_EXTRACT_INCORRECT_PASSWORD.getStatusCode();
                        }
                    } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                        // Certificate exceptions go into a field because doInBackground can return
                        // only the Boolean; onPostExecute checks the field first.
                        exception = e;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean hasError) {
                mProgressDialog.dismiss();
                if (exception != null) {
                    handleCertificateException(exception, () -> testTaskStatus(cmd));
                    return;
                }

                // A password error keeps the dialog open for another try, provided the fragment is
                // still attached; every other outcome dismisses it.
                if (hasError && getActivity() != null) {
                    showErrorDialog(R.string.error_password);
                } else {
                    dismiss();
                }
            }
        }.execute();
    }

    private boolean isOverWrite() {
        int id = mOverwriteRadioGroup.getCheckedRadioButtonId();
        // Skip-existing and a group with nothing checked both give false; only the overwrite
        // button gives true.
        if (id == R.id.extract_skip_exist) {
            return false;
        } else if (id == R.id.extract_overwirte) {
            return true;
        }
        return false;
    }

    private void selectFolder() {
        Bundle bundle = new Bundle();
        ArrayList<String> stringArrayList = Common.getRootArrayList();

        // Opens SelectionActivity in folder-select mode, starting from the root path list, with
        // destination 2 in the extras.
        bundle.putInt("destination", 2);
        bundle.putStringArrayList("browse_path", stringArrayList);
        bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, SELECT_EXTRA_DESTNATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and non-null data are checked, not resultCode, and an empty
        // browse_path leaves the current destination unchanged.
        if (data != null && requestCode == SELECT_EXTRA_DESTNATION) {
            String selectedFolder = data.getStringExtra("browse_path");
            if (!TextUtils.isEmpty(selectedFolder)) {
                mDestFolderTextView.setText(selectedFolder);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
