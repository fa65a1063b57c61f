package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be turned off, for example while a page shows a
 * zoomable picture or an action mode. Pages turn it off and on through a {@link SwipeControl}.
 */
public class SwipeControlViewPager extends ViewPager {

    /**
     * Handed to the pages so they can lock or unlock swiping of the pager that holds them.
     */
    public interface SwipeControl {
        void setSwipeable(boolean swipeable);
    }

    private boolean mSwappable = true;

    public SwipeControlViewPager(Context context) {
        super(context);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSwappable() {
        return mSwappable;
    }

    public void setSwappable(boolean swappable) {
        mSwappable = swappable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, touches go to the page itself.
        return mSwappable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwappable && super.onTouchEvent(ev);
    }
}
