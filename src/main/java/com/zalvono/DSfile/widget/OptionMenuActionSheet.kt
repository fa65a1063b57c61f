/*
 * Fills an action sheet for one item from a list of file options. Each option becomes an entry in
 * an insertion-ordered map from its label to a click listener, which calls
 * action.onMoreOptionsSelected and dismisses the sheet. buildActionSheet then takes entries out in
 * a fixed order: properties goes to the header's info icon, then a row of image buttons, then an
 * edit group, then delete. Whatever is left becomes the first text group. Each step removes what
 * it takes, and the thresholds test the size of what remains, so the call order decides the
 * layout.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.zalvono.DSfile.AbsConnectionManager
import com.zalvono.DSfile.R
import com.zalvono.DSfile.app.AbsResourceFragment
import com.zalvono.DSfile.item.BaseItem
import com.zalvono.DSfile.item.local.ResourceItem
import com.zalvono.DSfile.util.FrescoUtil
import com.zalvono.DSfile.util.data.Thumbnail
import com.zalvono.sylibx.synoactionsheet.ActionSheetStyle
import com.zalvono.sylibx.synoactionsheet.SynoActionSheet
import java.io.File

class OptionMenuActionSheet(
    context: Context, val action: AbsResourceFragment.OptionActions) :
    AbsActionSheet(context) {
    /**
     * Keys are localized labels, so an option gets an icon only when its label text equals one of
     * these strings. Move appears here and in editGroup; whichever step runs first takes it.
     */
    private val imageGroup = mapOf(
        mContext.getString(R.string.add_favorite) to R.drawable.action_menu_star,
        mContext.getString(R.string.download) to R.drawable.action_menu_download,
        mContext.getString(R.string.sharing_share) to R.drawable.action_menu_share,
        mContext.getString(R.string.sharing_shared_link) to R.drawable.action_menu_share_link,
        mContext.getString(R.string.move) to R.drawable.action_menu_move
    )

    /**
     * The order of this list is the order of the edit buttons.
     */
    private val editGroup = listOf(
        mContext.getString(R.string.move),
        mContext.getString(R.string.copy),
        mContext.getString(R.string.rename)
    )

    public fun buildActionSheet(item: BaseItem,
                         optionList: List<AbsResourceFragment.FileClickOptions>):
            OptionMenuActionSheet {

        val buttonGroups: MutableList<List<SynoActionSheet.TextButton>> = mutableListOf()
        // A LinkedHashMap underneath, so option order is kept; two options with the same label
        // collapse to the last one.
        var optionActionList = getOptionActionList(item, optionList)

        // Must run before the grouping steps so that properties is out of the map before any size
        // is checked.
        setTitle(item, optionActionList)

        val imageButtons = getImageList(optionActionList)
        val editList = getEditList(optionActionList)
        val deleteItem = getDeleteItem(optionActionList)

        val buttonList: MutableList<SynoActionSheet.TextButton> = mutableListOf()
        // Only the entries no earlier step removed remain, still in option order.
        for (name in optionActionList.keys) {
            buttonList.add(SynoActionSheet.TextButton(name, onClickListener = optionActionList[name]))
        }

        // Image buttons form their own row; the text groups are added as general options, then
        // edit, then delete.
        if (imageButtons.isNotEmpty()) {
            synoActionSheet.setImageButtonGroups(imageButtons)
        }
        if (buttonList.isNotEmpty()) {
            buttonGroups.add(buttonList)
        }
        if (editList.isNotEmpty()) {
            buttonGroups.add(editList)
        }
        if (deleteItem.isNotEmpty()) {
            buttonGroups.add(deleteItem)
        }

        synoActionSheet.setTextButtonGroups(buttonGroups)
        return this
    }

    private fun setTitle(item: BaseItem, optionActionList: HashMap<String, View.OnClickListener>) {
        val details = mContext.getString(R.string.properties)

        // When properties is offered, it becomes the info icon in the header instead of a text
        // button.
        if (optionActionList.containsKey(details)) {
            synoActionSheet.setHeader(getTitle(item, optionActionList[details]))
            optionActionList.remove(details)
        } else {
            synoActionSheet.setHeader(getTitle(item))
        }
    }

    private fun getImageList(optionActionList: HashMap<String, View.OnClickListener>):
            ArrayList<SynoActionSheet.ImageButton> {
        val imageButtons = ArrayList<SynoActionSheet.ImageButton>()
        // The row is built only when more than 6 options remain and at least 3 of them have icons.
        // With 7 options including add favorite, download and share, those 3 become image buttons
        // and 4 stay in the map.
        if (optionActionList.size > TEXT_ITEM_THRESHOLD) {
            val targetList = imageGroup.keys.intersect(optionActionList.keys)
            if (targetList.size < IMAGE_ITEM_THRESHOLD) {
                return imageButtons
            }
            for (key in targetList) {
                imageGroup[key]?.let { icon ->
                    imageButtons.add(SynoActionSheet.ImageButton(ImageView(mContext).apply {
                            setImageResource(icon)
                        }, key, IMAGE_BUTTON_STYLE, optionActionList[key]))
                    optionActionList.remove(key)
                }
            }
        }
        return imageButtons
    }

    private fun getEditList(optionActionList: HashMap<String, View.OnClickListener>):
            ArrayList<SynoActionSheet.TextButton> {
        val editList = ArrayList<SynoActionSheet.TextButton>()
        if (optionActionList.size > EDIT_ITEM_THRESHOLD) {
            // If more than 3 options exist, create 'edit' sub option
            for (key in editGroup) {
                // Counted after the image row has taken its entries. In the 7-option example, 4
                // remain, so move, copy and rename are pulled out if present.
                if (optionActionList.containsKey(key)) {
                    editList.add(
                        SynoActionSheet.TextButton(
                            key,
                            onClickListener = optionActionList[key]
                        )
                    )
                    optionActionList.remove(key)
                }
            }
        }
        return editList
    }

    private fun getDeleteItem(optionActionList: HashMap<String, View.OnClickListener>):
            ArrayList<SynoActionSheet.TextButton> {
        val delete = mContext.getString(R.string.delete)
        val deleteList = ArrayList<SynoActionSheet.TextButton>()
        // Delete is drawn in red and always goes in its own last group.
        if (optionActionList.containsKey(delete)) {
            deleteList.add(SynoActionSheet.TextButton(delete,
                ActionSheetStyle.TextButton.red,
                onClickListener = optionActionList[delete]))
            optionActionList.remove(delete)
        }
        return deleteList
    }

    private fun getOptionString(option: AbsResourceFragment.FileClickOptions): String {
        return mContext.getString(option.id)
    }

    private fun getOptionActionList(item: BaseItem,
                                    optList: List<AbsResourceFragment.FileClickOptions>)
            : HashMap<String, View.OnClickListener> {
        val ret = linkedMapOf<String, View.OnClickListener>()

        for (it in optList) {
            // Each listener captures its own option and the item, so one sheet serves a single
            // item.
            ret[getOptionString(it)] = View.OnClickListener { _ ->
                action.onMoreOptionsSelected(it, item)
                synoActionSheet.dismiss()
            }
        }
        return ret
    }

    fun getTitle(item: BaseItem, action: View.OnClickListener? = null): SynoActionSheet.Header {
        val title = item.title
        val icon = item.iconId

        // Icon
        val iconView = SimpleDraweeView(mContext)
        // A local item loads its icon from the file at the path held in item.id. A DSM item loads
        // a small thumbnail URL, and the non-null assertion throws if no URL is returned. Any
        // other item type gets an empty icon view.
        if (item is ResourceItem) { // local file
            FrescoUtil(iconView).also {
                it.source(File(item.id))
                    .placeHolder(icon)
                    .draw()
            }
        } else if (item is com.zalvono.DSfile.item.resource.ResourceItem) { // DSM file
            val url = AbsConnectionManager.getInstance().getThumbUrl(item.id, Thumbnail.THUMB_SMALL)
            FrescoUtil(iconView).also {
                it.source(url!!)
                    .placeHolder(icon)
                    .draw()
            }
        }

        // Title
        val titleView = TextView(mContext)
        titleView.text = title

        // Info
        val infoView = ImageView(mContext).apply {
            setImageResource(R.drawable.action_menu_info)
        }

        // The info icon and its listener are added only when a properties action was found.
        return if (action != null) {
            SynoActionSheet.Header(iconView, titleView, null, infoView, action)
        } else {
            SynoActionSheet.Header(iconView, titleView, null)
        }
    }

    companion object {
        private val IMAGE_BUTTON_STYLE = ActionSheetStyle.ImageButton.Custom(
            R.style.actionSheetFontBlackSecondary,
            R.color.action_sheet_blue
        )

        private const val EDIT_ITEM_THRESHOLD = 3
        private const val IMAGE_ITEM_THRESHOLD = 3
        /**
         * Works out to 6.
         */
        private const val TEXT_ITEM_THRESHOLD = IMAGE_ITEM_THRESHOLD + EDIT_ITEM_THRESHOLD
    }
}
