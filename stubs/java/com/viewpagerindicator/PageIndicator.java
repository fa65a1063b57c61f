// Stand-in for the ViewPagerIndicator library (served only as an apklib for the old support
// library): PageIndicator, a view that follows a ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /** Follow this pager (its adapter must be set). */
    void setViewPager(ViewPager view);
}
