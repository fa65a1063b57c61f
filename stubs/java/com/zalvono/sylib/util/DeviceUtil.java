// Stand-in for the maker's sylib util library: DeviceUtil.is7inchTablet, true for screens whose
// smallest width is at least 600dp and below 720dp (the 10-inch class starts at 720dp).
package com.zalvono.sylib.util;

import android.content.Context;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static boolean is7inchTablet(Context context) {
        int sw = context.getResources().getConfiguration().smallestScreenWidthDp;
        return sw >= 600 && sw < 720;
    }
}
