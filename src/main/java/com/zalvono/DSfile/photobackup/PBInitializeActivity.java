/*
 * Collects photo-backup settings from the user and saves them through PBConfig when Done is
 * pressed. onCreate reads the saved source mode and folder sets, builds the views, then counts
 * restorable files in the background to decide whether the restore option is offered. The
 * source-folder button either switches to a built-in mode and recomputes the default folder set in
 * the background, or launches PBChooseSourceActivity, whose result replaces the custom set. The
 * destination button launches SelectionActivity, whose result enables Done. Done writes the
 * collected values back, then seeds or clears BackupRecordsUtil depending on the chosen radio
 * button, and finishes with RESULT_OK.
 */
package com.zalvono.DSfile.photobackup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.zalvono.DSfile.Common;
import com.zalvono.DSfile.R;
import com.zalvono.DSfile.SelectionActivity;
import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.DSfile.app.AbsBasicFragment;
import com.zalvono.DSfile.util.KtUtils;
import com.zalvono.DSfile.widget.UnCancelableAsyncTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PBInitializeActivity extends ToolbarActivity
{
    private static final String LOG_NAME = PBInitializeActivity.class.getSimpleName();
    /**
     * Request codes let onActivityResult tell the destination picker's result from the
     * custom-folder chooser's result.
     */
    private static final int REQUEST_CHOOSE_DEST = 0;
    private static final int REQUEST_CUSTOMIZE_BACKUP_FOLDERS = 1;

    private RadioGroup rgRecoverSetting;
    private TextView destText;
    private TextView configText;
    private CheckBox isOnlyWifi;
    private CheckBox isOnlyPhoto;
    private CheckBox isKeepOrigName;
    /**
     * Read from the launching intent; setPathText uses it to prefill the saved upload folder
     * instead of starting with no destination.
     */
    private boolean isRecoverMode = false;
    /**
     * Kept in step with the Done button's enabled state by setIsDestinationSelected.
     */
    private boolean isDestinationSelected = false;

    /**
     * Source mode as stored by PBConfig; in this class 3 means the custom folder list and 2 adds
     * the non-DCIM folders to the default DCIM set.
     */
    private int sourceTargetConfig;
    /**
     * Effective folder set saved as the backup source on Done; for custom mode it is the custom
     * folders plus, if chosen, the DCIM folders.
     */
    private Set<String> externalSourceFolders;
    private Set<String> externalCustomSourceFolders;
    private boolean customSourceDCIMChecked;

    private RadioButton rbRestore;
    private RadioButton rbFromNow;
    private RadioButton rbUploadAll;
    private TextView tvLastUploadStat; 
    private TextView tvDoneBtn;
    private View changeFolderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_backup_init);
        // Must be read before setupViews, because setPathText inside it depends on this flag.
        isRecoverMode = getIntent().getBooleanExtra("is_recover_mode", false);
        // Runs before setupViews because setConfigText reads the mode and custom folders loaded
        // here.
        initializeCurrentSourceFolders();
        setToolBar(com.zalvono.sylib.gdpr.R.id.toolbar);
        setTitle(R.string.instant_upload);
        setupViews();
        // Runs after setupViews because its completion step touches the restore radio button and
        // the stat text.
        getUploadStat();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like Cancel; the method still returns false for every item.
        if(item.getItemId()==android.R.id.home){
            onCancelClick(null);
        }
        return false;
    }

    private void initializeCurrentSourceFolders() {
        sourceTargetConfig = PBConfig.getBackupSourceMode();
        externalSourceFolders = PBConfig.getBackupFolderSetExternal();
        // An empty saved set is replaced by defaults computed asynchronously, so until the task
        // finishes the field still holds the empty saved set.
        if (externalSourceFolders.size() == 0) {
            initializeDefaultSourceFolders();
        }
        externalCustomSourceFolders = PBConfig.getBackupCustomFolderSetExternal();
        customSourceDCIMChecked = PBConfig.getBackupCustomDCIMChecked();
    }

    private void initializeDefaultSourceFolders() {
        new UnCancelableAsyncTask<Void, Void, Void>(new ProgressDialog(this)) {
            @Override
            protected Void doInBackground(Void... voids) {
                // Folder categorisation runs off the main thread; the result list is indexed by
                // the PBUtils category constants.
                List<Set<String>> rtn = PBUtils.categorizeAllFolders();
                // A fresh set is assigned rather than clearing the old one, so a set held
                // elsewhere is not changed.
                externalSourceFolders = new HashSet<>();
                externalSourceFolders.addAll(rtn.get(PBUtils.DCIM_EXTERNAL));  // default source folders
                // Mode 2 adds the non-DCIM folders on top of the DCIM ones; every other mode keeps
                // only the DCIM folders.
                if (sourceTargetConfig == 2) {
                    externalSourceFolders.addAll(rtn.get(PBUtils.NON_DCIM_EXTERNAL));  // add rest of the folders if user choose backup all storages
                }
                return null;
            }
        }.execute();
    }

    private void setConfigText() {
        // Custom mode shows the chosen folder names instead of a mode label.
        if (sourceTargetConfig == 3) {
            List<String> folderNames = new ArrayList<>();
            for (final String externalPath : externalCustomSourceFolders) {
                folderNames.add(PBUtils.getFolderNameOfFolderPath(externalPath));
            }
            // Names are sorted case-insensitively before DCIM is inserted, so DCIM always comes
            // first: names Zoo and apple with DCIM checked give "DCIM, apple, Zoo".
            Collections.sort(folderNames, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            if (customSourceDCIMChecked) {
                folderNames.add(0, "DCIM");
            }
            StringBuilder sb = new StringBuilder();
            // An empty custom selection with DCIM unchecked leaves the label blank.
            if (folderNames.size() > 0) {
                sb.append(folderNames.get(0));

                for (int i = 1; i < folderNames.size(); ++i) {
                    sb.append(", ");
                    sb.append(folderNames.get(i));
                }
            }

            configText.setText(sb);
        } else {
            // Other modes show the label that PBConfig maps from the mode number.
            configText.setText(PBConfig.mapBackupConfigIntToString(sourceTargetConfig));
        }
    }

    private void setupViews() {
        destText = (TextView) findViewById(R.id.tv_dest_folder);

        findViewById(R.id.btn_change_dest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChoosePathClick(v);
            }
        });

        tvLastUploadStat = (TextView) findViewById(R.id.tv_last_upload_stat);
        rgRecoverSetting = (RadioGroup) findViewById(R.id.rg_recover_settings);
        rgRecoverSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int id) {
                // The listener only fires after setupViews has finished, so changeFolderButton is
                // already assigned when it runs.
                switch (id) {
                    case R.id.rb_restore:
                        // if reset to restore mode, should re-init the folder set
                        // and saved folder set will be overwrite
                        initializeCurrentSourceFolders();
                        setConfigText();
                        changeFolderButton.setEnabled(false);
                        changeFolderButton.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.rb_from_now:
                    case R.id.rb_upload_all:
                        changeFolderButton.setEnabled(true);
                        changeFolderButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        rbRestore = (RadioButton) findViewById(R.id.rb_restore);
        rbFromNow = (RadioButton) findViewById(R.id.rb_from_now);
        rbUploadAll = (RadioButton) findViewById(R.id.rb_upload_all);

        isOnlyWifi = (CheckBox) findViewById(R.id.upload_only_wifi);
        isOnlyPhoto = (CheckBox) findViewById(R.id.upload_only_photo);
        isKeepOrigName = (CheckBox) findViewById(R.id.keep_orig_name);
        // Checkboxes start from the saved preferences, so Done rewrites them unchanged unless the
        // user toggles them.
        isOnlyWifi.setChecked(PBConfig.getUploadWifiPref());
        isOnlyPhoto.setChecked(PBConfig.getUploadPhotoOnlyPref());
        isKeepOrigName.setChecked(PBConfig.getKeepOrigNamePref());

        configText = (TextView) findViewById(R.id.config);
        // Needs configText assigned on the line above.
        setConfigText();
        changeFolderButton = findViewById(R.id.btn_change_src);
        changeFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PBInitializeActivity.this);
                builder.setTitle(R.string.choose_folder);
                final String[] items = new String[]{
                        getString(R.string.backup_dcim),
                        getString(R.string.backup_all),
                        getString(R.string.backup_custom)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen label is mapped back to a mode number, which relies on these
                        // labels matching PBConfig's own mapping.
                        final int configInt = PBConfig.mapBackupConfigStringToInt(items[which]);
                        if (configInt == 3) {
                            // The current custom selection is passed in, with the folder set
                            // serialised by PBConfig.SetToString, so the chooser opens with it
                            // preselected.
                            Intent intent = new Intent(PBInitializeActivity.this, PBChooseSourceActivity.class); // launch customized folder selection activity

                            // put current customized backup folders to intent
                            intent.putExtra("initial_dcim", customSourceDCIMChecked);
                            intent.putExtra("initial_external",
                                    PBConfig.SetToString(externalCustomSourceFolders));

                            startActivityForResult(intent, REQUEST_CUSTOMIZE_BACKUP_FOLDERS);
                        } else {
                            // reset current source backup folders to default
                            sourceTargetConfig = configInt;
                            setConfigText();
                            initializeDefaultSourceFolders();
                        }
                    }
                });
                builder.create().show();
            }
        });

        ((TextView) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        tvDoneBtn = (TextView) findViewById(R.id.btn_done);
        // Done first shows the power-setting hint, and onOkClick runs only through its callback.
        tvDoneBtn.setOnClickListener(v -> KtUtils.showPowerSettingHint(this, () -> onOkClick(v)));

        // Called last because setIsDestinationSelected uses tvDoneBtn, which is only assigned just
        // above.
        setPathText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is ignored, keeping the previous destination and folder choices.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_DEST) {
                String path = data.getStringExtra("browse_path");
                // An empty returned path resets the label to the no-folder text and disables Done.
                if (TextUtils.isEmpty(path)) {
                    destText.setText(R.string.str_no_choose_folder);
                    setIsDestinationSelected(false);
                } else {
                    destText.setText(path);
                    setIsDestinationSelected(true);
                }
            } else if (requestCode == REQUEST_CUSTOMIZE_BACKUP_FOLDERS) {
                // when uses select back up folders
                sourceTargetConfig = 3;
                // The custom set is rebuilt from the serialised extra; a missing DCIM extra counts
                // as checked.
                externalCustomSourceFolders = PBConfig.StringToSet(data.getStringExtra("updated_external"));
                customSourceDCIMChecked = data.getBooleanExtra("updated_dcim", true);

                // The effective set is rebuilt in place from the custom folders, with the DCIM
                // folders added when DCIM was chosen; categorizeAllFolders runs on the main thread
                // here.
                externalSourceFolders.clear();
                externalSourceFolders.addAll(externalCustomSourceFolders);
                List<Set<String>> rtn = PBUtils.categorizeAllFolders();
                if (customSourceDCIMChecked) {
                    externalSourceFolders.addAll(rtn.get(PBUtils.DCIM_EXTERNAL));
                }
                setConfigText();
            }
        }
    }

    private void setPathText(){
        String uploadFolder = PBConfig.getUploadFolder();
        // Only recover mode with a non-empty saved folder prefills the destination; otherwise the
        // user must pick one before Done is enabled.
        if (isRecoverMode && !TextUtils.isEmpty(uploadFolder)) {
            destText.setText(uploadFolder);
            setIsDestinationSelected(true);
        } else {
            destText.setText(R.string.str_no_choose_folder);
            setIsDestinationSelected(false);
        }
    }

    private void selectDest() {
        ArrayList<String> rootArrayList = Common.getRootArrayList();
        Bundle extras = new Bundle();
        Intent intent = new Intent(this, SelectionActivity.class);
        extras.putInt("destination", 4);
        extras.putStringArrayList("browse_path", rootArrayList);
        extras.putString("browse_mode", AbsBasicFragment.BrowseMode.SELECT_FOLDER_MODE.name());
        // The caller's ignore_login value is forwarded, defaulting to -1 when absent.
        extras.putInt("ignore_login", getIntent().getIntExtra("ignore_login",-1));
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CHOOSE_DEST);
    }

    public void onCancelClick(View v) {
        // Cancel saves nothing, so every change made here is discarded.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void onOkClick(View v) {
        // Done is enabled only after a destination is set, so this text is the chosen path rather
        // than the placeholder.
        PBConfig.setUploadFolder(destText.getText().toString());
        PBConfig.setUploadWifiPref(isOnlyWifi.isChecked());
        PBConfig.setUploadPhotoOnlyPref(isOnlyPhoto.isChecked());
        PBConfig.setKeepOrigNamePref(isKeepOrigName.isChecked());
        PBConfig.setBackupSourceMode(sourceTargetConfig);
        PBConfig.setBackupFolderSetExternal(externalSourceFolders);
        PBConfig.setBackupCustomFolderSetExternal(externalCustomSourceFolders);
        PBConfig.setBackupCustomDCIMChecked(customSourceDCIMChecked);

        // The radio choice sets the upload history: from-now seeds records, upload-all clears
        // them, restore leaves them as they are.
        switch (rgRecoverSetting.getCheckedRadioButtonId()) {
            case R.id.rb_from_now:
                // One timestamp is used for every entry, stored both in seconds and in
                // milliseconds.
                final long currTime = System.currentTimeMillis();
                final PBUtils.MediaStoreSource srcs[] = new PBUtils.MediaStoreSource[]{
                        PBUtils.MediaStoreSource.EXTERNAL_IMAGE,
                        PBUtils.MediaStoreSource.EXTERNAL_VIDEO
                };
                // Re-reads the folder set saved above, so the seeded entries match what was just
                // stored.
                final Set<String> folderSet = PBConfig.getBackupFolderSetExternal();
                for (final PBUtils.MediaStoreSource src : srcs) {
                    for (final String userSetId : folderSet) {
                        // One entry per folder per media source, keyed as folder plus "/" plus the
                        // source name; three folders give six entries.
                        BackupRecordsUtil.getInstance().addEntry(
                                userSetId + "/" + src.name(),  // Profile key to distinguish user set and media source
                                currTime/1000,
                                currTime,
                                currTime/1000,
                                "FAKE_MD5",
                                PBUtils.MediaStoreSourceToInt(src),
                                false
                        );
                    }
                }
                break;
            case R.id.rb_upload_all:
                // Clears every backup record, so no earlier upload record remains.
                BackupRecordsUtil.getInstance().clearDB();
                break;
        }

        setResult(Activity.RESULT_OK);
        // Backup is marked active only when the user confirms with Done.
        PBConfig.setBackupActivatedPref(true);
        finish();
    }

    public void onChoosePathClick(View v) {
        selectDest();
    }

    private void setIsDestinationSelected(boolean isSelected) {
        isDestinationSelected = isSelected;
        // The Done button is enabled exactly when a destination is selected.
        tvDoneBtn.setEnabled(isSelected);
    }

    private void getUploadStat() {
        // A value of zero or less means no earlier upload and hides the restore option below.
        final long lastUpdateTime = PBUtils.getLastUploadTime();
        final Date date = new Date(lastUpdateTime);
        final String strLastUpdateTime = DateFormat.getDateTimeInstance().format(date);

        new UnCancelableAsyncTask<Void, Void, Void>(new ProgressDialog(this)) {
            Pair<Integer, Integer> sizePair;

            @Override
            protected Void doInBackground(final Void... params) {
                PBTaskManager taskMgr = PBTaskManager.getInstance(PBInitializeActivity.this);
                // Counting restorable files runs in the background; the pair holds the photo count
                // first and the video count second.
                sizePair = taskMgr.previewRestoreSize();
                return null;
            }

            @Override
            protected void onPostExecute(final Void aVoid) {
                super.onPostExecute(aVoid);
                int countPhoto = sizePair.first;
                int countVideo = sizePair.second;

                // Restore is hidden when there was no earlier upload or both counts are zero, and
                // checking from-now fires the radio listener, which shows the source button.
                if (lastUpdateTime <= 0 || (countPhoto == 0 && countVideo == 0)) {
                    // hide restore option when there is no previous upload or nothing to restore
                    rbRestore.setVisibility(View.GONE);
                    tvLastUploadStat.setVisibility(View.GONE);
                    rbFromNow.setChecked(true);
                } else {
                    String displayText = getString(R.string.str_photo_backup_restore_info_time)
                            .replace("{0}", strLastUpdateTime);

                    // A count of -1 in either slot skips the count line; counts of 50 or more show
                    // as "50+", so 73 photos and 4 videos read "50+" and "4".
                    if (countPhoto != -1 && countVideo != -1) {
                        String displayCountPhoto = (countPhoto >= 50)? "50+" : String.valueOf(countPhoto);
                        String displayCountVideo = (countVideo >= 50)? "50+" : String.valueOf(countVideo);
                        displayText += "\n" + getString(R.string.str_photo_backup_restore_info_file)
                                .replace("{0}", displayCountPhoto)
                                .replace("{1}", displayCountVideo);
                    }

                    rbRestore.setVisibility(View.VISIBLE);
                    tvLastUploadStat.setVisibility(View.VISIBLE);
                    // Checking restore fires the radio listener, which reloads the saved folders
                    // and hides the source button.
                    rbRestore.setChecked(true);
                    tvLastUploadStat.setText(displayText);
                }
            }
        }.execute();
    }
}
