/*
 * Supplies the promotion dialog's ViewPager pages from a Promotion.Type: the page count and the
 * layout for each position come from the type, and each page is inflated when requested. The
 * inflated view itself serves as the page key.
 */
package com.zalvono.DSfile.promotion

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class PromotionPagerAdapter(private val mType: Promotion.Type): PagerAdapter() {
    override fun getCount(): Int = mType.getPageCount()

    /**
     * This works because instantiateItem returns the inflated view as the key.
     */
    override fun isViewFromObject(view: View, obj: Any) = (view == obj)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        return View.inflate(context, mType.getLayout(position), null).also {
            container.addView(it)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        // The key is the view added in instantiateItem, so the cast always holds.
        container.removeView(page as View)
    }
}
