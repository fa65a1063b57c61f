// Stand-in for the maker's udcutil library: UdcUtil.getType(), the app as the usage-data
// collection knows it; its name is the application's label.
package com.zalvono.sylibx.udcutil.core;

import android.content.Context;

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;

public final class UdcUtil {
    private UdcUtil() {
    }

    public static final class Type {
        private final int mNameResourceId;

        Type(int nameResourceId) {
            mNameResourceId = nameResourceId;
        }

        /** String resource id of the app's name. */
        public int getNameResourceId() {
            return mNameResourceId;
        }
    }

    public static Type getType() {
        Context context = SynoContextProvider.get();
        return new Type(context.getApplicationInfo().labelRes);
    }
}
