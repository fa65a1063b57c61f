/*
 * Collects archive options for a non-empty list of resource items in a dialog and queues a
 * Compress command on BackgroundTaskService. The items arrive through newInstance() as fragment
 * arguments, and onCreate() builds the three option adapters. onViewCreated() binds the views and
 * calls setupViews(), which prefills the archive name and attaches all listeners. The three
 * selection indices are shared between the option pickers and createArchive(). Pressing OK checks
 * the name, any invalid characters and the password, in that order, before the archive is created
 * and the dialog dismissed.
 */
package com.zalvono.DSfile;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.command.Compress;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Before use this class, make sure to use newInstance() to set items.
 */
public class CompressFragment extends BasicDialogFragment {
    
    /**
     * Passwords longer than this many characters are rejected by validPassword(), which also
     * substitutes this value into the error text.
     */
    private static final int MAX_PASWWORD_SIZE = 127;
    
    private TextView mOK;
    private TextView mCancel;

    private EditText mArchiveNameEditText;
    private TextView mCompressLevelTextView;
    private TextView mCompressFormatTextView;
    private TextView mUpdateModeTextView;
    
    private CompoundButton mIsHavePasswordSwitch;
    private EditText mPasswordEditText;
    private EditText mPasswordConfirmEditText; 
    
    private ImageView mCompressLevelImageView;
    private ImageView mCompressFormatImageView;
    private ImageView mUpdateModeImageView;
    
    /**
     * The adapters supply the display labels both for the picker dialogs and for the summary
     * TextViews.
     */
    private ArrayAdapter<String> mLevelAdapter;
    private ArrayAdapter<String> mFormatAdapter;
    private ArrayAdapter<String> mUpdateModeAdapter;
    
    /**
     * Indices into the adapters. The level and update-mode indices also index the matching "_key"
     * string arrays in createArchive(), so each key array must list its entries in the same order
     * as its display array.
     */
    private int mLevelSelected;
    private int mFormatSelected;
    private int mUpdateModeSelected;

    /**
     * Set through newInstance() and kept in the fragment arguments. setupViews() reads element 0,
     * so the list must be non-empty.
     */
    private List<ResourceItem> mItems;
    
    /**
     * The items are copied into an ArrayList so the value stored in the Bundle is Serializable,
     * whatever List implementation the caller passes.
     */
    public static CompressFragment newInstance(List<ResourceItem> items) {
        CompressFragment fragment = new CompressFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", new ArrayList<ResourceItem>(items));
        fragment.setArguments(args);
        return fragment;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The unchecked cast relies on newInstance() having stored an ArrayList of ResourceItem
        // under "items".
        mItems = (List<ResourceItem>) getArguments().getSerializable("items");

        // All three adapters use the same dropdown row layout, and their labels come from
        // string-array resources.
        mLevelAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_compress_level));
        mFormatAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_compress_format));
        mUpdateModeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_update_mode));

        // Default selected items.
        mLevelSelected = 2;
        mFormatSelected = 0;
        mUpdateModeSelected = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compress_options, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mArchiveNameEditText = (EditText) view.findViewById(R.id.editText_archive_name);
        mCompressLevelTextView = (TextView) view.findViewById(R.id.compress_level_content);
        mCompressFormatTextView = (TextView) view.findViewById(R.id.compress_format_content);
        mUpdateModeTextView = (TextView) view.findViewById(R.id.update_mode_content);

        mIsHavePasswordSwitch = (CompoundButton) view.findViewById(R.id.toggle_is_password);
        mPasswordEditText = (EditText) view.findViewById(R.id.password_first);
        mPasswordConfirmEditText = (EditText) view.findViewById(R.id.password_second);
        
        mCompressLevelImageView = (ImageView) view.findViewById(R.id.image_compression_level);
        mCompressFormatImageView = (ImageView) view.findViewById(R.id.image_compression_format);
        mUpdateModeImageView = (ImageView) view.findViewById(R.id.image_update_mode);
        
        mOK = (TextView) view.findViewById(R.id.btn_done);
        mCancel = (TextView) view.findViewById(R.id.btn_cancel);

        setupViews();

        // The summary labels start from the default indices set in onCreate(); for example, index
        // 2 shows the third compression-level label.
        mCompressLevelTextView.setText((CharSequence) mLevelAdapter.getItem(mLevelSelected));
        mCompressFormatTextView.setText((CharSequence) mFormatAdapter.getItem(mFormatSelected));
        mUpdateModeTextView.setText((CharSequence) mUpdateModeAdapter.getItem(mUpdateModeSelected));
        // The switch starts off and both password fields start hidden, which matches what the
        // checked-change listener shows for the unchecked state.
        mIsHavePasswordSwitch.setChecked(false);
        mPasswordEditText.setVisibility(View.GONE);
        mPasswordConfirmEditText.setVisibility(View.GONE);
    }

    private void setupViews() {
        String archiveName;
        // A single item names the archive after its own title. A FileItem has its extension
        // stripped, so "report.txt" becomes "report", while other item types keep the full title.
        // With several items, the name comes from the parent folder of the first item's href.
        if (mItems.size() == 1) {
            ResourceItem item = mItems.get(0);
            archiveName = item.getTitle();
            if (item instanceof FileItem) {
                archiveName = Utils.getNameWithoutExt(archiveName);
            }
        } else {
            archiveName = Utils.getParentFolderName(mItems.get(0).getHref());
        }
        mArchiveNameEditText.setText(archiveName);

        mCompressLevelImageView.setOnClickListener(mCompressLevelListener);
        mCompressFormatImageView.setOnClickListener(mCompressFormatListener);
        mUpdateModeImageView.setOnClickListener(mUpdateModeListener);
        
        // The two password fields are shown only while the switch is on, and validPassword() reads
        // them only in that case.
        mIsHavePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    mPasswordEditText.setVisibility(View.VISIBLE);
                    mPasswordConfirmEditText.setVisibility(View.VISIBLE);
                } else {
                    mPasswordEditText.setVisibility(View.GONE);
                    mPasswordConfirmEditText.setVisibility(View.GONE);
                }
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names longer than 238 characters are rejected before any other check runs.
                if (mArchiveNameEditText.getText().length() > 200 + 38) {
                    showErrorDialog(R.string.compress_error_long_name);
                    return;
                }
                // A non-empty result from checkWebApiInvalidChar is used directly as the error
                // message.
                String invalidChar = Common.checkWebApiInvalidChar(mArchiveNameEditText.getText().toString(), false);
                if (!"".equals(invalidChar)) {
                    showErrorDialog(invalidChar);
                    return;
                }
                if (!validPassword()) {
                    return;
                }

                // createArchive() reads the view contents and resources, so it must run before
                // dismiss().
                createArchive();
                dismiss();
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
     * Each of the three picker listeners opens a list dialog over its adapter. Tapping row `which`
     * stores that index and copies the row's label into the summary TextView.
     */
    private View.OnClickListener mCompressLevelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.archive_compression_level)
            .setAdapter(mLevelAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mLevelSelected = which;
                    mCompressLevelTextView.setText((CharSequence) mLevelAdapter.getItem(mLevelSelected));
                }
            })
            .show();
        }
    };

    /**
     * The chosen label also becomes the archive's file extension, because createArchive() reads it
     * back from mCompressFormatTextView.
     */
    private View.OnClickListener mCompressFormatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.archive_compression_format)
            .setAdapter(mFormatAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mFormatSelected = which;
                    mCompressFormatTextView.setText((CharSequence) mFormatAdapter.getItem(mFormatSelected));
                }
            })
            .show();
        }
    };

    private View.OnClickListener mUpdateModeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(getActivity())
            .setTitle(R.string.archive_update_mode)
            .setAdapter(mUpdateModeAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mUpdateModeSelected = which;
                    mUpdateModeTextView.setText((CharSequence) mUpdateModeAdapter.getItem(mUpdateModeSelected));
                }
            })
            .show();
        }
    };

    /**
     * Returns true at once when the password switch is off, whatever the fields contain. Otherwise
     * it checks, in order, for an empty password, a password over MAX_PASWWORD_SIZE characters,
     * and a mismatch with the confirmation field. The first failing check shows its own error
     * dialog and yields false.
     */
    private boolean validPassword() {
        String password = mPasswordEditText.getText().toString();
        boolean validated = true;
        if (!mIsHavePasswordSwitch.isChecked()) {
            validated = true;
        } else if (TextUtils.isEmpty(password)) { 
            String errMsg = getString(R.string.cannot_be_empty).replace("[__TAG__]", getString(R.string.login_password));
            showErrorDialog(errMsg);
            validated = false;
        } else if (password.length() > MAX_PASWWORD_SIZE) {
            String errMsg = getString(R.string.error_password_maxlen).replace("_LEN_", String.valueOf(MAX_PASWWORD_SIZE));
            showErrorDialog(errMsg);
            validated = false;
        } else if (!password.equals(mPasswordConfirmEditText.getText().toString())){
            showErrorDialog(R.string.error_repassword);
            validated = false;
        }
        return validated;
    }

    /**
     * Builds a Compress command from the current selections and hands it to BackgroundTaskService.
     */
    private void createArchive() {
        // Level and update mode are sent as key strings looked up by index, while the format is
        // sent as its displayed label.
        String level = getResources().getStringArray(R.array.archive_compress_level_key)[mLevelSelected];
        String format = (String) mCompressFormatTextView.getText();
        String updateMode = getResources().getStringArray(R.array.archive_update_mode_key)[mUpdateModeSelected];
        // A null password is passed when the switch is off, even if the fields still hold text.
        String password = mIsHavePasswordSwitch.isChecked() ? mPasswordEditText.getText().toString() : null;
        String concatedPath = createConCatedPath(mItems);
        // The archive is written beside the first item. For example, with the name "photos" and
        // the format label "zip", the path ends in "/photos.zip" under the directory
        // Utilities.getDirPath derives from that item's cleaned href.
        String destination = Utilities.getDirPath(Utilities.removeRedundantPath(mItems.get(0).getHref()))
                + "/" + mArchiveNameEditText.getText().toString() + "." + format;
        Compress compress = new Compress(getPathList(mItems), concatedPath, destination, level, updateMode, format, password);
        // When no service instance exists, the command is neither queued nor run.
        if (BackgroundTaskService.getInstance() != null) {
            BackgroundTaskService.getInstance().addCommand(compress);
            // exec() runs on an AsyncTask background thread. An IOException from it is only
            // printed, and the dialog is not told about it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        BackgroundTaskService.getInstance().exec();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

            }.execute();
        }
    }
    
    /**
     * Joins every item's href with commas, so hrefs "/a" and "/b" become "/a,/b".
     */
    private String createConCatedPath(List<ResourceItem> items) {
        StringBuilder sb = new StringBuilder();
        for (ResourceItem i : items) {
            sb.append(i.getHref());
            sb.append(",");
        }
        // Drops the trailing comma. With an empty list, this call would be deleteCharAt(-1) and
        // would throw, so callers pass the non-empty mItems.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Returns the same hrefs as createConCatedPath(), but as a list in item order.
     */
    private List<String> getPathList(List<ResourceItem> items) {
        List<String> pathList = new ArrayList<String>();
        for (ResourceItem i : items) {
            pathList.add(i.getHref());
        }
        return pathList;
    }
}
