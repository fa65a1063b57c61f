/*
 * Feeds touch events to the platform's ScaleGestureDetector and forwards its begin, scale and end
 * callbacks to the listener held by the base class. Each step also stores the focus in mLastFocus,
 * so getLastFocus matches the latest step.
 */
package com.zalvono.lib.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * {@link BasicScaleDetector} on top of the platform's ScaleGestureDetector.
 */
public class GestureScaleDetector extends BasicScaleDetector {

    private final ScaleGestureDetector mDetector;

    public GestureScaleDetector(Context context) {
        mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mLastFocus.set(detector.getFocusX(), detector.getFocusY());
                // With no listener the pinch is refused, and the platform detector then sends no
                // onScale or onScaleEnd for it.
                return mListener != null && mListener.onScaleBegin();
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mLastFocus.set(detector.getFocusX(), detector.getFocusY());
                // Returning false keeps the platform's previous span, so the next factor is
                // measured from that older span.
                return mListener != null && mListener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mListener != null) {
                    mListener.onScaleEnd();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }
}
