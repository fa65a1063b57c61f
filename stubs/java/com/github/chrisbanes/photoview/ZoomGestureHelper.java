// Part of the PhotoView and PhotoDraweeView stand-ins: the pinch, double-tap and drag zoom that the views draw
// through (a matrix applied to the whole view content, never below 1x).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

/**
 * Zooms and pans the view's whole content through one matrix: a pinch scales about the fingers
 * within 1x to 4x, a double-tap goes to 2.5x or back to 1x, a drag pans only while zoomed, and
 * fixBounds keeps the view covered after each change. PhotoView itself bounds the drawn picture
 * rather than the view, and its double-tap steps through 1, 1.75 and 3.
 */
public final class ZoomGestureHelper {
    static final float MIN_SCALE = 1f;
    static final float MID_SCALE = 2.5f;
    static final float MAX_SCALE = 4f;

    private final View mView;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomGestureHelper(View view) {
        mView = view;
        Context context = view.getContext();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
                    return false;
                }
                mMatrix.postTranslate(-distanceX, -distanceY);
                boolean atEdge = fixBounds();
                ViewParent parent = mView.getParent();
                if (parent != null && atEdge && Math.abs(distanceX) > Math.abs(distanceY)) {
                    // panned to the side: a pager behind may take the swipe
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                mMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                fixBounds();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mView.performClick();
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = mView.getParent();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        if (event.getPointerCount() > 1 && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = mScaleDetector.onTouchEvent(event);
        handled |= mGestureDetector.onTouchEvent(event);
        return handled;
    }

    public float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public Matrix getMatrix() {
        return mMatrix;
    }

    public void reset() {
        mMatrix.reset();
        mView.invalidate();
    }

    /** Keeps the zoomed content covering the view; true when a side edge was reached. */
    private boolean fixBounds() {
        float w = mView.getWidth();
        float h = mView.getHeight();
        RectF rect = new RectF(0, 0, w, h);
        mMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        boolean edge = false;
        if (rect.left > 0) {
            dx = -rect.left;
            edge = true;
        } else if (rect.right < w) {
            dx = w - rect.right;
            edge = true;
        }
        if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        mView.invalidate();
        return edge;
    }
}
