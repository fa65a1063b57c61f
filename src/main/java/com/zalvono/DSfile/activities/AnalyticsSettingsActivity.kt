/*
 * Screen where the user turns usage-data sharing on or off. onCreate sets up edge-to-edge layout,
 * the toolbar, the switch, and a description with a clickable privacy link. Toggling the switch
 * writes the choice to UDCHelper and GDPRHelper, then reads UDCHelper back and shows a notice
 * dialog when sharing ends up disabled.
 */
package com.zalvono.DSfile.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod

import androidx.appcompat.app.AppCompatActivity

import com.zalvono.DSfile.R
import com.zalvono.DSfile.databinding.ActivityAnalyticsSettingsBinding
import com.zalvono.DSfile.util.UDCHelper
import com.zalvono.DSfile.util.Utils
import com.zalvono.DSfile.util.applyInsets
import com.zalvono.DSfile.util.getReplacedString
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import com.zalvono.sylibx.ui.style.InsetsHelper

class AnalyticsSettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAnalyticsSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is configured before the activity starts
        // laying out.
        InsetsHelper.enableEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        binding = ActivityAnalyticsSettingsBinding.inflate(layoutInflater).also { setContentView(it.root) }

        binding.root.applyInsets(15)

        // On ten-inch layouts the back arrow is swapped for the cancel icon; both still just
        // finish the screen.
        if (resources.getBoolean(R.bool.ten_inch_screen)) {
            binding.toolbar.setNavigationIcon(R.drawable.tool_cancel)
        }

        binding.toolbar.setNavigationOnClickListener {
            finish()
        }

        initSwitch()
        initSwitchDesc()
    }

    private fun initSwitch() {
        val title = this.getReplacedString(R.string.share_analytics, R.string.app_name)
        binding.tvEnableTitle.setText(title)

        // The initial state is set before the listener is attached, so loading the stored value
        // does not trigger switchChanged.
        binding.switchEnable.isChecked = UDCHelper.isEnabled()
        binding.switchEnable.setOnCheckedChangeListener { _, isChecked -> switchChanged(isChecked) }

    }

    private fun initSwitchDesc() {
        binding.tvDescription.text = Utils.generateHint(
            this@AnalyticsSettingsActivity,
            R.string.privacy_statement,
            R.string.share_analytics_desc,
            getString(R.string.privacy_statement_link)
        )
        // Without LinkMovementMethod, the privacy link in the generated hint text would not
        // respond to taps.
        binding.tvDescription.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun switchChanged(isAgreeFireBase: Boolean) {
        UDCHelper.setEnabled(isAgreeFireBase)
        GDPRHelper.setUdcStatus(this, isAgreeFireBase)
        // Reads the state back from UDCHelper rather than trusting the argument, so the alert
        // follows whatever setEnabled actually stored.
        if (!UDCHelper.isEnabled()) {
            UDCHelper.showDisableAlertDialog(this)
        }
    }
}
