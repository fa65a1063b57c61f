package com.zalvono.DSfile.item

import androidx.annotation.DrawableRes

/**
 * One row of the navigation drawer. A SETTING row shows the account and the address under it; a
 * NORMAL row shows an icon and a title. itemId is the mode the row opens, which stays the same
 * when rows before it are left out.
 */
class DrawerItem private constructor(
    @JvmField val itemType: ItemType,
    @JvmField @DrawableRes val iconRes: Int,
    @JvmField val title: String?,
    @JvmField val content: String?,
    @JvmField val itemId: Int,
) {
    enum class ItemType {
        NORMAL,
        SETTING,
    }

    companion object {
        @JvmStatic
        fun createNormalItem(@DrawableRes iconRes: Int, title: String?, itemId: Int) =
            DrawerItem(ItemType.NORMAL, iconRes, title, null, itemId)

        @JvmStatic
        fun createSettingItem(@DrawableRes iconRes: Int, title: String?, content: String?, itemId: Int) =
            DrawerItem(ItemType.SETTING, iconRes, title, content, itemId)

        /** The number of row types, for the adapter's view type count. */
        @JvmStatic
        fun getTypeCount() = ItemType.values().size
    }
}
