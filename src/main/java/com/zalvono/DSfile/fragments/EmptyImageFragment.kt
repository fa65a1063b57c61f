/*
 * A fragment with no arguments or state that only inflates the no_data layout, and newInstance is
 * its factory.
 */
package com.zalvono.DSfile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalvono.DSfile.R

class EmptyImageFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = EmptyImageFragment()
    }

    /**
     * Passing false for attachToRoot is required, because the fragment manager adds the returned
     * view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.no_data, container, false)
    }

}
