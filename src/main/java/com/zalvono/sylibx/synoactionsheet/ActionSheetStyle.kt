package com.zalvono.sylibx.synoactionsheet

import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import com.zalvono.sylibx.synoactionsheet.core.R

/**
 * Text appearances and icon tints of the action sheet's buttons. Colors are color resource ids
 * (read with ContextCompat.getColorStateList) and fonts are style resource ids (applied with
 * TextViewCompat.setTextAppearance).
 */
object ActionSheetStyle {

    /**
     * Style of an image button: the tint of its icon and the text appearance of its label.
     */
    sealed class ImageButton(@StyleRes val fontSecondary: Int, @ColorRes val iconTintColor: Int) {

        object black : ImageButton(R.style.actionSheetFontBlackSecondary, R.color.action_sheet_black)

        class Custom(@StyleRes fontSecondary: Int, @ColorRes iconTintColor: Int) : ImageButton(fontSecondary, iconTintColor)
    }

    /**
     * Style of a text button: the text appearance of its label and the tints of its start and end
     * icons. A null tint leaves that icon's own colors.
     */
    sealed class TextButton(
        @StyleRes val fontPrimary: Int,
        @ColorRes val startIconTintColor: Int?,
        @ColorRes val endIconTintColor: Int?
    ) {

        object black : TextButton(R.style.actionSheetFontBlack, R.color.action_sheet_black, R.color.action_sheet_black)

        object red : TextButton(R.style.actionSheetFontRed, R.color.action_sheet_red, R.color.action_sheet_red)
    }
}
