/*
 * Lets the user choose photo backup sources: a DCIM flag plus a set of external folders. Initial
 * choices arrive as intent extras. Folders are categorized on a background worker, then merged
 * with the earlier selection and shown through a FilePathAdapter. Done keeps only the checked
 * folders, refuses an empty choice, saves every categorized folder to PBConfig and returns the
 * choice as extras. Cancel and the toolbar home button return RESULT_CANCELED.
 */
package com.zalvono.DSfile.photobackup

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.DSfile.R
import com.zalvono.DSfile.activities.ToolbarActivity
import com.zalvono.DSfile.databinding.PhotoBackupChooseSourceBinding
import com.zalvono.DSfile.widget.UnCancelableBackgroundWork

/**
 * PBChooseSourceActivity
 *      initial_dcim = selected config dcim;
 *      initial_external = selected config external;
 *      updated_dcim = user-updated initial_dcim by click;
 *      updated_external = user-updated initial_external by click;
 */
class PBChooseSourceActivity : ToolbarActivity() {
    private lateinit var binding: com.zalvono.DSfile.databinding.PhotoBackupChooseSourceBinding

    private lateinit var mAdapter: FilePathAdapter

    private lateinit var recyclerView: RecyclerView

    private var initialDCIMSelected: Boolean = false
    /**
     * Union of the scanned external folders and the initially selected ones; it backs the list and
     * is filtered on Done.
     */
    private val setExternalUnion: MutableSet<String> = mutableSetOf()

    private var initialCustomFolderSetExternal: Set<String> = mutableSetOf()

    /** Folder groups from PhotoBackupUtils.categorizeAllFolders(); index 1 holds the external folders */
    private var mCategorizedFolders: List<Set<String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PhotoBackupChooseSourceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setToolBar(R.id.toolbar)
        setTitle(R.string.backup_custom)

        setupViews()
        initializeItems()
    }

    private fun setupViews() {
        recyclerView = binding.list
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(this)

        binding.selectionModeBottom.btnCancel.setOnClickListener { onCancelClick() }
        binding.selectionModeBottom.btnDone.setOnClickListener { onOkClick() }
    }

    private fun initializeItems() {
        // A missing extra counts as DCIM selected.
        initialDCIMSelected = intent.getBooleanExtra(INITIAL_DCIM, true)
        initialCustomFolderSetExternal =
            PBConfig.stringToSet(intent.getStringExtra(INITIAL_EXTERNAL))
        val srcExternalCheckedMap = mutableMapOf<String, Boolean>()
        // The adapter is built only in onPostExecute, after the scan has filled the union and the
        // checked map.
        UnCancelableBackgroundWork(this, doInBackground = {
            mCategorizedFolders = PhotoBackupUtils.categorizeAllFolders()
            setExternalUnion.addAll(mCategorizedFolders[1])

            // initial everything to false
            for (item in setExternalUnion) {
                // Every scanned folder starts unchecked; the next loop then overrides the initial
                // selections.
                srcExternalCheckedMap[item] = false
            }
            // set user-selected folders to true
            for (item in initialCustomFolderSetExternal) {
                srcExternalCheckedMap[item] = true
                // Keeps earlier choices the scan no longer finds. Scan {A,B} with initial {B,C}
                // gives union {A,B,C}, with A unchecked and B and C checked.
                setExternalUnion.add(item)
            }
        }, onPostExecute = {
            mAdapter = FilePathAdapter(
                setExternalUnion,
                srcExternalCheckedMap, initialDCIMSelected, false, -1, null
            )
            recyclerView.adapter = mAdapter
        }).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onCancelClick()
            }
        }
        return false
    }

    private fun onCancelClick() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun onOkClick() {
        val updatedExternal = mutableSetOf<String>()
        updatedExternal.addAll(setExternalUnion)
        val updatedDCIMSelected = mAdapter.isDcimChecked
        // An explicit iterator allows removing unchecked folders while looping; removing from the
        // set inside a for loop would throw ConcurrentModificationException.
        val it = updatedExternal.iterator()
        while (it.hasNext()) {
            val item = it.next()
            if (!mAdapter.getExternalItemChecked(item)) {
                it.remove()
            }
        }

        // With DCIM off and no folder checked, a toast is shown and the activity stays open.
        if (!updatedDCIMSelected && updatedExternal.size == 0) {
            Toast.makeText(this, R.string.warn_nothing_chosen, Toast.LENGTH_SHORT).show()
            return
        }

        storeAllSrc()
        val intent = Intent()
        intent.putExtra(UPDATED_DCIM, mAdapter.isDcimChecked)
        intent.putExtra(UPDATED_EXTERNAL, PBConfig.setToString(updatedExternal))
        setResult(RESULT_OK, intent)
        finish()
    }


    private fun storeAllSrc() {
        val allExternals = mutableSetOf<String>()
        // Flattens every category group, not just the external one at index 1; initial folders the
        // scan missed are not included.
        mCategorizedFolders.forEach { item -> allExternals.addAll(item) }
        PBConfig.allExternalSourceSet = allExternals
    }


    companion object {
        /**
         * Extra keys for the initial state read in initializeItems; the UPDATED keys below carry
         * the result back to the caller.
         */
        const val INITIAL_DCIM = "initial_dcim"
        const val INITIAL_EXTERNAL = "initial_external"
        const val UPDATED_DCIM = "updated_dcim"
        const val UPDATED_EXTERNAL = "updated_external"
    }

}
