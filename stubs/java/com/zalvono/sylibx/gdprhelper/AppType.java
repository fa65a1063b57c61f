// Stand-in for the maker's gdprhelper library: AppType, the app whose agreement is asked for
// (its name resource, and whether it is a China build, where no usage data is collected).
package com.zalvono.sylibx.gdprhelper;

public final class AppType {
    private final int mNameResId;
    private final boolean mChina;

    private AppType(int nameResId, boolean china) {
        mNameResId = nameResId;
        mChina = china;
    }

    public static AppType china(int nameResId) {
        return new AppType(nameResId, true);
    }

    public static AppType global(int nameResId) {
        return new AppType(nameResId, false);
    }

    int getNameResId() {
        return mNameResId;
    }

    boolean isChina() {
        return mChina;
    }
}
