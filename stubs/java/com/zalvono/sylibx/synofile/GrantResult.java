// Stand-in for the maker's synofile library: GrantResult, the outcome of a storage permission
// check or request. Its code is what a permission request hands back as the activity result code.
package com.zalvono.sylibx.synofile;

import android.app.Activity;

public enum GrantResult {
    GRANTED(Activity.RESULT_OK),
    DENIED(Activity.RESULT_CANCELED),
    /** Denied, and the system will not ask the user again. */
    NEVER_ASK(Activity.RESULT_FIRST_USER);

    private final int mCode;

    GrantResult(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isGranted() {
        return this == GRANTED;
    }

    public static boolean isGranted(int resultCode) {
        return resultCode == GRANTED.mCode;
    }

    public static boolean isNeverAsk(int resultCode) {
        return resultCode == NEVER_ASK.mCode;
    }
}
