/*
 * Offers five selectable size values, with 10 (index 1) as the default.
 */
package com.zalvono.lib.cloudstation;

public final class FileSize {
    private static int[] mSizeArray = new int[] { 5, 10, 20, 50, 100 };
    private static int   DEFAULT_INDEX = 1;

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
        // A value not in the list maps to index 0, which is the first choice, 5.
        return 0;
    }
}
