/*
 * A serializable list entry with an id, title, two tip strings, icon id and mark state, plus the
 * LayoutMode saying how many rows it shows. Subclasses override applyView to bind these fields
 * onto a ViewHolder, which caches one row's views and bundle; the base applyView does nothing.
 * toString returns the title, and BaseItemComparator sorts on it, ignoring case.
 */
package com.zalvono.DSfile.item

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import java.io.Serializable

open class BaseItem : Serializable {
    val id : String
    var iconId = -1
    var canMark = true
    var isMarked = false
    var mode : LayoutMode

    var title : String
    var tipMaster  : String
    var tipSlave : String

    @JvmOverloads
    constructor(type: LayoutMode, id: String, title: String = "", tipMaster: String = "", tipSlave: String = "") {
        this.mode = type
        this.id = id

        this.title = title
        this.tipMaster = tipMaster
        this.tipSlave = tipSlave
    }

    /**
     * Copies every field, so the copy keeps the source's id and mark state.
     */
    constructor(another: BaseItem) {
        canMark = another.canMark
        isMarked = another.isMarked
        iconId = another.iconId

        mode = another.mode
        id = another.id

        title = another.title
        tipMaster = another.tipMaster
        tipSlave = another.tipSlave
    }

    open fun applyView(context: Context, holder: ViewHolder, markable: Boolean) {}

    override fun toString(): String {
        return title
    }

    enum class LayoutMode {
        /* for unexpected mode */
        NOT_SURE_MODE,
        /* for the items only have bundle and title */
        ONE_ROW_MODE,
        /* for the items have bundle, title, tipMaster and tipSlave */
        TWO_ROW_MODE,
    }

    /**
     * Reading any lateinit field before it is assigned throws, so whoever builds a row must set
     * each field it later reads.
     */
    class ViewHolder {
        lateinit var layout : ViewGroup
        lateinit var title : TextView
        lateinit var master : TextView
        lateinit var slave : TextView
        lateinit var image : ImageView
        lateinit var icon : SimpleDraweeView
        lateinit var menu : ImageView
        lateinit var iconArea : View
        lateinit var bundle : Bundle

        lateinit var mode : LayoutMode

        lateinit var padding : View
        lateinit var iconState : ImageView

        lateinit var wormLabelText : TextView
        /**
         * Defaults to false, and AdvancedItem's content helpers change nothing unless it is true.
         */
        var isListView: Boolean = false
    }

    companion object {

        private val serialVersionUID = -8938000509028608097L
    }

}
