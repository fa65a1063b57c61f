// Stand-in for the FlexibleAdapter library's FastScroller (served only as a Java 21 build): a
// scroll bar with a draggable handle beside a RecyclerView. It shows while the list scrolls and
// hides again after a second; dragging the handle scrolls the list to the matching position and,
// when the adapter is a BubbleTextCreator, shows a bubble with that position's text. Its views come
// from the layout given to setViewsToUse (res/layout/library_fast_scroller_layout.xml here).
package eu.davidea.fastscroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.DSfile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar, handle and bubble appear and disappear by switching visibility at once, whereas the
 * library animates them. setViewsToUse must run before anything can show. onSizeChanged keeps the
 * height that maps handle positions to list positions. The handle's selected flag marks a drag in
 * progress, and both the scroll listener and the hide runnable check it, so neither moves nor
 * hides the handle while the user drags it.
 */
public class FastScroller extends FrameLayout {
    /**
     * The auto-hide delay is fixed here and cannot be changed, unlike the library, which lets it
     * be set.
     */
    private static final long AUTO_HIDE_DELAY_MS = 1000L;

    /** Text of the bubble for an adapter position. */
    public interface BubbleTextCreator {
        String onCreateBubbleText(int position);
    }

    /** Told when a drag of the handle starts (true) and ends (false). */
    public interface OnScrollStateChangeListener {
        void onFastScrollerStateChange(boolean scrolling);
    }

    protected View bar;
    protected TextView bubble;
    protected ImageView handle;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView.OnScrollListener onScrollListener;
    protected BubbleTextCreator bubbleTextCreator;
    protected int height;

    private final List<OnScrollStateChangeListener> mStateListeners = new ArrayList<>();
    private final Runnable mHideRunnable = () -> {
        if (handle != null && !handle.isSelected()) {
            setScrollbarVisible(false);
        }
    };

    public FastScroller(Context context) {
        super(context);
        init();
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipChildren(false);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (bubble == null || handle == null || handle.isSelected() || dy == 0) {
                    return;
                }
                float range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                if (range <= 0) {
                    return;
                }
                float proportion = rv.computeVerticalScrollOffset() / range;
                setBubbleAndHandlePosition(height * proportion);
                setScrollbarVisible(true);
                scheduleHide();
            }
        };
    }

    /** Inflates the scroller's views: layoutResId holds the bubble, the handle and the bar. */
    public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
        if (bubble != null) {
            return;
        }
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = findViewById(bubbleResId);
        handle = findViewById(handleResId);
        bar = findViewById(R.id.fast_scroller_bar);
        if (bubble != null) {
            bubble.setVisibility(INVISIBLE);
        }
        setScrollbarVisible(false);
    }

    public void setRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        recyclerView.removeOnScrollListener(onScrollListener);
        recyclerView.addOnScrollListener(onScrollListener);
        layoutManager = rv.getLayoutManager();
        RecyclerView.Adapter<?> adapter = rv.getAdapter();
        if (adapter instanceof BubbleTextCreator) {
            bubbleTextCreator = (BubbleTextCreator) adapter;
        }
        if (adapter instanceof OnScrollStateChangeListener) {
            addOnScrollStateChangeListener((OnScrollStateChangeListener) adapter);
        }
    }

    public void addOnScrollStateChangeListener(OnScrollStateChangeListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (handle == null || recyclerView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // only touches in the handle's column start a drag
                if (event.getX() < handle.getX() - handle.getPaddingLeft()) {
                    return false;
                }
                handle.setSelected(true);
                removeCallbacks(mHideRunnable);
                setScrollbarVisible(true);
                notifyStateChange(true);
                if (bubble != null && bubbleTextCreator != null) {
                    bubble.setVisibility(VISIBLE);
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                setBubbleAndHandlePosition(y);
                setRecyclerViewPosition(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                notifyStateChange(false);
                if (bubble != null) {
                    bubble.setVisibility(INVISIBLE);
                }
                scheduleHide();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Places the handle (centred on y) and the bubble (above it) within the scroller's height. */
    public void setBubbleAndHandlePosition(float y) {
        if (handle == null) {
            return;
        }
        int handleHeight = handle.getHeight();
        handle.setY(clamp(y - handleHeight / 2f, 0, height - handleHeight));
        if (bubble != null) {
            int bubbleHeight = bubble.getHeight();
            bubble.setY(clamp(y - bubbleHeight, 0, height - bubbleHeight - handleHeight / 2f));
        }
    }

    private void setRecyclerViewPosition(float y) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null || height <= 0) {
            return;
        }
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        float proportion;
        if (handle.getY() <= 0) {
            proportion = 0f;
        } else if (handle.getY() + handle.getHeight() >= height) {
            proportion = 1f;
        } else {
            proportion = y / height;
        }
        int target = (int) clamp(proportion * itemCount, 0, itemCount - 1);
        RecyclerView.LayoutManager lm = layoutManager != null ? layoutManager : recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(target, 0);
        } else {
            recyclerView.scrollToPosition(target);
        }
        if (bubble != null && bubbleTextCreator != null) {
            String text = bubbleTextCreator.onCreateBubbleText(target);
            bubble.setText(text);
            bubble.setVisibility(text == null || text.isEmpty() ? INVISIBLE : VISIBLE);
        }
    }

    private void notifyStateChange(boolean scrolling) {
        for (OnScrollStateChangeListener listener : new ArrayList<>(mStateListeners)) {
            listener.onFastScrollerStateChange(scrolling);
        }
    }

    private void scheduleHide() {
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable, AUTO_HIDE_DELAY_MS);
    }

    private void setScrollbarVisible(boolean visible) {
        int visibility = visible ? VISIBLE : INVISIBLE;
        if (bar != null) {
            bar.setVisibility(visibility);
        }
        if (handle != null) {
            handle.setVisibility(visibility);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
