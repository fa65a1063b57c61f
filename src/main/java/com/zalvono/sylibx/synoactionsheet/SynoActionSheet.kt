/*
 * SynoActionSheet fills in the sheet layout it inherits from BaseSynoActionSheet: a header, a row
 * of image buttons, grouped text buttons with dividers, start and end views, and the bottom sheet
 * peek height. Each setter finds its views by id, makes the container visible and hands each row
 * to inherited builders such as addImageButtonBlock and addTextButtonBlock. A setter given a null
 * list returns early and leaves its container hidden. ImageButton, TextButton and Header only hold
 * data that these setters read. On tablets, showPopupWindowInCenterForTablet centers the content,
 * picks animations and shows popupWindow over the anchor's root view.
 */
package com.zalvono.sylibx.synoactionsheet

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalvono.sylibx.synoactionsheet.core.R
import com.zalvono.sylibx.synoactionsheet.util.AnimationUtil
import com.zalvono.sylibx.synoactionsheet.util.DeviceUtil
import com.zalvono.sylibx.synoactionsheet.util.ViewUtil

class SynoActionSheet(context: Context) : BaseSynoActionSheet(context) {

    /**
     * Returns at once when DeviceUtil.isMobile reports a phone, so on phones this method shows
     * nothing.
     */
    fun showPopupWindowInCenterForTablet(anchorView: View) {
        val context = context
        if (DeviceUtil.isMobile(context)) {
            return
        }

        val popupContent = findViewById<LinearLayout>(R.id.popup_content)
        val layoutParams = popupContent.layoutParams as RelativeLayout.LayoutParams
        // The cast needs popup_content to sit in a RelativeLayout, or it throws
        // ClassCastException. The params are assigned back on the next line so the new rule takes
        // effect.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        popupContent.layoutParams = layoutParams

        // Both animations are replaced on every call, so any animations set before this are lost.
        showAnimation = AnimationUtil.getMediumPopupShowForTablets(0f, 0f)
        dismissAnimation = AnimationUtil.getMediumPopupExitForTablets(0f, 0f)
        if (showAnimation != null && displayAnimateView != null) {
            displayAnimateView!!.clearAnimation()
            displayAnimateView!!.startAnimation(showAnimation!!)
        }

        // showAnimation was just assigned, so the animator starts only if the getter above
        // returned null.
        if (showAnimation == null && showAnimator != null && displayAnimateView != null) {
            showAnimator?.start()
        }

        // The anchor's rootView supplies the window token for showAtLocation. Gravity and offsets
        // come from the inherited fields.
        val parentView: View = anchorView.rootView
        // The orientation receiver is registered before the window appears.
        registerOrientationChangedReceiverOnTablet()
        popupWindow.showAtLocation(parentView, popupGravity, offsetX, offsetY)
    }

    fun setHeader(header: Header?) {
        // A null header leaves the header hidden and skips setHasHeader.
        if (header == null) {
            return
        }
        val headerContent = findViewById<LinearLayout>(R.id.header)
        val imgIcon = findViewById<ImageView>(R.id.header_icon)
        val textHeaderTitle = findViewById<TextView>(R.id.header_title)
        val description = findViewById<TextView>(R.id.header_description)
        val accessory = findViewById<ImageView>(R.id.header_accessory)

        headerContent.visibility = View.VISIBLE

        // The icon shows only when both the ImageView and its drawable are non-null. Only the
        // drawable is copied into header_icon, so the passed ImageView itself is never attached.
        if (header.icon != null && header.icon?.drawable != null) {
            imgIcon.visibility = View.VISIBLE
            imgIcon.setImageDrawable(header.icon?.drawable)
        } else {
            imgIcon.visibility = View.GONE
        }

        textHeaderTitle.visibility = View.VISIBLE
        textHeaderTitle.text = header.title.text

        // Centering is only ever switched on. A false value does not undo centering set by an
        // earlier call.
        if (header.alignCenter) {
            val params = textHeaderTitle.layoutParams as LinearLayout.LayoutParams
            params.gravity = Gravity.CENTER_HORIZONTAL
            textHeaderTitle.layoutParams = params
        }

        if (header.description != null) {
            description.visibility = View.VISIBLE
            description.text = header.description?.text
        } else {
            description.visibility = View.GONE
        }

        if (header.accessory != null && header.accessory?.drawable != null) {
            // A listener is attached only when one is given, so any listener set earlier stays
            // when none is passed.
            header.accessoryOnClickListener?.let {
                accessory.setOnClickListener(it)
            }
            accessory.visibility = View.VISIBLE
            accessory.setImageDrawable(header.accessory?.drawable)
        } else {
            accessory.visibility = View.GONE
        }

        // Called only after a non-null header has been applied.
        setHasHeader()
    }

    fun setImageButtonGroups(imageButtons: List<ImageButton>?) {
        if (imageButtons == null) {
            return
        }

        val container = findViewById<LinearLayout>(R.id.image_button_group_parent)
        container.visibility = View.VISIBLE

        imageButtons.forEach {
            addImageButtonBlock(it)
        }
    }

    private fun setImageButtonMargin(leftInPixel: Int, topInPixel: Int, rightInPixel: Int, bottomInPixel: Int) {
        val imageButtonGroupParent = findViewById<LinearLayout>(R.id.image_button_group_parent)
        // The height is fixed at 100 dp converted to pixels. Replacing the params overrides the
        // width and height from the layout.
        val heightInPixel = ViewUtil.toPixel(100f, context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInPixel)
        params.setMargins(leftInPixel, topInPixel, rightInPixel, bottomInPixel)
        imageButtonGroupParent.layoutParams = params
    }

    /**
     * Takes the margins in dp and converts each one to pixels before applying them.
     */
    fun setImageButtonMargin(leftInDp: Float, topInDp: Float, rightInDp: Float, bottomInDp: Float) {
        setImageButtonMargin(
            ViewUtil.toPixel(leftInDp, context),
            ViewUtil.toPixel(topInDp, context),
            ViewUtil.toPixel(rightInDp, context),
            ViewUtil.toPixel(bottomInDp, context)
        )
    }

    fun setTextButtonGroups(textButtons: List<List<TextButton>>?) {
        if (textButtons == null) {
            return
        }
        val container = findViewById<LinearLayout>(R.id.text_button_group_parent)
        container.visibility = View.VISIBLE

        // The icon flags are computed across all groups before any row is added, so every row
        // reserves the same icon space. For example, if only one button in the second group has a
        // start icon, rows in all groups get hasStartIcon = true.
        var hasStartIcon = false
        var hasEndIcon = false

        for (i in textButtons.indices) {
            // Once a flag is true, the guard skips scanning the remaining groups for it.
            if (!hasStartIcon) {
                hasStartIcon = textButtons[i].any { it.startImageView != null }
            }
            if (!hasEndIcon) {
                hasEndIcon = textButtons[i].any { it.endImageView != null }
            }
        }

        for (i in textButtons.indices) {
            val textButtonList = textButtons[i]
            textButtonList.forEach {
                addTextButtonBlock(it, hasStartIcon, hasEndIcon)
            }
            // add a divider for each group except the last group.
            if (textButtonList.isNotEmpty() && i < textButtons.size - 1) {
                // Empty groups get no divider. With groups [a, b], [], [c], one divider follows
                // the first group, none follows the empty group and none follows the last.
                addDividerInTextButton(hasStartIcon)
            }
        }
    }

    fun setShowStartView() {
        val container = findViewById<View>(R.id.start_view)
        container.visibility = View.VISIBLE
    }

    fun setShowEndView() {
        val container = findViewById<View>(R.id.end_view)
        container.visibility = View.VISIBLE
    }

    fun setPeekHeight(peekHeight: Int) {
        val bottomSheet = findViewById<NestedScrollView>(R.id.action_container)
        // If the layout has no action_container, the peek height stays unchanged.
        // BottomSheetBehavior.from throws if the view has no BottomSheetBehavior in a
        // CoordinatorLayout. The value is in pixels.
        if (bottomSheet != null) {
            val behavior = BottomSheetBehavior.from<View>(bottomSheet)
            behavior.peekHeight = peekHeight
        }
    }

    /**
     * isDisable starts false and can be changed after construction.
     */
    class ImageButton(val imageView: ImageView, val text: String, val style: ActionSheetStyle.ImageButton = ActionSheetStyle.ImageButton.black, val onClickListener: View.OnClickListener?) {
        var isDisable = false
    }

    class TextButton(val text: String, val style: ActionSheetStyle.TextButton = ActionSheetStyle.TextButton.black, val startImageView: ImageView? = null, val endImageView: ImageView? = null, val onClickListener: View.OnClickListener?) {
        var isDisable = false
    }

    /**
     * Every constructor requires a title. Description, icon and accessory stay null unless a
     * constructor that takes them is used.
     */
    class Header {
        var icon: ImageView? = null
        var title: TextView
        var description: TextView? = null
        var accessory: ImageView? = null
        var accessoryOnClickListener: View.OnClickListener? = null
        var alignCenter: Boolean = false


        constructor(icon: ImageView?, title: TextView, description: TextView?) {
            this.icon = icon
            this.title = title
            this.description = description
        }

        constructor(title: TextView, description: TextView?) {
            this.title = title
            this.description = description
        }

        @JvmOverloads
        constructor(title: TextView, alignCenter: Boolean = false) {
            this.title = title
            this.alignCenter = alignCenter
        }

        constructor(icon: ImageView?, title: TextView, description: TextView?, accessory: ImageView?, onClickListener: View.OnClickListener?) {
            this.icon = icon
            this.title = title
            this.description = description
            this.accessory = accessory
            this.accessoryOnClickListener = onClickListener
        }
    }
}
