/*
 * Shows a dialog where the user sets the archive name, compression level, format, update mode and
 * an optional password for a list of resource items, then queues a Compress command on the
 * background task service. The item list arrives through the arguments; onCreate builds the three
 * option adapters and default indexes, and onViewCreated finds the views, calls setupViews, then
 * shows the current choices. Each option's image opens a list dialog that writes back both the
 * chosen index and the shown label. OK runs the name, character and password checks in order, and
 * only when all pass does it build the archive and close the dialog.
 */
package com.zalvono.DSfile.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.BasicDialogFragment;
import com.zalvono.DSfile.command.Compress;
import com.zalvono.DSfile.item.resource.FileItem;
import com.zalvono.DSfile.item.resource.ResourceItem;
import com.zalvono.DSfile.util.Common;
import com.zalvono.DSfile.util.FileUtil;
import com.zalvono.lib.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class CompressFragment extends BasicDialogFragment{
    /**
     * Upper bound checked in validPassword; a 128-character password is rejected, and this limit
     * is put into the error text.
     */
    private static final int MAX_PASWWORD_SIZE = 127;
    private static final String KEY_ITEMS = "items";

    /**
     * Items to compress, read from the arguments in onCreate; element 0 supplies the default name
     * and the destination folder.
     */
    private List<ResourceItem> mItems;

    private ArrayAdapter<String> mLevelAdapter;
    private ArrayAdapter<String> mFormatAdapter;
    private ArrayAdapter<String> mUpdateModeAdapter;
    /**
     * Indexes into the option adapters. The level and update mode indexes also pick entries of
     * parallel key arrays in createArchive, so each display array and its key array must list the
     * same options in the same order.
     */
    private int mLevelSelected;
    private int mFormatSelected;
    private int mUpdateModeSelected;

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

    private TextView mOK;
    private TextView mCancel;


    private View.OnClickListener mCompressLevelListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.archive_compression_level)
                    .setAdapter(mLevelAdapter, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Storing the index keeps the key lookup in createArchive in step with
                            // the label set on the next line.
                            mLevelSelected = which;
                            mCompressLevelTextView.setText(mLevelAdapter.getItem(mLevelSelected));
                        }})
                    .show();
        }
    };

    private View.OnClickListener mCompressFormatListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.archive_compression_format)
                    .setAdapter(mFormatAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // createArchive uses the label text, not this index, as both the file
                            // extension and the format sent to the command.
                            mFormatSelected = which;
                            mCompressFormatTextView.setText(mFormatAdapter.getItem(mFormatSelected));
                        }
                    })
                    .show();
        }
    };

    private View.OnClickListener mUpdateModeListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.archive_update_mode)
                    .setAdapter(mUpdateModeAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index later picks the matching entry of archive_update_mode_key
                            // in createArchive.
                            mUpdateModeSelected = which;
                            mUpdateModeTextView.setText(mUpdateModeAdapter.getItem(mUpdateModeSelected));
                        }
                    })
                    .show();
        }
    };

    /**
     * The list is kept in the arguments, so a recreated dialog gets it back, and must hold at
     * least one item, since setupViews and createArchive read element 0.
     */
    public static CompressFragment newInstance(List<ResourceItem> items) {
        CompressFragment f = new CompressFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList so that a Serializable list goes into the bundle whatever List
        // type the caller passed.
        args.putSerializable(KEY_ITEMS, new ArrayList<>(items));
        f.setArguments(args);
        return f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is unchecked; the list comes back from the arguments bundle, including after
        // the fragment is recreated.
        mItems = (List<ResourceItem>) requireArguments().getSerializable(KEY_ITEMS);

        // Each adapter lists one resource string array, and the positions chosen in the dialogs
        // index that array and, for level and update mode, the matching key array.
        mLevelAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_compress_level));
        mFormatAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_compress_format));
        mUpdateModeAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.archive_update_mode));

        //set default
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

        mArchiveNameEditText = view.findViewById(R.id.editText_archive_name);
        mCompressLevelTextView = view.findViewById(R.id.compress_level_content);
        mCompressFormatTextView = view.findViewById(R.id.compress_format_content);
        mUpdateModeTextView = view.findViewById(R.id.update_mode_content);
        mIsHavePasswordSwitch = view.findViewById(R.id.toggle_is_password);
        mPasswordEditText = view.findViewById(R.id.password_first);
        mPasswordConfirmEditText = view.findViewById(R.id.password_second);

        mCompressLevelImageView = view.findViewById(R.id.image_compression_level);
        mCompressFormatImageView = view.findViewById(R.id.image_compression_format);
        mUpdateModeImageView = view.findViewById(R.id.image_update_mode);

        mOK = view.findViewById(R.id.btn_done);
        mCancel= view.findViewById(R.id.btn_cancel);

        // setupViews uses the fields found above, so it must run after all the findViewById calls.
        setupViews();

        //init title
        mCompressLevelTextView.setText(mLevelAdapter.getItem(mLevelSelected));
        mCompressFormatTextView.setText(mFormatAdapter.getItem(mFormatSelected));
        mUpdateModeTextView.setText(mUpdateModeAdapter.getItem(mUpdateModeSelected));
        // The password fields start hidden, matching the unchecked switch; the listener set in
        // setupViews shows and hides them from then on.
        mIsHavePasswordSwitch.setChecked(false);
        mPasswordEditText.setVisibility(View.GONE);
        mPasswordConfirmEditText.setVisibility(View.GONE);
    }

    private void setupViews() {
        // init archive name
        String name;
        // With one item, the default name is its title, minus the extension when it is a FileItem;
        // with several, it is the parent folder name taken from the first item's href.
        if (mItems.size() == 1) {
            ResourceItem item = mItems.get(0);
            name = item.getTitle();
            if (item instanceof FileItem){
                name = FileUtil.getNameWithoutExt(name);
            }
        } else {
            name = FileUtil.getParentFolderName(mItems.get(0).getHref());
        }
        mArchiveNameEditText.setText(name);

        // setup listener
        mCompressLevelImageView.setOnClickListener(mCompressLevelListener);
        mCompressFormatImageView.setOnClickListener(mCompressFormatListener);
        mUpdateModeImageView.setOnClickListener(mUpdateModeListener);
        // Shows both password fields only while the switch is on; validPassword also ignores their
        // contents when it is off.
        mIsHavePasswordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mPasswordEditText.setVisibility(View.VISIBLE);
                    mPasswordConfirmEditText.setVisibility(View.VISIBLE);
                } else {
                    mPasswordEditText.setVisibility(View.GONE);
                    mPasswordConfirmEditText.setVisibility(View.GONE);
                }
            }
        });

        // setup button ok and cancel
        mOK.setOnClickListener(new View.OnClickListener() {
            // The checks run in order, and the first failure shows an error dialog and returns,
            // leaving this dialog open for correction; a 239-character name is rejected at the
            // first check.
            @Override
            public void onClick(View view) {
                // check archive name length is at most 238
                if (mArchiveNameEditText.getText().length() > 238) {
                    showErrorDialog(R.string.compress_error_long_name);
                    return;
                }
                // check archive name has invalid characters
                String errStr = Common.checkWebApiInvalidChar(
                        mArchiveNameEditText.getText().toString(), false);
                // checkWebApiInvalidChar reports problems as message text, and an empty string
                // means the name passed.
                if (!("".equals(errStr))) {
                    showErrorDialog(errStr);
                    return;
                }

                // check password
                if (!validPassword()) {
                    return;
                }

                // createArchive reads the views and selection fields, so it runs before dismiss.
                createArchive();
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

    private boolean validPassword() {
        // When the switch is off the fields are read but never checked, so leftover text in hidden
        // fields cannot block compression.
        String password = mPasswordEditText.getText().toString();
        String password_2 = mPasswordConfirmEditText.getText().toString();
        if (!mIsHavePasswordSwitch.isChecked()) {
            return true;
        }
        // The checks go in the order empty, too long, then mismatch, each with its own message; an
        // empty first field is reported even when the confirmation is also empty.
        if (TextUtils.isEmpty(password)) {
            String errText = getString(R.string.cannot_be_empty)
                    .replace("[__TAG__]", getString(R.string.login_password));
            showErrorDialog(errText);
           return false;
        }
        if (password.length() > MAX_PASWWORD_SIZE) {
            String errText = getString(R.string.error_password_maxlen)
                    .replace("_LEN_", String.valueOf(MAX_PASWWORD_SIZE));
            showErrorDialog(errText);
            return false;
        }
        if (!password.equals(password_2)) {
            showErrorDialog(R.string.error_repassword);
            return false;
        }
        return true;
    }

    private void createArchive() {
        // The key comes from the parallel key array at the chosen index; for example, the default
        // index 2 picks the third key.
        String level = getResources().getStringArray(R.array.archive_compress_level_key)[mLevelSelected];
        // The shown format label serves as both the file extension and the format argument.
        String format = (String)mCompressFormatTextView.getText();
        String update_mode = getResources().getStringArray(R.array.archive_update_mode_key)[mUpdateModeSelected];
        // null means no password; otherwise the text is passed exactly as typed.
        String password = mIsHavePasswordSwitch.isChecked() ?
                mPasswordEditText.getText().toString() : null ;
        // path joins all hrefs with commas, while getPathList passes the same hrefs as a list, and
        // both go to the Compress command.
        String path = createConCatedPath(mItems);
        // The destination directory comes from Utilities.getDirPath on the first item's href with
        // its trailing slash removed; for example, the name docs with the format label zip gives a
        // path ending in /docs.zip.
        String destPath = Utilities.getDirPath(FileUtil.getPathWithoutSlashSuffix(mItems.get(0).getHref()))
                + "/" +  mArchiveNameEditText.getText().toString() + "." + format;

        Compress compressCommand = new Compress(
                getPathList(mItems), path,
                destPath, level, update_mode, format, password);
        // With no running service the command is neither queued nor run, yet the OK handler still
        // closes the dialog.
        if (BackgroundTaskService.getInstance() != null) {
            BackgroundTaskService.getInstance().addCommand(compressCommand);
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected Exception doInBackground(Void... voids) {
                    try {
                        // exec runs on a worker thread. SSL handshake and peer verification
                        // failures are returned so that onPostExecute can act on them on the main
                        // thread, while any other IOException only prints a stack trace.
                        BackgroundTaskService.getInstance().exec();
                    } catch (SSLHandshakeException | SSLPeerUnverifiedException e) {
                        return e;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Exception exception) {
                    if (exception != null) {
                        // handleCertificateException is given createArchive as the action to
                        // rerun, which rebuilds and requeues the command from the current view
                        // state.
                        handleCertificateException(exception, () -> createArchive());
                    }
                }
            }.execute();
        }
    }

    private String createConCatedPath(final List<ResourceItem> items) {
        StringBuilder stringBuilder = new StringBuilder();
        for(ResourceItem item: items) {
            stringBuilder.append(item.getHref()).append(",");
        }
        // Drops the trailing comma, so hrefs /a and /b give /a,/b. The list must be non-empty,
        // since on an empty builder length() - 1 is -1 and deleteCharAt throws.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);

        return  stringBuilder.toString();
    }

    private List<String> getPathList(List<ResourceItem> items) {
        // Keeps the same item order as createConCatedPath, with one href per item.
        List<String> pathList = new ArrayList<>();
        for (ResourceItem item: items) {
            pathList.add(item.getHref());
        }

        return pathList;
    }
}
