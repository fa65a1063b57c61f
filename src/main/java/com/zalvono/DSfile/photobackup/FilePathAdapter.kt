/*
 * Lists backup source folders as checkable rows in a RecyclerView, with an optional DCIM row
 * pinned at position 0 ahead of the external folder paths. The constructor picks which paths
 * appear, sorts them by folder name and counts how often each folder name occurs. That count
 * decides whether a row is a duplicate, which shows its full path as a subtitle. Checkbox clicks
 * write straight into the shared externalSelectedPaths map or flip isDcimChecked, so the caller
 * reads the user's choices from those after the list closes.
 */
package com.zalvono.DSfile.photobackup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.DSfile.R
import com.zalvono.DSfile.app.App
import com.zalvono.DSfile.databinding.CheckableFolderItemBinding
import java.util.HashMap
import java.util.Locale
import java.util.stream.Collectors

/**
 * externalSelectedPaths is both read (filtering, binding) and written (click listeners), so the
 * caller's map is mutated in place; photoNumInSrc is keyed by folder name, not by full path.
 */
class FilePathAdapter(externalAll: Set<String>, // externalSelected folders will be checked during binding
        private val externalSelectedPaths: MutableMap<String, Boolean>,
        var isDcimChecked: Boolean, showPhotoCountInFolder: Boolean,
        private val dcimPhotoNum: Int, private val photoNumInSrc: Map<String, Int>?) : RecyclerView.Adapter<FilePathAdapter.PathViewHolder>() {
    /**
     * Keyed by the folder name exactly as returned, so names differing only in case count
     * separately even though sorting ignores case.
     */
    private val folderNameCount: MutableMap<String?, Int> = HashMap()
    private val allNonDCIMItems: MutableList<String> = ArrayList()
    private var showDCIM = false

    init {
        if (showPhotoCountInFolder) {
            // In photo-count mode only paths already marked true are listed; a path missing from
            // the map counts as unselected.
            allNonDCIMItems.addAll(externalAll.stream().filter { key: String -> externalSelectedPaths.get(key) ?: false }.collect(Collectors.toList()))
            // DCIM appears in photo-count mode only when it is checked and has at least one photo;
            // otherwise it is always shown.
            showDCIM = isDcimChecked && 0 < dcimPhotoNum
        } else {
            allNonDCIMItems.addAll(externalAll)
            showDCIM = true
        }
        if (1 < allNonDCIMItems.size) {
            // Sorts by lowercased folder name, so "camera" and "Camera" sort together regardless
            // of their parent paths.
            allNonDCIMItems.sortBy { name: String -> PhotoBackupUtils.getFolderNameOfFolderPath(name.lowercase(Locale.getDefault())) }
        }
        for (path in allNonDCIMItems) {
            val folderName = PhotoBackupUtils.getFolderNameOfFolderPath(path)
            // Example: "/a/Camera" and "/b/Camera" both add to "Camera", giving 2, which makes
            // both rows duplicates.
            folderNameCount.put(folderName, folderNameCount.getOrDefault(folderName, 0) + 1)
        }
    }

    class PathViewHolder(binding: CheckableFolderItemBinding) : RecyclerView.ViewHolder(binding.getRoot()) {
        var mTitle: TextView
        var mSubTitle: TextView
        var mCheckBox: CheckBox

        init {
            mTitle = binding.title
            mSubTitle = binding.subtitle
            mCheckBox = binding.checkbox
        }
    }

    override fun getItemViewType(position: Int): Int {
        // first item of list is 'DCIM' path
        return if (0 == position && showDCIM) {
            VIEW_TYPE_DCIM
        } else if (isDuplicate(allNonDCIMItems.get(position - positionBias))) {
            VIEW_TYPE_EXTERNAL_DUPLICATE
        } else {
            VIEW_TYPE_EXTERNAL
        }
    }

    /**
     * Evaluates to 1 while the DCIM row is shown and 0 otherwise, and is used by every
     * position-to-index conversion.
     */
    private val positionBias: Int
        get() = if (showDCIM) DCIM_ITEM_COUNT else 0

    /**
     * Fills the "{0}" placeholder of the localized string and wraps it in parentheses; a count of
     * zero or less yields an empty suffix.
     */
    private fun getPhotoCountStr(photoCount: Int): String {
        return if (0 < photoCount) {
            " (" + App.getContext().getString(R.string.str_photo_count)
                    .replace("{0}", photoCount.toString()) + ")"
        } else {
            ""
        }
    }

    override fun onBindViewHolder(holder: PathViewHolder, position: Int) {
        // first item of list is 'DCIM' path
        if (VIEW_TYPE_DCIM == getItemViewType(position)) {
            // set check according secondary view's selected list
            holder.mCheckBox.setChecked(isDcimChecked)
        } else {
            val itemPath = allNonDCIMItems.get(position - positionBias)
            val folderName = PhotoBackupUtils.getFolderNameOfFolderPath(itemPath)
            // The count is looked up by folder name, so two duplicate folders show the same
            // number; a null map or a missing name gives no suffix.
            val folderNameWithPhotoCount = folderName + getPhotoCountStr(photoNumInSrc?.getOrDefault(folderName, 0) ?: 0)
            holder.mTitle.setText(folderNameWithPhotoCount)
            holder.mSubTitle.setText(itemPath)

            // set check according secondary view's selected flag
            holder.mCheckBox.setChecked(externalSelectedPaths.get(itemPath) == true)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PathViewHolder {
        val binding = CheckableFolderItemBinding.inflate(LayoutInflater.from(parent.getContext()))
        val holder = PathViewHolder(binding)

        // set listeners for check box
        if (VIEW_TYPE_DCIM == viewType) {
            // The DCIM row never changes content, so its title and initial check state are set
            // once here instead of in onBindViewHolder.
            val dcimTitle = "DCIM" + getPhotoCountStr(dcimPhotoNum)
            holder.mTitle.setText(dcimTitle)
            holder.mCheckBox.setChecked(isDcimChecked)
            holder.mCheckBox.setOnClickListener({ isDcimChecked = !isDcimChecked })
        } else if (VIEW_TYPE_EXTERNAL == viewType || VIEW_TYPE_EXTERNAL_DUPLICATE == viewType) {
            // The subtitle always holds the full path, even when hidden, so the listener uses its
            // text as the map key for the row it is currently bound to.
            holder.mCheckBox.setOnClickListener({
                // use key-value map for saving or re-displaying the selections
                externalSelectedPaths.put(holder.mSubTitle.getText().toString(), holder.mCheckBox.isChecked())
            })
        }

        // Hide the folder path UI for some list item.
        if (viewType == VIEW_TYPE_DCIM || viewType == VIEW_TYPE_EXTERNAL) {
            // Rows with a unique folder name need only the title; the subtitle stays bound but
            // invisible.
            holder.mSubTitle.setVisibility(View.GONE)
        } else if (viewType == VIEW_TYPE_EXTERNAL_DUPLICATE) {
            holder.mSubTitle.setVisibility(View.VISIBLE)
        }
        return holder
    }

    override fun getItemCount(): Int {
        // Example: three paths with DCIM shown gives four rows.
        return allNonDCIMItems.size + positionBias
    }

    fun getExternalItemChecked(folderPath: String): Boolean {
        return externalSelectedPaths.getOrDefault(folderPath, false)
    }

    private fun isDuplicate(folderPath: String): Boolean {
        val folderName = PhotoBackupUtils.getFolderNameOfFolderPath(folderPath)
        // A name seen more than once marks the path as a duplicate; an unknown path counts as 0
        // and is not a duplicate.
        return 1 < folderNameCount.getOrDefault(folderName, 0)
    }

    companion object {
        private const val DCIM_ITEM_COUNT = 1
        const val VIEW_TYPE_DCIM = 0
        const val VIEW_TYPE_EXTERNAL = 1
        const val VIEW_TYPE_EXTERNAL_DUPLICATE = 2
    }
}
