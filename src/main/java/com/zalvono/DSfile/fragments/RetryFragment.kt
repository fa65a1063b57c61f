/*
 * Shows a retry layout and forwards taps on its retry_text view to a listener supplied through
 * newInstance.
 */
package com.zalvono.DSfile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalvono.DSfile.R

class RetryFragment : Fragment() {

    /**
     * Defaults to a no-op. The listener is not kept in arguments, so a system-recreated instance
     * ignores taps.
     */
    private var mRetryClickListener= View.OnClickListener{}


    companion object {
        @JvmStatic
        fun newInstance(retryClickListener: View.OnClickListener): RetryFragment {
            return RetryFragment().apply {
                this.mRetryClickListener = retryClickListener
            }
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_retry, container, false).apply {
            // Attached on each view creation, using whichever listener newInstance set.
            findViewById<View>(R.id.retry_text).setOnClickListener(mRetryClickListener)
        }
    }
}
