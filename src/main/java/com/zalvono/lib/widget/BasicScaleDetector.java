package com.zalvono.lib.widget;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Pinch detector made from the raw two-finger touches: the ratio of the fingers' distance between
 * two moves is the scale, their midpoint the focus. {@link GestureScaleDetector} does the same
 * through the platform's ScaleGestureDetector.
 */
public class BasicScaleDetector {

    /**
     * Callbacks of a pinch. onScaleBegin returns whether the pinch is taken; onScale gets the
     * scale since the last call and the focus point.
     */
    public static abstract class BasicScaleGestureListner {
        public boolean onScaleBegin() {
            return true;
        }

        public boolean onScale(float scale, float x, float y) {
            return false;
        }

        public void onScaleEnd() {
        }
    }

    /** Fingers closer than this (px) are not taken as a pinch. */
    private static final float MIN_SPAN = 10f;

    protected BasicScaleGestureListner mListener;
    protected final PointF mLastFocus = new PointF();
    private float mLastSpan = 0f;
    private boolean mInProgress = false;

    public void setScaleGestureDetector(BasicScaleGestureListner listener) {
        mListener = listener;
    }

    /**
     * The focus of the latest pinch step.
     */
    public PointF getLastFocus() {
        return mLastFocus;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    mLastSpan = span(event);
                    if (mLastSpan > MIN_SPAN) {
                        setFocus(event);
                        mInProgress = mListener.onScaleBegin();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    float span = span(event);
                    if (span > MIN_SPAN && mLastSpan > 0f) {
                        setFocus(event);
                        if (mListener.onScale(span / mLastSpan, mLastFocus.x, mLastFocus.y)) {
                            mLastSpan = span;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onScaleEnd();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static float span(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setFocus(MotionEvent event) {
        mLastFocus.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }
}
