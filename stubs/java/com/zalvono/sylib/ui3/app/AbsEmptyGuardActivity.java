// Stand-in for the maker's ui3 library: AbsEmptyGuardActivity, the launcher's entry point. It
// starts the screen that handles the implicit action getDefaultTargetActivityName(), hands on the
// extras it was started with, and finishes without showing anything.
package com.zalvono.sylib.ui3.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class AbsEmptyGuardActivity extends Activity {

    /** The intent action of the screen this activity forwards to. */
    public abstract String getDefaultTargetActivityName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent target = new Intent(getDefaultTargetActivityName());
        target.setPackage(getPackageName());
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if (extras != null) {
            target.putExtras(extras);
        }
        startActivity(target);
        finish();
    }
}
