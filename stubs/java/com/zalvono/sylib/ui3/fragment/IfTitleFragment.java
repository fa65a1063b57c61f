// Stand-in for the maker's ui3 library: IfTitleFragment, a fragment that names the title its
// host shows while it is attached.
package com.zalvono.sylib.ui3.fragment;

public interface IfTitleFragment {
    /** String resource id of the title; 0 or less means none. */
    int getTitleResId();
}
