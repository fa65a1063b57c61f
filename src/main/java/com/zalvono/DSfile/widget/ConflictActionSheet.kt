/*
 * Builds a conflict-choice action sheet whose buttons call a MenuAction's overwrite, rename and
 * ignore methods, leaving out any whose bit is set in the mask. Callers configure it with the
 * chainable setTitle and setActionMask, then call buildActionSheet. That call reads the title and
 * mask as they are at that moment, so later changes do not reach a sheet already built.
 */
package com.zalvono.DSfile.widget

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.zalvono.DSfile.R
import com.zalvono.sylibx.synoactionsheet.ActionSheetStyle
import com.zalvono.sylibx.synoactionsheet.SynoActionSheet

class ConflictActionSheet(context: Context) : AbsActionSheet(context) {

    enum class ActionMask(val bit: Int) {
        NONE(0b0000),
        NO_OVERWRITE(0b0001),
        NO_RENAME(0b0010),
        NO_IGNORE(0b0100);

        /**
         * True when this entry's bit is clear in the given mask. NONE has bit 0, so it always
         * reports true. With mask 0b0110, NO_OVERWRITE reports true while NO_RENAME and NO_IGNORE
         * report false.
         */
        fun isNotApplied(bit: Int): Boolean = (this.bit and bit) == 0
    }

    private var mTitleString: String = ""
    private var mActionMaskBit: Int = ActionMask.NONE.bit

    fun buildActionSheet(action: MenuAction): ConflictActionSheet {
        // mapOf keeps insertion order, so the buttons appear as overwrite, rename, ignore. takeIf
        // turns a masked entry into a null callback, and mapNotNull below then drops it.
        val itemActionMapping = mapOf(
            R.string.overwrite to takeIf { ActionMask.NO_OVERWRITE.isNotApplied(mActionMaskBit) }?.let { action::onOverwrite },
            R.string.rename to takeIf { ActionMask.NO_RENAME.isNotApplied(mActionMaskBit) }?.let { action::onRename },
            R.string.ignore to takeIf { ActionMask.NO_IGNORE.isNotApplied(mActionMaskBit) }?.let { action::onIgnore }
        )
        synoActionSheet.setHeader(SynoActionSheet.Header(
            TextView(mContext).apply {
                text = mTitleString
            }
        ))

        // There are two groups: the allowed options, then a red cancel button on its own. Every
        // button runs its callback before it dismisses the sheet.
        synoActionSheet.setTextButtonGroups(listOf(itemActionMapping.mapNotNull { (titleRes, callback) ->
            callback?.let {
                SynoActionSheet.TextButton(
                    text = mContext.getString(titleRes),
                    onClickListener = {
                        callback()
                        synoActionSheet.dismiss()
                    }
                )
            }
        }.toList(), listOf(SynoActionSheet.TextButton(
            text = mContext.getString(R.string.cancel),
            style = ActionSheetStyle.TextButton.red,
            onClickListener = {
                action.onCancel()
                synoActionSheet.dismiss()
            }
        ))))
        return this
    }

    fun setTitle(@StringRes titleRes: Int): ConflictActionSheet {
        return setTitle(mContext.getString(titleRes))
    }

    fun setTitle(title: String): ConflictActionSheet {
        mTitleString = title
        return this
    }

    fun setActionMask(actionMask: ActionMask, vararg actionMasks: ActionMask): ConflictActionSheet {
        (actionMasks.toList() + actionMask).forEach {
            // Bits are only ever ORed in, so masks build up across calls, and nothing in this
            // class clears them.
            mActionMaskBit = mActionMaskBit or it.bit
        }
        return this
    }

    interface MenuAction {
        fun onOverwrite()
        fun onRename()
        fun onIgnore()
        fun onCancel()
    }
}
