/*
 * Collects the options for extracting an archive item (destination folder, a language key,
 * overwrite or skip, and an optional password) and submits them as an Extract command. newInstance
 * puts the item and current path in the arguments. onCreate reads them and builds the destination
 * list, the adapters and the progress dialog, and onViewCreated wires the views and picks a
 * default language from the device locale. On OK, extractFile queues the command in
 * BackgroundTaskService and runs it off the main thread. testTaskStatus then checks the task and
 * either shows a password error or closes the dialog, while a folder chosen in the browser comes
 * back through onActivityResult.
 */
package com.zalvono.DSfile;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.command.Extract;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.DSfile.vos.TaskStatusVo;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExtractFragment extends BasicDialogFragment {

    private TextView mCancel;
    private TextView mOK;
    private EditText mPasswordEditText;
    private TextView mLanguageTextView;
    private ImageView mLanguageImageView;
    private TextView mDestFolderTextView;
    private ImageView mDestFolderImageView;
    private RadioGroup mOverwriteRadioGroup;
    /**
     * Wraps mLocations directly, so the indexes the destination picker receives match the order in
     * which initLocations adds entries.
     */
    private ArrayAdapter<String> mDestFolderAdapter;
    private ArrayAdapter<String> mLanguageAdapter;
    /**
     * Both of these are read from the arguments in onCreate before anything else uses them.
     */
    private ResourceItem mItem;
    private String mCurrentPath;
    private List<String> mLocations;
    /**
     * Index into both the extract_language display array and the extract_language_key array, so it
     * must stay in range for both; it is set by initDefaultLanguage and changed by the language
     * picker.
     */
    private int mLanguageSelected;
    private ProgressDialog mProgressDialog;

    /**
     * Destination picker: the chosen row index decides how the destination text is filled,
     * following the order built in initLocations.
     */
    private View.OnClickListener mDestFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View viewGroup) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.archive_compression_level)
                    .setAdapter(mDestFolderAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // Row 0, extract here: the destination is the current folder
                                    // unchanged.
                                    mDestFolderTextView.setText(mCurrentPath);
                                    break;
                                case 1:
                                    // Row 1: a sub-folder of the current path, named by
                                    // Utils.getNameWithoutExt applied to the item title and joined
                                    // with "/" after the path goes through
                                    // Utilities.removeRedundantPath.
                                    String path = Utilities.removeRedundantPath(mCurrentPath) + "/" + Utils.getNameWithoutExt(mItem.getTitle());
                                    mDestFolderTextView.setText(path);
                                    break;
                                case 2:
                                    // Row 2 only opens the folder browser; the destination text
                                    // changes later, in onActivityResult.
                                    selectFolder();
                                    break;
                                default:
                                    mDestFolderTextView.setText(mLocations.get(item));
                                    break;
                            }
                        }
                    }).show();
        }
    };

    /**
     * Language picker: the stored index later selects the matching key in extractFile, and the
     * label is shown from the display adapter.
     */
    private View.OnClickListener mLanguageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.archive_compression_level)
                    .setAdapter(mLanguageAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            mLanguageSelected = item;
                            mLanguageTextView.setText(mLanguageAdapter.getItem(mLanguageSelected));
                        }
                    }).show();
        }
    };

    /**
     * Use this instead of the constructor, because onCreate and later steps read mItem and
     * mCurrentPath, which it keeps in the arguments.
     */
    public static ExtractFragment newInstance(ResourceItem item, String path) {
        ExtractFragment extractFragment = new ExtractFragment();
        Bundle args = new Bundle();
        // The keys "item" and "current_path" must match the ones onCreate reads back.
        args.putSerializable("item", item);
        args.putString("current_path", path);
        extractFragment.setArguments(args);
        return extractFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItem = (ResourceItem) getArguments().getSerializable("item");
        mCurrentPath = getArguments().getString("current_path");

        // Must run after mItem is read, because it builds a label from the item title, and before
        // the adapter is created, because the adapter wraps the list.
        initLocations();
        mDestFolderAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, mLocations);
        mLanguageAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, getResources().getStringArray(R.array.extract_language));
        // One progress dialog is shared by extractFile and testTaskStatus. Touching outside does
        // not cancel it, so it stays up until the status check or a failed exec dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extract_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
    }

    /**
     * Builds the three destination labels in a fixed order that the picker's switch depends on.
     * Row 1 is the "extract to" text plus a space and the archive name, and row 2 is the bare
     * "extract to" text.
     */
    private void initLocations() {
        mLocations = new ArrayList<>();
        mLocations.add(getString(R.string.archive_extract_here));
        String extract_to = getString(R.string.archive_extract_to);
        String extract_to_folder = extract_to + " " + Utils.getNameWithoutExt(mItem.getTitle());
        mLocations.add(extract_to_folder);
        mLocations.add(extract_to);
    }

    private void setupViews(View v) {
        mDestFolderTextView = (TextView)v.findViewById(R.id.textView_dest_folder_content);
        mOverwriteRadioGroup = (RadioGroup) v.findViewById(R.id.extract_skip_option);
        mDestFolderImageView = (ImageView)v.findViewById(R.id.image_dest_folder);
        mLanguageImageView = (ImageView)v.findViewById(R.id.image_language);
        mLanguageTextView = (TextView)v.findViewById(R.id.textView_language_content);
        mPasswordEditText = (EditText)v.findViewById(R.id.password);
        mOK = (TextView)v.findViewById(R.id.btn_done);
        mCancel = (TextView)v.findViewById(R.id.btn_cancel);

        mDestFolderImageView.setOnClickListener(mDestFolderListener);
        mLanguageImageView.setOnClickListener(mLanguageListener);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                extractFile();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Sets the index before the label is shown two lines below. The destination starts as the
        // current path, which matches row 0.
        initDefaultLanguage();
        mDestFolderTextView.setText(mCurrentPath);
        mLanguageTextView.setText(mLanguageAdapter.getItem(mLanguageSelected));
    }

    /**
     * Maps the device language code to an index in the language arrays, starting from 2. For "pt",
     * country BR gives 11 and any other country gives 10. For "zh", CN gives 17 and TW gives 18,
     * while any other country keeps 2, as do all unlisted languages. Three Norwegian codes share
     * index 8.
     */
    private void initDefaultLanguage() {
        mLanguageSelected = 2; //English
        String country;
        switch (Locale.getDefault().getLanguage()) {
            case "da":
                mLanguageSelected = 0;
                break;
            case "de":
                mLanguageSelected = 1;
                break;
            case "en":
                mLanguageSelected = 2;
                break;
            case "es":
                mLanguageSelected = 3;
                break;
            case "fr":
                mLanguageSelected = 4;
                break;
            case "it":
                mLanguageSelected = 5;
                break;
            case "hu":
                mLanguageSelected = 6;
                break;
            case "nl":
                mLanguageSelected = 7;
                break;
            case "no":
            case "nb":
            case "nn":
                mLanguageSelected = 8;
                break;
            case "pl":
                mLanguageSelected = 9;
                break;
            case "pt":
                mLanguageSelected = 10;
                country = Locale.getDefault().getCountry();
                if (country.equals("BR")) {
                    mLanguageSelected = 11;
                }
                break;
            case "sv":
                mLanguageSelected = 12;
                break;
            case "tr":
                mLanguageSelected = 13;
                break;
            case "cs":
                mLanguageSelected = 14;
                break;
            case "ru":
                mLanguageSelected = 15;
                break;
            case "ja":
                mLanguageSelected = 16;
                break;
            case "zh":
                country = Locale.getDefault().getCountry();
                if (country.equals("CN")) {
                    mLanguageSelected = 17;
                } else if (country.equals("TW")){
                    mLanguageSelected = 18;
                }
                break;
            case "ko":
                mLanguageSelected = 19;
                break;
            default:
                break;
        }
    }

    private void extractFile(){
        // The destination is whatever text the destination view shows at that moment, whether it
        // came from a picker row or from the folder browser.
        final String destPath = mDestFolderTextView.getText().toString();
        boolean overWrite = isOverWrite();
        // The key array runs parallel to the display array, so the same index gives the value sent
        // to the server.
        final String language = getResources().getStringArray(R.array.extract_language_key)[mLanguageSelected];
        // An empty password field is sent as null rather than as an empty string.
        final String password = TextUtils.isEmpty(mPasswordEditText.getText()) ?
                                            null : mPasswordEditText.getText().toString();

        Extract extractCommand = new Extract(mItem.getHref(), destPath, overWrite, language, password);
        // When no service instance exists, nothing is queued, no progress is shown and the dialog
        // stays open.
        if (BackgroundTaskService.getInstance() != null) {
            BackgroundTaskService.getInstance().addCommand(extractCommand);
            mProgressDialog.show();
            // The exec call runs off the main thread. If it succeeds, the status check follows; if
            // it throws, the background step returns false and only the progress dialog is
            // dismissed.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // An IOException is logged and the options dialog stays open.
                        BackgroundTaskService.getInstance().exec();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean executed) {
                    if (executed) {
                        testTaskStatus(extractCommand);
                    } else {
                        mProgressDialog.dismiss();
                    }
                }

            }.execute();
        }
    }

    /**
     * Waits a second, then asks the server for the task's status. The result is true only when the
     * status data reports an error with code 1403. A null task id, missing data, any other error
     * code or an IOException all give false, which closes the options dialog.
     */
    private  void testTaskStatus(Extract extractCommand) {
        final Extract extract = extractCommand;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean hasPasswordError = false;
                try {
                    Thread.sleep(1000);// short pause before querying the task status
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (extract.getTaskId() != null) {
                    try {
                        // Assumes the shared connection manager is a WebApiConnectionManager; the
                        // cast would throw otherwise.
                        WebApiConnectionManager webApiConnectionManager = (WebApiConnectionManager) AbsConnectionManager.getInstance();
                        TaskStatusVo taskStatusVo = webApiConnectionManager.queryExtractTaskStatus(extract.getTaskId());
                        if (taskStatusVo.getData() != null) {
                            if (taskStatusVo.getData().hasError()) {
                                hasPasswordError = (taskStatusVo.getData().getErrorCode() == 1403);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return hasPasswordError;
            }

            @Override
            protected void onPostExecute(Boolean hasPasswordError) {
                // The progress dialog is dismissed on both branches.
                mProgressDialog.dismiss();
                // If the fragment has lost its activity, no error dialog is shown and dismiss is
                // called instead.
                if(hasPasswordError && getActivity() != null) {
                    showErrorDialog(R.string.error_password);
                } else {
                    dismiss();
                }
            }
        }.execute();
    }

    /**
     * Only the overwrite button gives true. The skip button, or no checked button (-1), gives
     * false.
     */
    private boolean isOverWrite () {
        int selectId = mOverwriteRadioGroup.getCheckedRadioButtonId();
        int skip = R.id.extract_skip_exist;
        int overwrite = R.id.extract_overwirte;
        if (selectId == skip) {
            return false;
        } else if (selectId == overwrite) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Request code for the folder browser; onActivityResult checks for the same value.
     */
    private static int SELECT_EXTRA_DESTNATION = 99;

    /**
     * Opens SelectionActivity in folder-selection mode, rooted at the paths from
     * Common.getRootArrayList. When this dialog is nested in another fragment, the parent starts
     * the activity, so the result is delivered to the parent's onActivityResult.
     */
    private void selectFolder() {
        Bundle bundle = new Bundle();
        ArrayList<String> paths = Common.getRootArrayList();
        bundle.putInt("destination", 2);
        bundle.putStringArrayList("browse_path", paths);
        bundle.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        Intent intent = new Intent(getActivity(), SelectionActivity.class);
        intent.putExtras(bundle);
        if (getParentFragment() != null)
            getParentFragment().startActivityForResult(intent, SELECT_EXTRA_DESTNATION);
        else
            startActivityForResult(intent, SELECT_EXTRA_DESTNATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not checked. Any returned Intent with this request code and a non-empty
        // "browse_path" replaces the destination, and super is called in every case.
        if (data != null) {
            if (requestCode == SELECT_EXTRA_DESTNATION) {
                String selectedFolder = data.getStringExtra("browse_path");
                if (!TextUtils.isEmpty(selectedFolder))
                    mDestFolderTextView.setText(selectedFolder);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
