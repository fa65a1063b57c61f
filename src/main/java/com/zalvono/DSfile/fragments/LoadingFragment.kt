/*
 * A fragment with no state that only inflates the loading layout, created through newInstance,
 * which takes no arguments.
 */
package com.zalvono.DSfile.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalvono.DSfile.R

class LoadingFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = LoadingFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The container supplies only the layout parameters, and the fragment framework attaches
        // the returned view.
        return inflater.inflate(R.layout.loading, container, false)
    }

}
