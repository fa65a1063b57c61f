/*
 * Shows one image page with a title over a black frame, inside a SwipeControlViewPager.
 * newInstance stores the title and swipe control. The image comes either directly through the
 * setImage overloads or through setImagePath, which builds an ImageManager for a network image and
 * draws its bitmap into the view. onCreateView calls loadImage on that manager, so setImagePath
 * must run before the view is created for the download to start there. On layouts other than the
 * two-panel one, swiping is locked while the fragment lives and restored in onDestroy, which also
 * calls finish on the manager and recycles any bitmap this fragment decoded itself.
 */
package com.zalvono.DSfile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.DSfile.R;
import com.zalvono.lib.net.NetImageItem;

import org.apache.http.conn.scheme.SchemeRegistry;

public class ImageFragment extends ContentFileFragment {

    private FrameLayout mFrame = null;
    private TouchImageView mImageView = null;
    private String mTitle;
    private TextView mTitleTextView;

    private int mDefaultImageResId = 0;

    private ImageManager mImageManager = null;
    private SchemeRegistry mSchemeRegistry = null;

    private OnCancelListener mOnCancelListener = null;
    private SwipeControlViewPager.SwipeControl mSwipeControl;
    private boolean mInTwoPanel;
    private AppCompatActivity mActivity;
    private Bitmap mBitmap = null;

    private boolean mScalable = true;
    private boolean mMovable = true;

    public ImageFragment() {
    }

    public static ImageFragment newInstance(SwipeControlViewPager.SwipeControl swipeControl, String title) {
        ImageFragment f = new ImageFragment();
        // These are kept only in fields, so a fragment the system recreates through the empty
        // constructor has no swipe control and a null title.
        f.mSwipeControl = swipeControl;
        f.mTitle = title;
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The ten_inch_screen resource decides two-panel mode; only outside it does this fragment
        // lock and unlock pager swiping.
        mInTwoPanel = getResources().getBoolean(R.bool.ten_inch_screen);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!mInTwoPanel && mSwipeControl != null) {
            mSwipeControl.setSwipeable(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.lib_image_layout, container, false);

        mFrame = view.findViewById(R.id.image_layout_frame);
        mImageView = view.findViewById(R.id.image_layout_imageview);
        mTitleTextView = view.findViewById(R.id.image_title);

        // Values given to setScalable and setMovable before the view existed are applied here.
        mImageView.setScalable(mScalable);
        mImageView.setMovable(mMovable);
        mTitleTextView.setText(mTitle);

        setBackgroundColor(Color.BLACK);

        // A placeholder resource set through setDefaultImage shows until a real image arrives; 0
        // means no placeholder.
        if (mDefaultImageResId != 0) {
            mImageView.setImageResource(mDefaultImageResId);
        }

        if (mImageManager != null) {
            mImageManager.loadImage();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        if (!mInTwoPanel && mSwipeControl != null) {
            mSwipeControl.setSwipeable(true);
        }

        if (mImageManager != null) {
            mImageManager.finish();
        }

        // Only the bitmap decoded in setImage(int) is owned and recycled here; bitmaps passed in
        // or delivered by ImageManager are left alone.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    public void setSchemeRegistry(SchemeRegistry schemeRegistry) {
        // The registry is read when setImagePath builds the NetImageItem, so it must be set before
        // that call.
        mSchemeRegistry = schemeRegistry;
    }

    public void setDefaultImage(int resId) {
        mDefaultImageResId = resId;
    }

    public void setImagePath(Context context, boolean isSSL, String bitmapUrl, long fileSize) {
        setUrl(bitmapUrl);
        setSize(fileSize);
        NetImageItem imageItem = new NetImageItem(bitmapUrl, fileSize, mSchemeRegistry, isSSL);

        mImageManager = new ImageManager(context, imageItem, new ImageManager.OnImageLoad() {

            @Override
            public void finish(Bitmap bitmap) {
                mImageView.setImageBitmap(bitmap);
            }

            @Override
            public void cancel() {
                // A cancelled load is passed on to the host's listener, if one is set.
                if (mOnCancelListener != null) {
                    mOnCancelListener.onCancel();
                }
            }
        });
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
        if (mImageView != null) {
            mImageView.setScalable(scalable);
        }
    }

    public void setMovable(boolean movable) {
        mMovable = movable;
        if (mImageView != null) {
            mImageView.setMovable(movable);
        }
    }

    public void setImage(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    public void setImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setImage(int resId) {
        // The previously decoded bitmap is recycled before a new one replaces it, so repeated
        // calls hold at most one decoded bitmap.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mBitmap = BitmapFactory.decodeResource(getResources(), resId);
        setImage(mBitmap);
    }

    public void setBackgroundImage(int resId) {
        // Needs the view to exist, because mFrame is assigned only in onCreateView.
        mFrame.setBackgroundResource(resId);
    }

    public void setBackgroundColor(int color) {
        mFrame.setBackgroundColor(color);
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    public interface OnCancelListener {
        public abstract void onCancel();
    }
}
