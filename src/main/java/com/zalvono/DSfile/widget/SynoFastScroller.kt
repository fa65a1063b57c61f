/*
 * Extends FastScroller so touches are ignored while its bar is hidden. It also re-reads the
 * RecyclerView's layout manager after every layout pass. setRecyclerView moves the scroll and
 * layout listeners from the previous view to the new one. It adopts the adapter as bubble text
 * creator or scroll-state listener when the adapter implements those interfaces, and it places the
 * bubble and handle once, on the next draw.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import eu.davidea.fastscroller.FastScroller

class SynoFastScroller : FastScroller {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Runs after each layout of the attached view, so a layout manager that was swapped in is
     * picked up.
     */
    private val layoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        layoutManager = recyclerView.getLayoutManager()
    }

    /**
     * Returning false while the bar is hidden lets the touch go on to the views below.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (bar.isShown) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun setRecyclerView(rv: RecyclerView) {
        // Both listeners come off the previous view first, so a replaced RecyclerView no longer
        // drives this scroller.
        recyclerView?.removeOnScrollListener(onScrollListener)
        recyclerView?.removeOnLayoutChangeListener(layoutChangeListener)
        recyclerView = rv

        // Remove the existing OnScrollListener before adding it again
        if (onScrollListener != null) {
            recyclerView.removeOnScrollListener(onScrollListener)
        }

        recyclerView.addOnScrollListener(onScrollListener)
        recyclerView.addOnLayoutChangeListener(layoutChangeListener)
        // The adapter is read only now, so one set on the RecyclerView later is not adopted.
        val adapter = rv.adapter
        if (adapter is FastScroller.BubbleTextCreator) {
            bubbleTextCreator = adapter
        }
        if (adapter is FastScroller.OnScrollStateChangeListener) {
            addOnScrollStateChangeListener(adapter)
        }
        recyclerView.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself so the setup runs on the first pre-draw only; returning true lets
                // that frame draw.
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this)
                // Initialize bubble and handle position
                if (bubble != null && !handle.isSelected) {
                    // Offset over scrollable range minus the scroller's own height. With offset
                    // 500, range 2500 and height 1000, the proportion is 0.333 and the handle sits
                    // at about 333 px.
                    val proportion =
                        (recyclerView.computeVerticalScrollOffset().toFloat()
                                / (recyclerView.computeVerticalScrollRange()
                                .toFloat() - height))
                    setBubbleAndHandlePosition(height * proportion)
                }
                return true
            }
        })
    }
}
