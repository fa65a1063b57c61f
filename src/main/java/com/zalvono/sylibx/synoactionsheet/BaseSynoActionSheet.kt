/*
 * Builds an action sheet popup on BasePopupWindow that shows as a draggable bottom sheet on phones
 * and as a floating panel placed beside an anchor view on tablets. Subclasses fill it with
 * setHasHeader, addImageButtonBlock, addTextButtonBlock and addDividerInTextButton before showing,
 * because those calls set flags that showPopupWindow reads once in setupSectionDividers. On
 * phones, construction hooks the bottom sheet callback and the fixed mobile animations. On
 * tablets, showPopupWindow stores the anchor and registers a configuration receiver; after the
 * first layout pass, onBeforeShow measures the views and positions the panel, and onDismiss
 * unregisters the receiver.
 */
package com.zalvono.sylibx.synoactionsheet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.NestedScrollView
import androidx.core.widget.TextViewCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalvono.sylibx.synoactionsheet.core.R
import com.zalvono.sylibx.synoactionsheet.util.AnimationUtil
import com.zalvono.sylibx.synoactionsheet.util.DeviceUtil
import razerdp.basepopup.BasePopupWindow

/**
 * Base class for an action sheet popup: a bottom sheet on phones and a popup placed next to the
 * anchor view on tablets.
 */
abstract class BaseSynoActionSheet constructor(context: Context) : BasePopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) {

    /**
     * Stored by showPopupWindow and read after the first layout by onBeforeShow; while null, no
     * tablet positioning happens.
     */
    private var mAnchorView: View? = null
    /**
     * Gap in pixels between anchor and panel, 8dp converted in init; for example, at density 2.0
     * it is 16px.
     */
    private var mOffsetToAnchor = 0f
    private var mRestingElevation = 0f
    /**
     * Non-null only while the receiver is registered, which lets
     * registerOrientationChangedReceiverOnTablet skip a second registration and onDismiss know
     * there is something to unregister.
     */
    private var mOrientationChangedReceiver: BroadcastReceiver? = null
    /**
     * These three flags are set by setHasHeader and the add*Block methods and are read only by
     * setupSectionDividers.
     */
    private var hasHeader = false
    private var hasImageButtons = false
    private var hasTextButtons = false
    /**
     * -1 means the padding has not been computed yet. Each call to getTextDividerPadding
     * recomputes it for the withStartImageSpace it passes.
     */
    private var textButtonDividerPadding = -1

    init {
        init()
    }

    private fun init() {
        val displayMetrics = context.resources.displayMetrics
        // Both values are 8dp scaled by the current display density, so the gap and elevation look
        // the same on every screen density.
        mOffsetToAnchor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, displayMetrics)
        mRestingElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, displayMetrics)
        // Only phones get the bottom sheet callback and the mobile animations; tablets get their
        // animations later, once the anchor position is known.
        if (DeviceUtil.isMobile(context)) {
            setScrollViewCallBackOnPhone()
            setAnimationForMobile()
        }
    }

    /**
     * Divider visibility is fixed here, so every content block must already be added; the anchor
     * is stored before super so that the layout listener from onViewCreated can read it.
     */
    override fun showPopupWindow(anchorView: View) {
        setupSectionDividers()
        registerOrientationChangedReceiverOnTablet()
        mAnchorView = anchorView
        super.showPopupWindow(anchorView)
    }

    private fun setScrollViewCallBackOnPhone() {
        val scrollView: NestedScrollView = findViewById(R.id.action_container)
        // The cast requires action_container to sit directly in a CoordinatorLayout; any other
        // parent throws ClassCastException.
        val params = scrollView.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // When the user drags the sheet fully hidden, the popup itself is dismissed so
                    // the full-screen window does not stay open with no visible sheet.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss(false)
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })
        }
    }

    /**
     * Registers the orientation receiver on tablets when a show starts; onDismiss unregisters it.
     */
    protected fun registerOrientationChangedReceiverOnTablet() {
        // The null check stops a repeated show on a tablet from registering a second receiver
        // before onDismiss has run.
        if (!DeviceUtil.isMobile(context) && mOrientationChangedReceiver == null) {
            setupOrientationChangedReceiverOnTablet()
        }
    }

    /**
     * Dismisses this sheet when the orientation of the device changes.
     */
    private fun setupOrientationChangedReceiverOnTablet() {
        // This is the orientation at show time. The receiver dismisses only when the current
        // orientation differs from it, so other configuration changes keep the popup open.
        val orientation = context.resources.configuration.orientation

        mOrientationChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The popup's own context is compared rather than the broadcast's context
                // parameter.
                val activity = this@BaseSynoActionSheet.context
                if (activity != null && orientation != activity.resources.configuration.orientation) {
                    this@BaseSynoActionSheet.dismiss()
                }
            }
        }
        // The receiver is registered on each show on tablets and unregistered in onDismiss.
        context.registerReceiver(
                mOrientationChangedReceiver,
                IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
    }

    override fun onCreateContentView(): View {
        val view = createPopupById(R.layout.action_sheet)
        // the popup does not cover the status bar
        setOverlayStatusbar(false)
        return view
    }

    /**
     * Positions the sheet once the content view has been laid out, and dismisses it when the
     * area outside the sheet is clicked.
     */
    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The listener removes itself after the first call, so positioning runs once per content
        // view and later layout passes leave x and y as set.
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                onBeforeShow()
                contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // Clicks that reach the full-screen root view, meaning outside any child that consumes
        // them, close the popup.
        contentView.setOnClickListener { dismiss() }
    }

    /**
     * set animation view
     */
    override fun onCreateAnimateView(): View {
        // The animated view is the bottom sheet container on phones and the popup_content panel on
        // tablets.
        return if (DeviceUtil.isMobile(context)) {
            findViewById(R.id.action_container)
        } else {
            findViewById(R.id.popup_content)
        }
    }

    /**
     * Tablets get no animation here; setAnimationForTablet installs anchor-based ones after
     * positioning.
     */
    override fun onCreateShowAnimation(): Animation? = if(DeviceUtil.isMobile(context)){
        AnimationUtil.mediumPopupShowForMobile
    }else{
        null
    }

    override fun onCreateDismissAnimation(): Animation? = if(DeviceUtil.isMobile(context)){
        AnimationUtil.mediumPopupExitForMobile
    }else {
        null
    }

    override fun onDismiss() {
        // Clearing the field after unregistering lets the next show register a fresh receiver that
        // records the orientation at that time.
        mOrientationChangedReceiver?.let{
            context.unregisterReceiver(it)
            mOrientationChangedReceiver = null
        }
        super.onDismiss()
    }

    private fun onBeforeShow() {
        val anchorView = mAnchorView
        // Runs only on tablets and only once an anchor was passed to showPopupWindow.
        if (DeviceUtil.isTablet(context) && anchorView != null) {
            setupDisplayConfigForTablets(anchorView)
        }
    }

    /** Exposed for testing */
    fun testSetupDisplayConfigForTablets(anchorView: View){
        setupDisplayConfigForTablets(anchorView)
    }

    /**
     * Places the popup next to the anchor view and sets its elevation and animations.
     */
    private fun setupDisplayConfigForTablets(anchor: View) {
        // Guards direct calls such as testSetupDisplayConfigForTablets on a phone.
        if(DeviceUtil.isMobile(context)) return

        val backgroundView = findViewById<View>(R.id.background)
        val anchorLocationParent = IntArray(2)
        val decorViewLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocationParent)
        backgroundView.getLocationOnScreen(decorViewLocation)

        // Both locations are screen coordinates, so the difference gives the anchor's position
        // inside the background view, the space the panel's x and y are set in.
        val anchorOffsetX = anchorLocationParent[0] - decorViewLocation[0]
        val anchorOffsetY = anchorLocationParent[1] - decorViewLocation[1]

        val actionSheet = findViewById<View>(R.id.popup_content)
        val actionSheetWidth = actionSheet.measuredWidth
        val actionSheetHeight = actionSheet.measuredHeight

        // anchorX and anchorY are the anchor's bottom-right corner in background coordinates.
        val anchorX = anchorOffsetX + anchor.width.toFloat()
        val anchorY = anchorOffsetY + anchor.height.toFloat()

        val statusBarHeight = DeviceUtil.getStatusBarHeight(context).toFloat()
        val y: Float
        val x: Float

        // The panel goes right of the anchor if it fits, otherwise left of it. Example: background
        // width 1200, anchorX 700, panel width 400, gap 16: 700+400+16=1116<1200, so x=716. With
        // anchorOffsetX 800 and anchorX 900, 1316 is too wide, so x=max(800-400-16,
        // leftMargin)=384.
        if (anchorX + actionSheetWidth + mOffsetToAnchor < backgroundView.width) {
            x = anchorX + mOffsetToAnchor
        } else {
            x = Math.max(anchorOffsetX - actionSheetWidth - mOffsetToAnchor, (actionSheet.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin?.toFloat() ?: 0f)
        }
        actionSheet.x = x

        // Same rule vertically: below the anchor if it fits, otherwise above it, but never higher
        // than the status bar height.
        if (anchorY + actionSheetHeight + mOffsetToAnchor < backgroundView.height) {
            y = anchorY + mOffsetToAnchor
        } else {
            y = Math.max(anchorOffsetY - actionSheetHeight - mOffsetToAnchor, statusBarHeight)
        }
        actionSheet.elevation = mRestingElevation
        actionSheet.y = y
        // The tablet animations are built from the anchor's bottom-right corner.
        setAnimationForTablet(anchorX, anchorY)
    }

    private fun setAnimationForTablet(anchorX: Float, anchorY: Float) {
        if (DeviceUtil.isTablet(context)) {
            setShowAnimation(AnimationUtil.getMediumPopupShowForTablets(anchorX, anchorY))
            setDismissAnimation(AnimationUtil.getMediumPopupExitForTablets(anchorX, anchorY))
        }
    }

    private fun setAnimationForMobile() {
        if (DeviceUtil.isMobile(context)) {
            setShowAnimation(AnimationUtil.mediumPopupShowForMobile)
            setDismissAnimation(AnimationUtil.mediumPopupExitForMobile)
        }
    }

    protected fun setHasHeader() {
        hasHeader = true
    }

    /**
     * Dividers are appended to the text button group in call order, so calling this between
     * addTextButtonBlock calls places the divider between those buttons.
     */
    protected fun addDividerInTextButton(withStartImageSpace: Boolean = false){
        val parentLayout = findViewById<LinearLayout>(R.id.text_button_group_parent)
        // inflate view
        val divider = LayoutInflater.from(context).inflate(R.layout.action_sheet_item_divider_over_light, parentLayout, false)
        val params = divider.layoutParams as LinearLayout.LayoutParams
        // Only the start margin is set; the divider runs to the end edge.
        params.setMargins(getTextDividerPadding(context.resources, withStartImageSpace), 0, 0, 0)
        parentLayout.addView(divider, params)
    }

    /**
     * The field is overwritten on each call, so it always holds the value for the last
     * withStartImageSpace passed.
     */
    private fun getTextDividerPadding(
            resources: Resources,
            withStartImageSpace: Boolean): Int {
        // computed for each divider from its own withStartImageSpace
        textButtonDividerPadding =
                if (withStartImageSpace) {
                    // With a start image, the inset is general padding plus image size plus image
                    // padding, so the divider lines up with where the button text starts.
                    resources.getDimensionPixelSize(R.dimen.action_sheet_text_button_general_padding) +
                       resources.getDimensionPixelSize(R.dimen.action_sheet_text_button_image_size) +
                            resources.getDimensionPixelSize(R.dimen.action_sheet_text_button_image_padding)
                } else {
                    resources.getDimensionPixelSize(R.dimen.action_sheet_text_button_general_padding)
                }
        return textButtonDividerPadding
    }

    protected fun addImageButtonBlock(imageButton: SynoActionSheet.ImageButton) {
        val parentLayout = findViewById<LinearLayout>(R.id.image_button_group_parent)
        val buttonLayout = LayoutInflater.from(context).inflate(R.layout.action_sheet_image_button_layout, parentLayout, false)

        // Disabled buttons get no click listener, so taps on them do nothing.
        if(imageButton.isDisable.not() && imageButton.onClickListener != null) {
            buttonLayout.setOnClickListener(imageButton.onClickListener)
        }

        val imageView = buttonLayout.findViewById<ImageView>(R.id.imageView)
        val textView = buttonLayout.findViewById<TextView>(R.id.textView)

        // iconTintColor is used as a color resource id; tint is applied only when there is a
        // drawable to tint.
        if(imageButton.imageView.drawable != null){
            imageView.setImageDrawable(imageButton.imageView.drawable)

            ImageViewCompat.setImageTintList(imageView, ContextCompat.getColorStateList(imageView.context, imageButton.style.iconTintColor))
        }
        imageView.setEnabled(imageButton.isDisable.not())

        textView.setText(imageButton.text)
        TextViewCompat.setTextAppearance(textView, imageButton.style.fontSecondary)
        textView.setEnabled(imageButton.isDisable.not())

        // Dims the whole button to 0.4 alpha when disabled and restores 1.0 otherwise.
        setDisableAlpha(buttonLayout, imageButton.isDisable)
        parentLayout.addView(buttonLayout)
        hasImageButtons = true
    }

    protected fun addTextButtonBlock(textButton: SynoActionSheet.TextButton, withStartImageSpace: Boolean, withEndImageSpace: Boolean) {
        val parentLayout = findViewById<LinearLayout>(R.id.text_button_group_parent)
        val buttonLayout = LayoutInflater.from(context).inflate(R.layout.action_sheet_text_button_layout, parentLayout, false)

        if(textButton.isDisable.not() && textButton.onClickListener != null) {
            buttonLayout.setOnClickListener(textButton.onClickListener)
        }

        val startImageView = buttonLayout.findViewById<ImageView>(R.id.startImage)
        val textView = buttonLayout.findViewById<TextView>(R.id.textView)
        val endImageView = buttonLayout.findViewById<ImageView>(R.id.endImage)

        // With space requested, the start image view stays laid out even when the drawable is
        // null, which keeps text aligned across buttons; without it, GONE removes the space
        // entirely.
        if(withStartImageSpace){
            // image view
            val image = textButton.startImageView?.drawable
            startImageView.setImageDrawable(image)
            if(image != null) {
                // Tint is optional per style; without it, the drawable keeps its own colors.
                textButton.style.startIconTintColor?.let { tintColor ->
                    ImageViewCompat.setImageTintList(startImageView, ContextCompat.getColorStateList(context, tintColor))
                }
            }
            startImageView.setEnabled(textButton.isDisable.not())
        } else {
            startImageView.visibility = View.GONE
        }

        // text view
        textView.setText(textButton.text)
        TextViewCompat.setTextAppearance(textView, textButton.style.fontPrimary)
        textView.setEnabled(textButton.isDisable.not())

        if(withEndImageSpace){
            // image view
            val image = textButton.endImageView?.drawable
            endImageView.setImageDrawable(image)
            if(image != null) {
                textButton.style.endIconTintColor?.let { tintColor ->
                    ImageViewCompat.setImageTintList(endImageView, ContextCompat.getColorStateList(context, tintColor))
                }
            }
            endImageView.setEnabled(textButton.isDisable.not())
        } else {
            endImageView.visibility = View.GONE
        }

        setDisableAlpha(buttonLayout, textButton.isDisable)
        parentLayout.addView(buttonLayout)
        hasTextButtons = true
    }

    private fun setupSectionDividers() {
        // The header divider shows only with a header and at least one button group; the
        // image/text divider only when both groups have buttons.
        val showHeaderDivider = hasHeader && (hasImageButtons || hasTextButtons)
        val showImageTextDivider = hasImageButtons && hasTextButtons

        val headerImageDivider = findViewById<View>(R.id.divider_header_image)
        // The null checks let layouts that lack these dividers skip them.
        if(headerImageDivider != null){
            headerImageDivider.visibility = if(showHeaderDivider) View.VISIBLE else View.GONE
        }

        val imageTextDivider = findViewById<View>(R.id.divider_image_text)
        if(imageTextDivider != null){
            imageTextDivider.visibility = if(showImageTextDivider) View.VISIBLE else View.GONE
        }
    }

    private fun setDisableAlpha(view: View, isDisable: Boolean) {
        view.alpha = if (isDisable) BUTTON_DISABLE_ALPHA else BUTTON_ENABLE_ALPHA
    }

    companion object {
        private const val BUTTON_DISABLE_ALPHA = 0.4f
        private const val BUTTON_ENABLE_ALPHA = 1f
    }
}
