/*
 * Holds a list entry's item type, byte size and modification date, and turns size and date into
 * the text of its two tip rows. Assigning contentLength rewrites tipSlave with a size string, and
 * setLastModified rewrites tipMaster with a formatted date. compareTo puts folders first, orders
 * other types by their enum position, and orders items of the same type by title. The protected
 * helpers are for subclasses binding a row: they read the holder's bundle and list-view flag to
 * show or hide the tip rows and the check marker.
 */
package com.zalvono.DSfile.item

import android.view.View
import com.zalvono.DSfile.R
import com.zalvono.DSfile.util.DateUtils
import com.zalvono.DSfile.webdav.util.WebdavUtil
import com.zalvono.sylib.util.FileUtils
import java.io.Serializable
import java.util.Date

open class AdvancedItem : BaseItem, Serializable {

    /**
     * Declaration order matters, because compareTo ranks two different non-folder types by their
     * position here.
     */
    enum class ItemType {
        /* for unexpected types */
        NOT_SURE_MODE,
        /* for folders only */
        COLLECTION_MODE,
        /* for files only */
        FILE_MODE,
        /* for transferring items only */
        TRANSFERRING_MODE,
        /* for two rows items */
        TWO_ROW_MODE
    }

    /**
     * The initial 0 does not run the setter, so tipSlave keeps its constructor value until a size
     * is assigned.
     */
    var contentLength = 0L
        set(cl) {
            field = cl
            tipSlave = contentLengthString
        }

    /**
     * Starts as the construction time; only setLastModified or a subclass can change it.
     */
    var lastModifiedDate : Date = Date()
        protected set

    val itemType : ItemType
    var canHide = false
    var canEnter = false

    /**
     * The base layout is always TWO_ROW_MODE, whatever item type is given.
     */
    @JvmOverloads
    constructor(type: ItemType, id : String, title : String = "", tipMaster : String = "", tipSlave : String = "") : super(LayoutMode.TWO_ROW_MODE, id, title, tipMaster, tipSlave) {
        this.itemType = type
    }

    /**
     * contentLength and lastModifiedDate are not copied here and start from their defaults.
     */
    constructor(another: AdvancedItem) : super(another) {
        canHide = another.canHide
        canEnter = another.canEnter

        itemType = another.itemType
    }

    private val contentLengthString: String
        get() = FileUtils.byteCountToDisplaySize(contentLength, MAX_CHARS)


    val isFolder: Boolean
        get() = this.itemType === ItemType.COLLECTION_MODE

    /**
     * For example, a folder against a file gives -1, and FILE_MODE against TRANSFERRING_MODE gives
     * a negative result from enum order.
     */
    fun compareTo(another: AdvancedItem) : Int {
        if (this.itemType == another.itemType) {
            return AlphanumComparator().compare(this.title, another.title)
        } else {
            if (this.itemType == ItemType.COLLECTION_MODE) {
                return -1
            } else if (another.itemType == ItemType.COLLECTION_MODE) {
                return 1
            } else {
                return this.itemType.compareTo(another.itemType)
            }
        }
    }

    /**
     * When parseDate gives null, both the stored date and tipMaster keep their previous values.
     */
    fun setLastModified(lastModifiedDate : String?) {
        val date = WebdavUtil.parseDate(lastModifiedDate)
        if (date != null) {
            this.lastModifiedDate = date
            this.tipMaster = DateUtils.formatDateTime(this.lastModifiedDate)
        }
    }

    /**
     * The value is milliseconds since the epoch; any exception is swallowed, leaving tipMaster
     * unchanged.
     */
    open fun setLastModified(lastModifiedDate: Long) {
        try {
            this.lastModifiedDate = Date(lastModifiedDate)
            this.tipMaster = DateUtils.formatDateTime(this.lastModifiedDate)
        } catch (e: Exception) {
        }

    }

    /**
     * Only list views are touched; a bundle type other than FILE_MODE forces both rows visible,
     * then an empty tipMaster hides the master row again.
     */
    protected fun applyFileContent(holder: BaseItem.ViewHolder) {
        holder.run {
            if (isListView) {
                val type = bundle.getString(ATT_ITEM_TYPE)
                if (type != null && ItemType.valueOf(type) != ItemType.FILE_MODE) {
                    master.visibility = View.VISIBLE
                    slave.visibility = View.VISIBLE
                }

                slave.text = tipSlave

                master.text = tipMaster

                if (master.length() > 0) {
                    master.visibility = View.VISIBLE
                } else {
                    master.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A bundle type other than COLLECTION_MODE shows the master row and hides the slave row; no
     * text is set here.
     */
    protected fun applyFolderContent(holder: BaseItem.ViewHolder) {
        holder.run {
            if (isListView) {
                val type = bundle.getString(ATT_ITEM_TYPE)
                if (type != null && ItemType.valueOf(type) != ItemType.COLLECTION_MODE) {
                    master.visibility = View.VISIBLE
                    slave.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The marker shows only when both adapter and item allow marking; with canClickMarker true
     * only clickability is set, and any existing listener is kept.
     */
    protected fun setMarker(holder: BaseItem.ViewHolder, adapterMarkable: Boolean, canClickMarker: Boolean = false) {
        holder.run {
            if (adapterMarkable && canMark) {
                image.visibility = View.VISIBLE
                image.setImageResource(if (isMarked) R.drawable.bt_check else R.drawable.bt_uncheck)
                image.isPressed = isMarked

                if (canClickMarker) {
                    image.isClickable = true
                } else {
                    image.setOnClickListener(null)
                    image.isClickable = false
                }
            } else {
                image.visibility = View.GONE
            }
        }
    }

    companion object {

        private val serialVersionUID = -8938000509028608097L

        const val MAX_CHARS = 3

        /**
         * Bundle key holding an ItemType name, which is parsed with valueOf.
         */
        const val ATT_ITEM_TYPE = "ItemType"
    }

}
