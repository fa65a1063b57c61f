// Stand-in for BasePopup 2.x (the served 3.x has another API): a popup built on
// android.widget.PopupWindow. The subclass creates the content view; the popup shows it over the
// anchor's window, runs the show and dismiss animations on the animate view, and reports the
// dismissal through onDismiss().
package razerdp.basepopup;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private final Context mContext;
    private final View mContentView;
    private final PopupWindow mPopupWindow;
    private View mDisplayAnimateView;
    private Animation mShowAnimation;
    private Animation mDismissAnimation;
    private Animator mShowAnimator;
    private boolean mOverlayStatusbar = true;
    private boolean mDismissing;
    private int mPopupGravity = Gravity.NO_GRAVITY;
    private int mOffsetX;
    private int mOffsetY;

    public BasePopupWindow(Context context, int width, int height) {
        mContext = context;
        mContentView = onCreateContentView();
        mPopupWindow = new PopupWindow(mContentView, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setClippingEnabled(!mOverlayStatusbar);
        mPopupWindow.setOnDismissListener(() -> {
            mDismissing = false;
            onDismiss();
        });
        onViewCreated(mContentView);
        View animateView = onCreateAnimateView();
        mDisplayAnimateView = animateView != null ? animateView : mContentView;
        mShowAnimation = onCreateShowAnimation();
        mDismissAnimation = onCreateDismissAnimation();
    }

    /** Creates the popup's content; called once, from the constructor. */
    protected abstract View onCreateContentView();

    /** Called once the content view exists. */
    public void onViewCreated(View contentView) {
    }

    /** The view the animations run on; the content view when null. */
    protected View onCreateAnimateView() {
        return null;
    }

    protected Animation onCreateShowAnimation() {
        return null;
    }

    protected Animation onCreateDismissAnimation() {
        return null;
    }

    /** Called after the popup went away. */
    public void onDismiss() {
    }

    /** Inflates a layout for onCreateContentView, with layout parameters of a frame. */
    public View createPopupById(int layoutId) {
        return LayoutInflater.from(mContext).inflate(layoutId, new FrameLayout(mContext), false);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return mContentView == null ? null : (T) mContentView.findViewById(id);
    }

    /** Whether the popup may cover the status bar. */
    public BasePopupWindow setOverlayStatusbar(boolean overlay) {
        mOverlayStatusbar = overlay;
        if (mPopupWindow != null) {
            mPopupWindow.setClippingEnabled(!overlay);
        }
        return this;
    }

    /** Shows the popup in the anchor's window, placed by the popup gravity and offsets. */
    public void showPopupWindow(View anchorView) {
        if (mPopupWindow.isShowing() || anchorView == null) {
            return;
        }
        mPopupWindow.showAtLocation(anchorView, mPopupGravity, mOffsetX, mOffsetY);
        if (mShowAnimation != null && mDisplayAnimateView != null) {
            mDisplayAnimateView.clearAnimation();
            mDisplayAnimateView.startAnimation(mShowAnimation);
        } else if (mShowAnimator != null) {
            mShowAnimator.start();
        }
    }

    public void dismiss() {
        dismiss(true);
    }

    /** With animateDismiss, the dismiss animation runs first and the popup closes at its end. */
    public void dismiss(boolean animateDismiss) {
        if (!mPopupWindow.isShowing() || mDismissing) {
            return;
        }
        if (animateDismiss && mDismissAnimation != null && mDisplayAnimateView != null) {
            mDismissing = true;
            mDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDisplayAnimateView.post(() -> {
                        if (mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                        mDismissing = false;
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mDisplayAnimateView.clearAnimation();
            mDisplayAnimateView.startAnimation(mDismissAnimation);
        } else {
            mPopupWindow.dismiss();
        }
    }

    public Animation getShowAnimation() {
        return mShowAnimation;
    }

    public void setShowAnimation(Animation showAnimation) {
        mShowAnimation = showAnimation;
    }

    public Animation getDismissAnimation() {
        return mDismissAnimation;
    }

    public void setDismissAnimation(Animation dismissAnimation) {
        mDismissAnimation = dismissAnimation;
    }

    public View getDisplayAnimateView() {
        return mDisplayAnimateView;
    }

    public Animator getShowAnimator() {
        return mShowAnimator;
    }

    public PopupWindow getPopupWindow() {
        return mPopupWindow;
    }

    public int getPopupGravity() {
        return mPopupGravity;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

    public int getOffsetY() {
        return mOffsetY;
    }

    public Context getContext() {
        return mContext;
    }
}
