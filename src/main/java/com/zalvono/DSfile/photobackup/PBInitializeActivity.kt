/*
 * Sets up photo backup: the user picks a destination folder, a source-folder mode (DCIM, all or
 * custom), the Wi-Fi, photo-only and name options, and how already-existing media is treated, and
 * Done writes all of it to PBConfig. onCreate loads the saved source settings, wires the views,
 * then previews restorable counts in the background to decide whether the restore choice is
 * offered. Source folder sets are rebuilt on background threads chained through sourceFoldersWork,
 * each joining the one before, so their writes land in start order and the last started wins. The
 * destination and custom-source pickers are separate activities whose results come back through
 * onActivityResult.
 */
package com.zalvono.DSfile.photobackup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.SelectionActivity
import com.zalvono.DSfile.activities.ToolbarActivity
import com.zalvono.DSfile.databinding.ActivityPhotoBackupInitBinding
import com.zalvono.DSfile.util.Common
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.widget.UnCancelableBackgroundWork
import com.zalvono.syphotobackup.item.MediaStoreSource
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class PBInitializeActivity : ToolbarActivity() {

    private lateinit var binding: ActivityPhotoBackupInitBinding
    private lateinit var rgRecoverSetting: RadioGroup
    private lateinit var destText: TextView
    private lateinit var changeFolderButton: View
    private lateinit var tvLastUploadStat: TextView
    private lateinit var rbRestore: RadioButton
    private lateinit var rbFromNow: RadioButton
    private lateinit var rbUploadAll: RadioButton
    private lateinit var isOnlyWifi: CheckBox
    private lateinit var isOnlyPhoto: CheckBox
    private lateinit var isKeepOrigName: CheckBox
    private lateinit var configText: TextView
    private lateinit var tvDoneBtn: TextView
    /**
     * When false, setPathText ignores any saved upload folder, so the user must pick a destination
     * before Done is enabled.
     */
    private var isRecoverMode = false
    /**
     * The mode chosen on this screen; it reaches PBConfig only in onOkClick.
     */
    private var sourceTargetConfig = 0
    /**
     * Resolved folder set that gets persisted; worker threads replace the whole set rather than
     * mutating it.
     */
    private var externalSourceFolders: MutableSet<String> = HashSet()
    /**
     * Only the folders picked in the custom picker, kept apart so the picker can be reopened with
     * them.
     */
    private var externalCustomSourceFolders: MutableSet<String> = HashSet()
    private var customSourceDCIMChecked = false
    /**
     * Most recently started folder computation; each new one joins it first, and onOkClick joins
     * it before saving.
     */
    private var sourceFoldersWork: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPhotoBackupInitBinding.inflate(layoutInflater)
        setContentView(binding.root)
        isRecoverMode = intent.getBooleanExtra("is_recover_mode", false)
        // Must run before setupViews, because setConfigText there reads the mode and custom
        // folders loaded here.
        initializeCurrentSourceFolders()
        setToolBar(R.id.toolbar)
        setTitle(R.string.instant_upload)
        setupViews()
        getUploadStat()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar Up arrow acts like Cancel and reports RESULT_CANCELED.
        if (item.itemId == android.R.id.home) {
            onCancelClick()
        }
        return false
    }

    private fun initializeCurrentSourceFolders() {
        sourceTargetConfig = PBConfig.backupSourceMode
        externalSourceFolders = PBConfig.backupFolderSetExternal
        // An empty saved set means nothing was stored yet, so defaults are built from the mode;
        // until that thread finishes the field stays empty.
        if (externalSourceFolders.size == 0) {
            initializeDefaultSourceFolders()
        }
        externalCustomSourceFolders = PBConfig.backupCustomFolderSetExternal
        customSourceDCIMChecked = PBConfig.backupCustomDCIMChecked
    }

    private fun initializeDefaultSourceFolders() {
        // The mode is copied before the thread starts so later changes to the field cannot alter
        // this computation.
        val mode = sourceTargetConfig
        val previous = sourceFoldersWork
        sourceFoldersWork = thread {
            previous?.join()
            val folders = PhotoBackupUtils.categorizeAllFolders()
            val newFolders: MutableSet<String> = HashSet()
            // Category 0 is always included, whatever the mode.
            newFolders.addAll(folders[0])
            // mode 2 also includes the second folder category
            if (mode == PBConfig.VALUE_BACKUP_SOURCE_ALL) {
                newFolders.addAll(folders[1])
            }
            externalSourceFolders = newFolders
        }
    }

    private fun setConfigText() {
        // mode 3 is the customized folder selection
        if (sourceTargetConfig == PBConfig.VALUE_BACKUP_SOURCE_CUSTOM) {
            val setOfCustomFolders = externalCustomSourceFolders
            // Custom mode shows folder names instead of paths, sorted case-insensitively, with
            // DCIM prepended; folders named Zeta and alpha with DCIM checked give "DCIM, alpha,
            // Zeta".
            val folderNameList: MutableList<String> = setOfCustomFolders.map {
                PhotoBackupUtils.getFolderNameOfFolderPath(it)
            }.toMutableList()

            if (folderNameList.size > 1) {
                folderNameList.sortBy { it.lowercase(Locale.getDefault()) }
            }

            if (customSourceDCIMChecked) {
                folderNameList.add(0, "DCIM")
            }
            configText.text = folderNameList.joinToString(", ")
        } else {
            // Non-custom modes show the label PBConfig maps from the mode number.
            configText.text = PBConfig.mapBackupConfigIntToString(sourceTargetConfig)
        }
    }

    private fun setupViews() {
        destText = binding.tvDestFolder
        binding.btnChangeDest.setOnClickListener { onChoosePathClick() }
        tvLastUploadStat = binding.tvLastUploadStat
        rgRecoverSetting = binding.rgRecoverSettings
        // Choosing restore reloads the saved source settings, dropping unsaved source choices, and
        // hides the change button; INVISIBLE keeps its layout space.
        rgRecoverSetting.setOnCheckedChangeListener { _, checkedId ->
            when(checkedId) {
                R.id.rb_upload_all, R.id.rb_from_now -> {
                    changeFolderButton.isEnabled = true
                    changeFolderButton.visibility = View.VISIBLE
                }
                R.id.rb_restore -> {
                    initializeCurrentSourceFolders()
                    setConfigText()
                    changeFolderButton.isEnabled = false
                    changeFolderButton.visibility = View.INVISIBLE
                }
            }
        }
        rbRestore = binding.rbRestore
        rbFromNow = binding.rbFromNow
        rbUploadAll = binding.rbUploadAll
        isOnlyWifi = binding.uploadOnlyWifi
        isOnlyPhoto = binding.uploadOnlyPhoto
        isKeepOrigName = binding.keepOrigName
        configText = binding.config
        isOnlyWifi.isChecked = PBConfig.uploadWifiOnly
        isOnlyPhoto.isChecked = PBConfig.uploadPhotoOnly
        isKeepOrigName.isChecked = PBConfig.keepOrigName

        setConfigText()
        changeFolderButton = binding.btnChangeSrc
        changeFolderButton.setOnClickListener {
            // The chosen label is turned back into a mode by mapBackupConfigStringToInt, so these
            // labels must match what that mapping expects.
            val ss = arrayOf(
                getString(R.string.backup_dcim),
                getString(R.string.backup_all),
                getString(R.string.backup_custom)
            )

            AlertDialog.Builder(this)
                .setTitle(R.string.choose_folder)
                .setItems(ss) { _, i ->
                    val mode = PBConfig.mapBackupConfigStringToInt(ss[i])
                    // Custom mode does not change sourceTargetConfig here; it is set only when the
                    // picker returns RESULT_OK with data, and the current custom choice is passed
                    // in as its starting state.
                    if (mode == PBConfig.VALUE_BACKUP_SOURCE_CUSTOM) {
                        val intent = Intent(this, PBChooseSourceActivity::class.java).apply {
                            putExtra("initial_dcim", customSourceDCIMChecked)
                            putExtra("initial_external", PBConfig.setToString(externalCustomSourceFolders))
                        }
                        startActivityForResult(intent, REQUEST_CUSTOMIZE_BACKUP_FOLDERS)
                    } else {
                        // Other modes take effect at once, and the default folder set is rebuilt
                        // for them.
                        sourceTargetConfig = mode
                        setConfigText()
                        initializeDefaultSourceFolders()
                    }
                }
                .show()
        }

        binding.selectionModeBottom.btnCancel.setOnClickListener { onCancelClick() }

        tvDoneBtn = binding.selectionModeBottom.btnDone
        // Utils shows the power-setting hint first; onOkClick runs only through its callback.
        tvDoneBtn.setOnClickListener{ Utils.showPowerSettingHint(this) { onOkClick() } }

        setPathText()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A missing result intent is ignored even on RESULT_OK, leaving all state unchanged.
        if (data == null) {
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CHOOSE_DEST -> {
                    val dest = data.getStringExtra("browse_path")
                    // An empty returned path counts as no choice and disables Done.
                    if (dest.isNullOrEmpty()) {
                        destText.setText(R.string.str_no_choose_folder)
                        setIsDestinationSelected(false)
                    } else {
                        destText.text = dest
                        setIsDestinationSelected(true)
                    }
                }
                REQUEST_CUSTOMIZE_BACKUP_FOLDERS -> {
                    sourceTargetConfig = PBConfig.VALUE_BACKUP_SOURCE_CUSTOM
                    externalCustomSourceFolders = PBConfig.stringToSet(data.getStringExtra("updated_external"))
                    // Defaults to true when the picker leaves the DCIM extra out.
                    customSourceDCIMChecked = data.getBooleanExtra("updated_dcim", true)
                    // Rebuild the source folder set on a background thread.
                    val customFolders = externalCustomSourceFolders
                    // Local copies let the thread work on this result's values even if the fields
                    // change before it runs.
                    val dcimChecked = customSourceDCIMChecked
                    val previous = sourceFoldersWork
                    sourceFoldersWork = thread {
                        previous?.join()
                        // Builds a new set and replaces the field once it is filled.
                        val newFolders: MutableSet<String> = HashSet(customFolders)
                        if (dcimChecked) {
                            val folders = PhotoBackupUtils.categorizeAllFolders()
                            newFolders.addAll(folders[0])
                        }
                        externalSourceFolders = newFolders
                    }
                    // The label comes straight from the fields, so it updates without waiting for
                    // the thread.
                    setConfigText()
                }
            }
        }
    }

    private fun setPathText() {
        val dest = PBConfig.getUploadFolder()
        // Outside recover mode the saved folder is ignored and Done stays disabled until a
        // destination is picked.
        if (!isRecoverMode || dest.isNullOrEmpty()) {
            destText.setText(R.string.str_no_choose_folder)
            setIsDestinationSelected(false)
        } else {
            destText.text = dest
            setIsDestinationSelected(true)
        }
    }

    private fun selectDest() {
        val root = Common.getRootArrayList()

        val intent = Intent(this, SelectionActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("destination", 4)
        bundle.putStringArrayList("browse_path", root)
        bundle.putString("browse_mode", "SELECT_FOLDER_MODE")
        // Forwards this activity's ignore_login extra, or -1 when it is absent.
        bundle.putInt("ignore_login", this.intent.getIntExtra("ignore_login", -1))

        intent.putExtras(bundle)
        startActivityForResult(intent, REQUEST_CHOOSE_DEST)
    }

    private fun onCancelClick() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun onOkClick() {
        // The shown text is saved as the folder; Done is only enabled after a non-empty path was
        // set.
        PBConfig.setUploadFolder(destText.text.toString())
        PBConfig.uploadWifiOnly = isOnlyWifi.isChecked
        PBConfig.uploadPhotoOnly = isOnlyPhoto.isChecked
        PBConfig.keepOrigName = isKeepOrigName.isChecked

        PBConfig.backupSourceMode = sourceTargetConfig
        // Blocks until the latest folder computation ends, so the saved set matches the last
        // source choice.
        sourceFoldersWork?.join()
        PBConfig.backupFolderSetExternal = externalSourceFolders
        PBConfig.backupCustomFolderSetExternal = externalCustomSourceFolders
        PBConfig.backupCustomDCIMChecked = customSourceDCIMChecked
        // Read back from PBConfig after storing, so the loops below use the saved set.
        val photoSource = PBConfig.backupFolderSetExternal
        // From now on writes a fake record for every source and folder pair, keyed as the path
        // followed by the source name, e.g. "/a" with EXTERNAL_IMAGE gives "/aEXTERNAL_IMAGE";
        // upload all clears each folder's records; restore changes no records.
        when (rgRecoverSetting.checkedRadioButtonId) {
            R.id.rb_from_now -> {
                val backupSource = arrayOf(MediaStoreSource.EXTERNAL_IMAGE, MediaStoreSource.EXTERNAL_VIDEO)
                for (source in backupSource) {
                    for (path in photoSource) {
                        BackupRecordsUtil.addFakeEntry(source, path + source.name)
                    }
                }
            }
            R.id.rb_upload_all -> {
                for (path in photoSource) {
                    BackupRecordsUtil.clearBackupRecord(path)
                }
            }
        }
        setResult(Activity.RESULT_OK)
        // Backup is marked active only on this Done path, never on cancel.
        PBConfig.backupActivated = true
        finish()
    }

    private fun onChoosePathClick() {
        selectDest()
    }

    private fun setIsDestinationSelected(isSelected: Boolean) {
        tvDoneBtn.isEnabled = isSelected
    }

    private fun getUploadStat() {
        val lastUploadTime : Long = PhotoBackupUtils.getLastUploadTime()
        val date = Date(lastUploadTime)
        // The last upload time is formatted with the default locale's date-time format before the
        // background work starts.
        val df = DateFormat.getDateTimeInstance()
        val dateStr = df.format(date)

        // previewRestoreSize runs in the background; a null count in its pair is treated as 0.
        UnCancelableBackgroundWork(this, 0, { PhotoBackupUtils.previewRestoreSize() }) {
            val picNum: Int = it.first ?: 0
            val vidNum: Int = it.second ?: 0

            // With no earlier upload or no files, restore is hidden and from now is preselected,
            // which fires the group listener and shows the source button.
            if (lastUploadTime <= 0 || (picNum == 0 && vidNum == 0)) {
                rbRestore.visibility = View.GONE
                tvLastUploadStat.visibility = View.GONE
                rbFromNow.isChecked = true
            } else {
                val str1 = getString(R.string.str_photo_backup_restore_info_time).replace("{0}", dateStr)
                // Counts at or above 50 show as "50+": 73 gives "50+", 12 gives "12"; both lines
                // use the same cutoff written two ways.
                val picNumStr = if (picNum >= PREVIEW_MAX_COUNT) "$PREVIEW_MAX_COUNT+" else picNum.toString()
                val vidNumStr  = if (vidNum < PREVIEW_MAX_COUNT) vidNum.toString() else "$PREVIEW_MAX_COUNT+"
                val str2 = getString(R.string.str_photo_backup_restore_info_file).replace("{0}", picNumStr).replace("{1}", vidNumStr)
                val content = "$str1\n$str2"
                rbRestore.visibility = View.VISIBLE
                tvLastUploadStat.visibility = View.VISIBLE
                // Checking restore fires the group listener, which reloads the saved folders and
                // hides the source button.
                rbRestore.isChecked = true
                tvLastUploadStat.text = content
            }
        }.execute()
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell the destination picker from the
         * custom-source picker.
         */
        private const val REQUEST_CHOOSE_DEST = 0
        private const val REQUEST_CUSTOMIZE_BACKUP_FOLDERS = 1
        /**
         * Cap above which preview counts are shown with a trailing plus.
         */
        private const val PREVIEW_MAX_COUNT = 50
    }
}
