package com.zalvono.DSfile.widget;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that show the content of one file (picture, HTML page): keeps the file's
 * link and size.
 */
public class ContentFileFragment extends Fragment {

    private String mUrl;
    private long mSize;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }
}
