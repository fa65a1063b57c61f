/*
 * Offers five selectable folder size values, and the last one, 1000, is the default.
 */
package com.zalvono.lib.cloudstation;

public final class FolderSize {
    private static int[] mSizeArray = new int[] { 50, 100, 200, 500, 1000 };
    private static int   DEFAULT_INDEX = mSizeArray.length - 1;

    public static int[] getArray() {
        return mSizeArray;
    }

    public static int getDefalutValue() {
        return mSizeArray[DEFAULT_INDEX];
    }
    
    public static int getPos(int sizeToFind) {
        for (int i = 0; i < mSizeArray.length; i++) {
            if (mSizeArray[i] == sizeToFind) {
                return i;
            }
        }
        // A value not in the list maps to index 0, which is the first choice, 50.
        return 0;
    }
}
