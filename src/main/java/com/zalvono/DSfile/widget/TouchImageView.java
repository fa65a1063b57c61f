package com.zalvono.DSfile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalvono.lib.util.Utilities;
import com.zalvono.lib.widget.BasicScaleDetector;
import com.zalvono.lib.widget.GestureScaleDetector;

/**
 * Shows a bitmap through an image Matrix, so the user can drag it with one finger and pinch-zoom
 * with two. Each touch event first goes to a scale detector, whose ScaleListener scales mMatrix by
 * small clamped steps. The touch listener applies the drag moves and treats a press that moves
 * under 3 px as a click. When a finger lifts, center animates the matrix to a scale between the
 * fit scale and 2 and to a position that centres the bitmap or keeps it covering the view.
 * onMeasure works out the fit scale only once setImageBitmap has recorded the bitmap size.
 * mIsAdjusting blocks a new center while an animation runs.
 */
public class TouchImageView extends ImageView {
    /**
     * The cap center snaps back to on release; pinching may go higher (maxScale is 4× fit), so
     * with fit scale 1 a pinch to 4 settles at 2.
     */
    private static final float MAXIMUM_SCALE = 2f;
    /**
     * Largest movement in px on each axis, from down to up, that still counts as a tap.
     */
    private static final int CLICK_RANGE = 3;
    private static final int ANIMATION_DURATION = 200;

    private enum EventType {
        NONE, DRAG, ZOOM
    };
    private Matrix mMatrix = new Matrix();
    private BasicScaleDetector mScaleDetector = null;
    private EventType mEventMode = EventType.NONE;
    private Handler mHandler = new Handler();
    private PointF mLast = new PointF();
    private PointF mStart = new PointF();
    /**
     * Pinch limits; onMeasure resets them to 0.25× and 4× the fit scale.
     */
    private float minScale = 0.25f;
    private float maxScale = MAXIMUM_SCALE;
    private float[] mTempMatrix = null;
    private float width = 0, height = 0;
    private float bmWidth = 0, bmHeight = 0;
    /**
     * Current zoom, kept apart from the matrix; pinching changes it, and moveCenter sets it when
     * an animation ends.
     */
    private float saveScale = 1f;
    /**
     * Fit scale from onMeasure and the lower bound center snaps back to.
     */
    private float mOriginScale = 1.f;
    private boolean mIsAdjusting = false;
    private boolean mScalable = true;
    private boolean mMovable = true;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        mMatrix.setTranslate(1f, 1f);
        mTempMatrix = new float[9];
        setImageMatrix(mMatrix);
        setScaleType(ScaleType.MATRIX);

        if (Utilities.isSupportGestureScale()) {
            mScaleDetector = new GestureScaleDetector(context);
        } else {
            mScaleDetector = new BasicScaleDetector();
        }            

        mScaleDetector.setScaleGestureDetector(new ScaleListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The detector sees the event first, so onScaleBegin can set ZOOM before the
                // switch below reads mEventMode.
                if (mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(event);
                }
                mMatrix.getValues(mTempMatrix);

                // Handle touch events here...
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // mStart is set even when not movable, so tap detection still works.
                    mStart.set(curr.x, curr.y);
                    if (mMovable) {
                        mLast.set(event.getX(), event.getY());
                        mStart.set(mLast);
                        mEventMode = EventType.DRAG;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mEventMode == EventType.DRAG) {
                        // Moves by the change since the last event; in ZOOM mode moves are not
                        // applied, and the detector scales instead.
                        mMatrix.postTranslate(curr.x - mLast.x, curr.y - mLast.y);
                        mLast.set(curr.x, curr.y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int distX = (int) Math.abs(curr.x - mStart.x);
                    int distY = (int) Math.abs(curr.y - mStart.y);
                    if ((distX < CLICK_RANGE) && (distY < CLICK_RANGE)) {
                        TouchImageView.this.performClick();
                    }
                    // After a pinch, the snap-back scales about the last pinch focus, so that
                    // point stays put.
                    if (EventType.ZOOM == mEventMode) {
                        center(mScaleDetector.getLastFocus());
                    } else {
                        center(null);
                    }
                    mEventMode = EventType.NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting one of two fingers ends the gesture; the remaining finger does not
                    // drag until a new ACTION_DOWN.
                    mEventMode = EventType.NONE;
                    center(mScaleDetector.getLastFocus());
                    break;
                }

                setImageMatrix(mMatrix);

                // perform the invalidate() to redraw the view
                invalidate();
                return true; // indicate event was handled
            }
        });
    }

    protected boolean isAdjusting() {
        return mIsAdjusting;
    }

    protected void setAdjusting(boolean isAdjusting) {
        mIsAdjusting = isAdjusting;
    }

    protected void center(final PointF focus) {
        if (isAdjusting()) {
            return;
        }

        // Clamps to [mOriginScale, 2]; each axis then picks a target: centred if smaller than the
        // view, top/left edge pulled to 0 if it shows a gap there, far edge pulled flush if it
        // shows a gap there, else the focus-derived position.
        float scale = saveScale;

        if (saveScale > MAXIMUM_SCALE) {
            scale = MAXIMUM_SCALE;
        } else if (saveScale < mOriginScale) {
            scale = mOriginScale;
        }

        final float scaleWidth = Math.round(bmWidth * scale);
        final float scaleHeight = Math.round(bmHeight * scale);
        float deltaX = 0f;
        float deltaY = 0f;
        mMatrix.getValues(mTempMatrix);
        final float initX = mTempMatrix[Matrix.MTRANS_X];
        final float initY = mTempMatrix[Matrix.MTRANS_Y];
        float destX = initX;
        float destY = initY;

        if (focus != null) {
            // will center on focus point as default
            destX = (initX - focus.x) * scale / saveScale + focus.x;
            destY = (initY - focus.y) * scale / saveScale + focus.y;
        }

        if (scaleHeight < height) {
            // Example: bmHeight 1000, scale 0.5, height 800 gives scaleHeight 500, so the top edge
            // goes to 150, centring it.
            deltaY = (height - scaleHeight) / 2 - initY;
        } else if (0 < destY) {
            deltaY = -initY;
        } else if (scaleHeight + destY < height) {
            deltaY = height - initY - scaleHeight;
        } else {
            // use focus point
            if (focus != null) {
                deltaY = destY - initY;
            }
        }

        if (scaleWidth < width) {
            deltaX = (width - scaleWidth) / 2 - initX;
        } else if (0 < destX) {
            deltaX = -initX;
        } else if (scaleWidth + destX < width) {
            deltaX = width - initX - scaleWidth;
        } else {
            // use focus point
            if (focus != null) {
                deltaX = destX - initX;
            }
        }

        moveCenter(initX + deltaX, initY + deltaY, scale, ANIMATION_DURATION);
    }

    protected void moveCenter(final float destX, final float destY, final float scale,
                              final float durationMs) {
        mMatrix.getValues(mTempMatrix);
        final float oriX = mTempMatrix[Matrix.MTRANS_X];
        final float oriY = mTempMatrix[Matrix.MTRANS_Y];
        final float oriS = mTempMatrix[Matrix.MSCALE_X];
        // Moves linearly by wall-clock time: with oriX 0, destX 100 and 200 ms, the rate is 0.5
        // px/ms, so at 80 ms currX is 40.
        final float incrementXPerMs = (destX - oriX) / durationMs;
        final float incrementYPerMs = (destY - oriY) / durationMs;
        final float incrementSPerMs = (scale - oriS) / durationMs;
        final long startTime = System.currentTimeMillis();
        // Blocks center until the last step, so a new release cannot start a second animation.
        setAdjusting(true);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                float currT = Math.min(durationMs, t - startTime);
                float currX = oriX + incrementXPerMs * currT;
                float currY = oriY + incrementYPerMs * currT;
                float currS = oriS + incrementSPerMs * currT;

                // step the scale and translation until the duration has elapsed
                if (currT < durationMs) {
                    // The matrix is rebuilt from a uniform scale and a translation, so it assumes
                    // MSCALE_X holds the scale on both axes.
                    mMatrix.setScale(currS, currS);
                    mMatrix.postTranslate(currX, currY);
                    setImageMatrix(mMatrix);
                    // Reposts itself on the UI-thread handler for each frame until the duration
                    // has elapsed.
                    mHandler.post(this);
                } else {
                    // The final step uses the exact targets, so rounding in the steps cannot build
                    // up.
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate(destX, destY);
                    saveScale = scale;
                    setImageMatrix(mMatrix);
                    setAdjusting(false);
                }
            }
        });
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    public void setMovable(boolean movable) {
        mMovable = movable;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // bm must not be null, since its size is read here.
        bmWidth = bm.getWidth();
        bmHeight = bm.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // With no bitmap size known, the matrix is left as it is.
        if ((0 == bmWidth) || (0 == bmHeight)) {
            return;
        }

        // scaleX and scaleY might be 0 when the view size is 0
        float scaleX = width / bmWidth;
        float scaleY = height / bmHeight;

        // Set the scale to fit full view
        float scale = Math.min(Math.min(scaleX, scaleY), 1f);

        minScale = 0.25f * scale;
        maxScale = 4f * scale;
        mOriginScale = scale;
        // Each measure pass resets zoom and position to the fitted, centred view.
        saveScale = mOriginScale;
        mMatrix.setScale(saveScale, saveScale);
        float deltaY = height - (bmHeight * saveScale);
        float deltaX = width - (bmWidth * saveScale);

        // Centres the scaled bitmap: in the example above it is 1080×720, so the translation is
        // (0, 600).
        mMatrix.postTranslate(deltaX / 2, deltaY / 2);
        setImageMatrix(mMatrix);
    }

    private class ScaleListener extends BasicScaleDetector.BasicScaleGestureListner {

        @Override
        public boolean onScaleBegin() {
            // When scaling is off, the mode is left unchanged and no ZOOM is entered.
            if (mScalable) {
                mEventMode = EventType.ZOOM;
                return true;
            }
            return false;
        }

        @Override
        public boolean onScale(float scale, float x, float y) {
            return ScaleTransformation(scale, x, y);
        }

        private boolean ScaleTransformation(float scale, float x, float y) {
            // Each event changes the scale by at most 5%; hitting a limit recomputes deltaScale so
            // the scale lands exactly on it: saveScale 1.98, maxScale 2 and scale 1.05 give 2.079,
            // which is clamped to 2, so deltaScale is 2/1.98 ≈ 1.0101.
            float deltaScale = (float) Math.min(Math.max(0.95d, scale), 1.05d);
            float tempValue = 0;
            tempValue = saveScale;
            saveScale *= deltaScale;

            if (saveScale > maxScale) {
                saveScale = maxScale;
                deltaScale = maxScale / tempValue;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                deltaScale = minScale / tempValue;
            }
            // Scales about the pinch point, so the content under the fingers stays in place.
            mMatrix.postScale(deltaScale, deltaScale, x, y);

            return true;
        }
    }
}
