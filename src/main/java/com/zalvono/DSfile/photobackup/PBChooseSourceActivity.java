/*
 * Lets the user choose photo backup sources: a DCIM checkbox plus a checklist of external non-DCIM
 * folders. The launching intent supplies the starting DCIM flag and a JSON set of chosen folders.
 * A background task scans folders, merges what it finds with the starting choice, and hands both
 * to a FilePathAdapter. Done keeps only the checked folders, rejects an empty choice, stores every
 * scanned folder through PBConfig, and returns the choice as result extras. Cancel or Home returns
 * RESULT_CANCELED with no data.
 */
package com.zalvono.DSfile.photobackup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.activities.ToolbarActivity;
import com.zalvono.DSfile.widget.UnCancelableAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Using layout photo_backup_choose_source.
 */
public class PBChooseSourceActivity extends ToolbarActivity {

    /**
     * Intent extras read by initializeItems: a boolean that defaults to true when absent, and a
     * JSON string that PBConfig.StringToSet parses (null gives an empty set).
     */
    public static final String INITIAL_DCIM = "initial_dcim";
    public static final String INITIAL_EXTERNAL = "initial_external";

    /**
     * Result extras written by onOkClick, in the same formats as the INITIAL_ extras, so a caller
     * can pass them back in on the next launch.
     */
    public static final String UPDATED_DCIM = "updated_dcim";
    public static final String UPDATED_EXTERNAL = "updated_external";

    private boolean initialDCIMSelected;
    private Set<String> initialCustomFolderSetExternal;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private FilePathAdapter adapter;

    /**
     * Every path the list shows: scanned non-DCIM external folders plus the starting choice.
     * Starting paths stay listed even if the scan no longer finds them. Filled in the background,
     * then read on the main thread after onPostExecute.
     */
    private Set<String> setExternalUnion = new HashSet<>();

    /**
     * Folder groups from PBUtils.categorizeAllFolders, indexed by PBUtils constants such as
     * NON_DCIM_EXTERNAL. Stays null until the background task has run.
     */
    List<Set<String>> mCategorizedFolders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_backup_choose_source);
        setToolBar(com.zalvono.sylib.gdpr.R.id.toolbar);
        setTitle(R.string.backup_custom);

        setupViews();
        initializeItems();
    }

    private void setupViews() {
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        TextView cancelButton = (TextView) findViewById(R.id.btn_cancel);
        TextView okButton = (TextView) findViewById(R.id.btn_done);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick(v);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick(v);
            }
        });
    }

    private void initializeItems() {
        initialDCIMSelected = getIntent().getBooleanExtra(INITIAL_DCIM, true);
        initialCustomFolderSetExternal = PBConfig.StringToSet(getIntent().getStringExtra(INITIAL_EXTERNAL));

        new UnCancelableAsyncTask<Void, Void, Void>(new ProgressDialog(this)) {

            // Checked state per path, shared with the adapter: false for each scanned folder, then
            // set to true for each starting one.
            private Map<String, Boolean> mapCheckedExternal = new HashMap<>();

            @Override
            protected Void doInBackground(Void... voids) {
                mCategorizedFolders = PBUtils.categorizeAllFolders();

                setExternalUnion.addAll(mCategorizedFolders.get(PBUtils.NON_DCIM_EXTERNAL));

                for (String external : setExternalUnion) {
                    mapCheckedExternal.put(external, false);
                }

                // This runs after the false defaults so that starting paths end up true. Adding
                // them to the union makes a starting folder the scan missed still appear.
                if (initialCustomFolderSetExternal != null) {
                    for (String external : initialCustomFolderSetExternal) {
                        mapCheckedExternal.put(external, true);
                        setExternalUnion.add(external);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                adapter = new FilePathAdapter(setExternalUnion, mapCheckedExternal, initialDCIMSelected, false, -1, null);
                recyclerView.setAdapter(adapter);
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onCancelClick(null);
        }
        // Returns false even after handling Home, so the event is not reported as consumed.
        return false;
    }

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onOkClick(View view) {
        // Works on a copy so setExternalUnion stays intact. The Iterator's remove drops unchecked
        // paths without a ConcurrentModificationException.
        Set<String> updatedCustomFolderSetExternal = new HashSet<>();
        updatedCustomFolderSetExternal.addAll(setExternalUnion);

        boolean updatedDCIMChecked = adapter.isDcimChecked();

        Iterator it = updatedCustomFolderSetExternal.iterator();
        while (it.hasNext()) {
            if (!adapter.getExternalItemChecked((String) it.next())) {
                it.remove();
            }
        }

        // For example, DCIM unchecked and all folders unchecked leaves an empty set: a toast shows
        // and the screen stays open with nothing stored.
        if (!updatedDCIMChecked && updatedCustomFolderSetExternal.size() == 0) {// Nothing chosen.
            Toast.makeText(this, R.string.warn_nothing_chosen, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stores every scanned folder group as the all-source set, not just the chosen ones,
        // before returning the result.
        this.storeAllSrc();

        Intent intentUpdated = new Intent();
        intentUpdated.putExtra(UPDATED_DCIM, adapter.isDcimChecked());
        intentUpdated.putExtra(UPDATED_EXTERNAL, PBConfig.SetToString(updatedCustomFolderSetExternal));
        setResult(RESULT_OK, intentUpdated);
        finish();
    }

    private void storeAllSrc() {
        Set<String> setSrcUnion = new HashSet<>();
        for (Set<String> set : mCategorizedFolders)
            setSrcUnion.addAll(set);
        PBConfig.setAllExternalSourceSet(setSrcUnion);
    }
}
