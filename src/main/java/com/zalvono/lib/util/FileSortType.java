/*
 * Sort orders for file lists, each tied to a string resource for its label. getEntryValues and
 * getEntries build parallel arrays of constant names and localized labels in the given order, so
 * index i in one matches index i in the other.
 */
package com.zalvono.lib.util;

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

    public static CharSequence[] getEntryValues(FileSortType[] values) {
        CharSequence[] result = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].name();
        }

        return result;
    }

    public static CharSequence[] getEntries(Context context, FileSortType[] values) {
        CharSequence[] result = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = context.getText(values[i].getId());
        }

        return result;
    }

}
