// Stand-in for the maker's synofile library: the invisible screen PermissionUtils starts to get
// access to a path of shared storage: the storage runtime permission on legacy storage, otherwise
// a document-tree grant (the system folder picker, kept as a persisted URI permission). It
// finishes with a GrantResult code as its result code.
package com.zalvono.sylibx.synofile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

public class PermissionRequestActivity extends Activity {
    static final String EXTRA_PATH = "synofile_path";
    private static final int RC_RUNTIME = 1;
    private static final int RC_TREE = 3;

    private String mPath;

    static Intent newIntent(Context context, String path) {
        return new Intent(context, PermissionRequestActivity.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPath = getIntent().getStringExtra(EXTRA_PATH);
        if (mPath == null || mPath.isEmpty()) {
            mPath = SAFUtils.getExternalStorageRoot();
        }
        if (savedInstanceState == null) {
            request();
        }
    }

    private void request() {
        if (PermissionUtils.isGranted(this, mPath)) {
            finishWith(GrantResult.GRANTED);
            return;
        }
        if (PermissionUtils.usesLegacyStorage()) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_RUNTIME);
            return;
        }
        try {
            startActivityForResult(treeIntent(), RC_TREE);
        } catch (ActivityNotFoundException e) {
            finishWith(GrantResult.DENIED);
        }
    }

    private Intent treeIntent() {
        StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageVolume volume = sm.getStorageVolume(new File(mPath));
            if (volume != null) {
                return volume.createOpenDocumentTreeIntent();
            }
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_RUNTIME) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            finishWith(GrantResult.GRANTED);
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            finishWith(GrantResult.NEVER_ASK);
        } else {
            finishWith(GrantResult.DENIED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_TREE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                finishWith(GrantResult.DENIED);
                return;
            }
        }
        if (requestCode == RC_TREE) {
            finishWith(PermissionUtils.isGranted(this, mPath) ? GrantResult.GRANTED : GrantResult.DENIED);
        }
    }

    /** The result carries an (empty but present) intent: callers skip results without data. */
    private void finishWith(GrantResult result) {
        setResult(result.getCode(), new Intent().putExtra(EXTRA_PATH, mPath));
        finish();
    }
}
