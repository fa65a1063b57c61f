// Stand-in for the ViewPagerIndicator library: TitlePageIndicator, a strip that shows the
// pager's page titles (PagerAdapter.getPageTitle) - the current one centred and underlined, its
// neighbours at the sides - sliding with the pager. Tapping a side title turns to that page.
package com.viewpagerindicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws the titles of the pages next to the current one, half a width apart and shifted by the
 * scroll offset, with the nearest title bold and underlined, and turns a tap in the left or right
 * third into a page change. Colours, text size and the underline are fixed here and the
 * AttributeSet goes no further than View, whereas the library's TitlePageIndicator takes them from
 * XML attributes and the theme.
 */
public class TitlePageIndicator extends View implements PageIndicator {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final int mTouchSlop;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private int mCurrentPage;
    private float mPageOffset;
    private float mDownX;
    private static final int TEXT_COLOR = 0xFF888888;
    private static final int SELECTED_COLOR = Color.BLACK;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        mFooterPaint.setStyle(Paint.Style.FILL);
        mFooterPaint.setColor(0xFF33B5E5);
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mViewPager = view;
        mAdapter = view == null ? null : view.getAdapter();
        if (view == null) {
            return;
        }
        if (mAdapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mAdapter.registerDataSetObserver(mObserver);
        view.addOnPageChangeListener(this);
        view.addOnAdapterChangeListener((pager, oldAdapter, newAdapter) -> {
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = newAdapter;
            if (newAdapter != null) {
                newAdapter.registerDataSetObserver(mObserver);
            }
            invalidate();
        });
        mCurrentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private String title(int position) {
        CharSequence title = mAdapter == null ? null : mAdapter.getPageTitle(position);
        return title == null ? "" : title.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            height = (int) Math.ceil(fm.descent - fm.ascent + 20 * mDensity) + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = count();
        if (count == 0) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float footer = 3 * mDensity;
        float spacing = width / 2f;
        float position = mCurrentPage + mPageOffset;
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = (height - footer) / 2f - (fm.ascent + fm.descent) / 2f;
        int selected = Math.round(position);

        for (int i = Math.max(0, mCurrentPage - 1); i <= Math.min(count - 1, mCurrentPage + 2); i++) {
            String text = title(i);
            float textWidth = mTextPaint.measureText(text);
            float center = width / 2f + (i - position) * spacing;
            float left = center - textWidth / 2f;
            // side titles stay inside the strip
            if (i != selected) {
                float pad = 8 * mDensity;
                if (left < pad) {
                    left = pad;
                } else if (left + textWidth > width - pad) {
                    left = width - pad - textWidth;
                }
            }
            if (left > width || left + textWidth < 0) {
                continue;
            }
            mTextPaint.setColor(i == selected ? SELECTED_COLOR : TEXT_COLOR);
            mTextPaint.setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(text, left, baseline, mTextPaint);
            if (i == selected) {
                canvas.drawRect(left, height - footer, left + textWidth, height, mFooterPaint);
            }
        }
        canvas.drawRect(0, height - mDensity, width, height, mFooterPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewPager == null || count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - mDownX) < mTouchSlop) {
                    float third = getWidth() / 3f;
                    if (event.getX() < third && mCurrentPage > 0) {
                        mViewPager.setCurrentItem(mCurrentPage - 1);
                    } else if (event.getX() > 2 * third && mCurrentPage < count() - 1) {
                        mViewPager.setCurrentItem(mCurrentPage + 1);
                    } else {
                        performClick();
                    }
                }
                return true;
            // Moves are taken without moving the pager, whereas the library's indicator drags the
            // pager along with the finger.
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (mPageOffset == 0f) {
            mCurrentPage = position;
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
            mCurrentPage = mViewPager.getCurrentItem();
            mPageOffset = 0f;
            invalidate();
        }
    }
}
