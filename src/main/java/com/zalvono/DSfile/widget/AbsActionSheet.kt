package com.zalvono.DSfile.widget

import android.app.Activity
import android.content.Context
import android.view.View
import com.zalvono.sylibx.synoactionsheet.SynoActionSheet
import com.zalvono.sylibx.synoactionsheet.util.DeviceUtil

/**
 * Base of the app's action sheets: keeps the context and the sheet that a subclass fills, and
 * shows it, from the bottom on a phone and in the middle of the screen on a tablet.
 */
abstract class AbsActionSheet(protected val mContext: Context) {
    protected val synoActionSheet: SynoActionSheet = SynoActionSheet(mContext)

    /**
     * Without an anchor the sheet is shown over the window of the activity it was built for.
     */
    @JvmOverloads
    fun show(anchorView: View? = null) {
        val anchor = anchorView ?: (mContext as Activity).window.decorView
        if (DeviceUtil.isMobile(mContext)) {
            synoActionSheet.showPopupWindow(anchor)
        } else {
            synoActionSheet.showPopupWindowInCenterForTablet(anchor)
        }
    }
}
