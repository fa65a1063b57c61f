/*
 * Lists the ways a file list can be sorted, each tied to a string resource for its label.
 * getEntryValues and getEntries turn the same input array into two parallel arrays, index for
 * index: constant names such as "NAME" as values, and localized labels for display.
 */
package com.zalvono.DSfile.util;

import android.content.Context;

import com.zalvono.DSfile.R;

public enum FileSortType {
    NAME(R.string.file_name),
    SIZE(R.string.file_size),
    TIME(R.string.file_mtime);

    private final int id;
    FileSortType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static CharSequence[] getEntryValues(FileSortType[] types) {
        CharSequence[] items = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            items[i] = types[i].name();
        }
        return items;
    }

    public static CharSequence[] getEntries(Context context, FileSortType[] types) {
        CharSequence[] items = new CharSequence[types.length];
        for (int i = 0; i < types.length; i++) {
            items[i] = context.getText(types[i].getId());
        }
        return items;
    }
}
