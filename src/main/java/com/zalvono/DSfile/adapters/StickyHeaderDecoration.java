/*
 * Draws section headers over a RecyclerView, after its rows are drawn, using a
 * StickyHeaderAdapter. onDrawOver walks the visible children and picks the first child plus every
 * later header row. For each one, getHeader takes a holder from a cache keyed by header id, binds
 * it for that position, and measures and lays it out to the list's inner width. onDrawOver then
 * translates the canvas to the right spot and draws it. The first child's header is held at the
 * top padding, and the header row that nextHeaderRow finds pushes it up. setAdapter clears the
 * cache, so holders from a previous adapter are not reused.
 */
package com.zalvono.DSfile.adapters;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the section headers of a StickyHeaderAdapter's list. The header rows are rows of the list
 * (isHeaderItem), left empty by the adapter; their header is drawn over them, and the header of the
 * section at the top of the list stays drawn at the top until the next header row pushes it up.
 * A negative header id means the row has no section.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Typed with ViewHolder so that holders made by onCreateHeaderViewHolder can be passed back to
     * onBindHeaderViewHolder. It is null when the decoration is built with a null adapter, and
     * onDrawOver then draws nothing.
     */
    private StickyHeaderAdapter<RecyclerView.ViewHolder> mAdapter;
    /**
     * Keeps one holder per header id, reused and rebound on every draw. Entries are removed only
     * by setAdapter. The holders are never attached to the list, so getHeader must measure and lay
     * them out itself.
     */
    private final Map<Integer, RecyclerView.ViewHolder> mHeaderCache = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter<?> adapter) {
        setAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(StickyHeaderAdapter<?> adapter) {
        mAdapter = (StickyHeaderAdapter<RecyclerView.ViewHolder>) adapter;
        mHeaderCache.clear();
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mAdapter == null || parent.getAdapter() == null) {
            return;
        }
        int count = parent.getAdapter().getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // After the first child, only header rows get a header. The first child gets its
            // section's header whatever kind of row it is. Positions at or past the item count are
            // skipped, so the adapter is never asked about them.
            if (position == RecyclerView.NO_POSITION || position >= count
                    || (i != 0 && !mAdapter.isHeaderItem(position)) || mAdapter.getHeaderId(position) < 0) {
                continue;
            }
            View header = getHeader(parent, position).itemView;
            int top = child.getTop();
            // Example: with top padding 0 and the first row at -30, top becomes 0. With a 48 px
            // header and the next header row at 40, top becomes min(0, 40 - 48) = -8, so the
            // sticky header slides up.
            if (i == 0) {
                top = Math.max(parent.getPaddingTop(), top);
                View next = nextHeaderRow(parent, count);
                if (next != null) {
                    top = Math.min(top, next.getTop() - header.getHeight());
                }
            }
            c.save();
            c.translate(parent.getPaddingLeft(), top);
            header.draw(c);
            c.restore();
        }
    }

    /**
     * Returns the first header row among the children after the first, or null if none is visible.
     * Its header id is not checked, so a row with a negative id still pushes the sticky header.
     */
    private View nextHeaderRow(RecyclerView parent, int count) {
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < count && mAdapter.isHeaderItem(position)) {
                return child;
            }
        }
        return null;
    }

    private RecyclerView.ViewHolder getHeader(RecyclerView parent, int position) {
        int headerId = mAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = mHeaderCache.get(headerId);
        if (holder == null) {
            holder = mAdapter.onCreateHeaderViewHolder(parent);
            mHeaderCache.put(headerId, holder);
        }
        mAdapter.onBindHeaderViewHolder(holder, position);
        View header = holder.itemView;
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // These default params are used only for measuring below; they are never set on the view.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The width is exact, e.g. a 1080 px list with 16 px padding on each side gives 1048. The
        // height is unspecified, so WRAP_CONTENT gets the header's natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(ViewGroup.getChildMeasureSpec(widthSpec, 0, params.width),
                ViewGroup.getChildMeasureSpec(heightSpec, 0, params.height));
        // Laid out at the origin; onDrawOver moves it into place by translating the canvas.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return holder;
    }
}
