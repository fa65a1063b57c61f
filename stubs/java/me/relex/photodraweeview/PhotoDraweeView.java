// Stand-in for the PhotoDraweeView library (not served): a Fresco SimpleDraweeView whose image
// can be zoomed by pinching or double-tapping and moved by dragging. update() is told the size of
// each image that is set and starts it unzoomed.
package me.relex.photodraweeview;

import com.github.chrisbanes.photoview.ZoomGestureHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private final ZoomGestureHelper mZoom = new ZoomGestureHelper(this);
    private int mImageWidth = -1;
    private int mImageHeight = -1;

    public PhotoDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public PhotoDraweeView(Context context) {
        super(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The size of the image now shown; a changed size starts it unzoomed. */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        if (imageInfoWidth != mImageWidth || imageInfoHeight != mImageHeight) {
            mImageWidth = imageInfoWidth;
            mImageHeight = imageInfoHeight;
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
