// Stand-in for the PhotoView library (served only outside Maven Central): an ImageView whose
// picture can be zoomed by pinching or double-tapping and moved by dragging.
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private ZoomGestureHelper mZoom;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mZoom = new ZoomGestureHelper(this);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture starts unzoomed (the helper does not exist yet while the super
        // constructor sets the first drawable).
        if (mZoom != null) {
            mZoom.reset();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mZoom.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(mZoom.getMatrix());
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
