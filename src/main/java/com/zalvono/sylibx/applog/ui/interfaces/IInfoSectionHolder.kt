package com.zalvono.sylibx.applog.ui.interfaces

import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.io.Serializable

/**
 * Implemented by the activity that hosts the log screens, so its fragments can read the info
 * sections the app passed in (shown in the settings and written at the top of a merged log).
 */
interface IInfoSectionHolder {

    fun getInfoSectionList(): List<InfoSection>

    /**
     * Carries the info sections to the activity and its fragments inside a Bundle.
     */
    class Argument : FragmentArguments, Serializable {
        val infoList: ArrayList<InfoSection> = ArrayList()

        companion object {
            private const val serialVersionUID = 1L
        }
    }
}
