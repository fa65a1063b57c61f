/*
 * Hosts the log settings screen. It reads an optional serialized argument from the launching
 * intent and keeps that argument's info section list, which it exposes through IInfoSectionHolder.
 * It also places AppLogSettingFragment, built from the same argument, in the fragment container.
 */
package com.zalvono.sylibx.applog.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.sylibx.applog.ui.R
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.fragment.AppLogSettingFragment
import com.zalvono.sylibx.applog.ui.interfaces.IInfoSectionHolder
import com.zalvono.sylibx.applog.ui.ktx.addFragment

@Suppress("unused")
class AppLogMainActivity : AppCompatActivity(), IInfoSectionHolder {

    private var mInfoSections: List<InfoSection>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.applog_activity_main)

        val arg = intent.extras?.getSerializable("arguments") as? IInfoSectionHolder.Argument
        mInfoSections = arg?.infoList

        // The tag lookup stops a recreated activity, whose fragment manager restores the earlier
        // fragment, from adding a second copy.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            addFragment(AppLogSettingFragment.newInstance(arg), R.id.fragment_container, FRAGMENT_TAG, false)
        }
    }

    /**
     * Returns an empty list when the intent had no argument or the cast failed.
     */
    override fun getInfoSectionList(): List<InfoSection> = this.mInfoSections ?: emptyList()

    companion object {
        private const val FRAGMENT_TAG = "sylibx_applog_setting_fragment"
    }
}
