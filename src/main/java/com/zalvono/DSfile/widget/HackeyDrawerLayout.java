/*
 * Wraps the standard DrawerLayout and only changes touch interception. Any Throwable raised while
 * the base class decides whether to intercept is printed and caught rather than propagated.
 */
package com.zalvono.DSfile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

public class HackeyDrawerLayout extends DrawerLayout {

	public HackeyDrawerLayout(Context context) {
		super(context);
	}

	public HackeyDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HackeyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		}
		catch (Throwable t) {
			t.printStackTrace();
			// Returning false means the drawer does not claim the gesture, so the event continues
			// to the child views.
			return false;
		}
	}
}
