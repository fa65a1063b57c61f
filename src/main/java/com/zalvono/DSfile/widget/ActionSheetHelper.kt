/*
 * Builds a pop-up action sheet for one file item from a list of click options, turning each option
 * into a labelled click handler that runs the fragment's option action and then dismisses the
 * sheet. buildActionSheet first makes an ordered label-to-handler map and passes it through
 * setTitle, getImageList, getEditList and getDeleteItem in that order. Each of these removes the
 * entries it uses from that shared map, so whatever is left becomes the plain text group. Call
 * show after buildActionSheet to display the result.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.Common
import com.zalvono.DSfile.R
import com.zalvono.DSfile.app.AbsResourceFragment
import com.zalvono.DSfile.app.AbsResourceFragment.FileClickOptions
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.item.local.ResourceItem
import com.zalvono.DSfile.item.resource.ResourceItem as ServerResourceItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.sylib.synoactionsheet.SynoActionSheet
import com.zalvono.sylib.synoactionsheet.SynoActionSheet.ImageButton
import com.zalvono.sylib.synoactionsheet.SynoActionSheet.TextButton

import java.io.File

class ActionSheetHelper(val mContext: Context, val action: AbsResourceFragment.OptionActions) {
    private val synoActionSheet: SynoActionSheet = SynoActionSheet(mContext)

    /**
     * Keys are localized labels, so an option gets an icon only when its string resource resolves
     * to exactly one of these labels.
     */
    private val imageGroup: Map<String, Int> = mapOf(
            mContext.getString(R.string.add_favorite) to R.drawable.action_menu_star,
            mContext.getString(R.string.download) to R.drawable.action_menu_download,
            mContext.getString(R.string.sharing_share) to R.drawable.action_menu_share,
            mContext.getString(R.string.sharing_shared_link) to R.drawable.action_menu_share_link,
            mContext.getString(R.string.move) to R.drawable.action_menu_move)
    private val editGroup: List<String> = listOf(
            mContext.getString(R.string.move),
            mContext.getString(R.string.copy),
            mContext.getString(R.string.rename))

    /**
     * Text groups are added in this order: the remaining options, then the edit options, then
     * delete. Empty groups are skipped. Returns this so show can be chained.
     */
    fun buildActionSheet(item: BaseItem, optionList: List<FileClickOptions>): ActionSheetHelper {
        val list = mutableListOf<List<TextButton>>()

        val optionActionList = getOptionActionList(item, optionList)
        setTitle(item, optionActionList)

        val imageList = getImageList(optionActionList)
        val editList = getEditList(optionActionList)
        val deleteItem = getDeleteItem(optionActionList)
        // By this point properties, icon, edit and delete entries have already been removed. The
        // rest keep the order the options were given in.
        val list5 = optionActionList.keys.map { TextButton(it, optionActionList[it]) }

        if (imageList.isNotEmpty()) {
            synoActionSheet.setImageButtonGroups(imageList)
        }
        if (list5.isNotEmpty()) {
            list.add(list5)
        }
        if (editList.isNotEmpty()) {
            list.add(editList)
        }
        if (deleteItem.isNotEmpty()) {
            list.add(deleteItem)
        }

        synoActionSheet.setTextButtonGroups(list)
        return this
    }

    private fun setTitle(item: BaseItem, optionActionList: HashMap<String, View.OnClickListener>) {
        val propertyString = mContext.getString(R.string.properties)
        if (optionActionList.containsKey(propertyString)) {
            synoActionSheet.setHeader(getTitle(item, optionActionList[propertyString]))
            // Removed so properties does not also show up as a text button. Its handler lives on
            // the header's info icon instead.
            optionActionList.remove(propertyString)
        } else {
            synoActionSheet.setHeader(getTitle(item))
        }
    }

    private fun getImageList(optionActionList: HashMap<String, View.OnClickListener>): ArrayList<SynoActionSheet.ImageButton> {
        val imageList = mutableListOf<SynoActionSheet.ImageButton>()

        // Icons are used only when more than 6 options remain after the header step and at least 3
        // of them match imageGroup. For example, 7 options including download, share and move give
        // three icon buttons and leave 4 entries.
        if (optionActionList.size > TEXT_ITEM_THRESHOLD) {
            val intersect = imageGroup.keys.intersect(optionActionList.keys)
            if (intersect.size < IMAGE_ITEM_THRESHOLD) return ArrayList(imageList)

            // The intersection keeps imageGroup's key order, so icon buttons follow that order
            // rather than the option order.
            intersect.forEach {
                imageGroup[it]?.let { iconId ->
                    val imageView = ImageView(mContext).also { iv -> iv.setImageResource(iconId) }
                    imageList.add(ImageButton(imageView, it, optionActionList[it]))
                    optionActionList.remove(it)
                }
            }
        }

        return ArrayList(imageList)
    }

    private fun getEditList(optionActionList: HashMap<String, View.OnClickListener>): ArrayList<TextButton> {
        val editList = mutableListOf<TextButton>()

        // The edit group is split off only when more than 3 entries remain after the icons are
        // taken. It follows editGroup's order. Move appears in both groups, so if it became an
        // icon it is already gone here.
        if (optionActionList.size > EDIT_ITEM_THRESHOLD) {
            editGroup.forEach {
                if (optionActionList.containsKey(it)) {
                    editList.add(TextButton(it, optionActionList[it]))
                    optionActionList.remove(it)
                }
            }
        }

        return ArrayList(editList)
    }

    private fun getDeleteItem(optionActionList: HashMap<String, View.OnClickListener>): ArrayList<TextButton> {
        val deleteString = mContext.getString(R.string.delete)
        val deleteList = mutableListOf<TextButton>()

        if (optionActionList.containsKey(deleteString)) {
            // Delete gets a red text style and ends up as its own last group.
            deleteList.add(TextButton(deleteString, R.style.actionSheetFontRed, optionActionList[deleteString]))
            optionActionList.remove(deleteString)
        }

        return ArrayList(deleteList)
    }

    private fun getOptionString(option: FileClickOptions): String {
        return mContext.getString(option.id)
    }

    // Keeps the options in the order they were given
    private fun getOptionActionList(item: BaseItem, options: List<FileClickOptions>): HashMap<String, View.OnClickListener> {
        val map = LinkedHashMap<String, View.OnClickListener>()
        // The map is keyed by label, so two options with the same string keep only the later
        // handler. Insertion order is kept for the first occurrence of each label.
        options.forEach { option -> map[getOptionString(option)] = View.OnClickListener {
            action.onMoreOptionsSelected(option, item); synoActionSheet.dismiss() } }
        return map
    }

    @JvmOverloads
    fun getTitle(item: BaseItem, action: View.OnClickListener? = null): SynoActionSheet.Header {
        val name = item.title
        val placeHolder = item.iconId
        val image = SimpleDraweeView(mContext)
        // Only local and server resource items load a thumbnail. Any other item type leaves the
        // image view without a source.
        when (item) {
            is ResourceItem -> FrescoUtil(image).source(File(item.id)).placeHolder(placeHolder).draw()
            is ServerResourceItem -> FrescoUtil(image).source(AbsConnectionManager.getInstance().getThumbUrl(item.id, Common.Thumbnail.THUMB_SMALL)).placeHolder(placeHolder).draw()
        }

        val label = TextView(mContext).also { it.text = name }
        val info = ImageView(mContext).also { it.setImageResource(R.drawable.action_menu_info) }
        // When a handler is given, the header adds an info icon that runs it. Otherwise the header
        // has just the image and the label.
        return if (action != null) SynoActionSheet.Header(image, label, null, info, action)
        else SynoActionSheet.Header(image, label, null)
    }

    fun show(anchor: View, isTab: Boolean) {
        // On tablets the popup is shown centred for the anchor; otherwise the standard popup is
        // anchored to the view.
        if (isTab) synoActionSheet.showPopupWindowInCenterForTablet(anchor)
        else synoActionSheet.showPopupWindow(anchor)
    }

    companion object {
        private const val TEXT_ITEM_THRESHOLD = 6
        private const val IMAGE_ITEM_THRESHOLD = 3
        private const val EDIT_ITEM_THRESHOLD = 3
    }
}
