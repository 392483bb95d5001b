/*
 * Shows one AppHighlight as an image and a description on a welcome page. The highlight arrives in
 * the arguments bundle set by newInstance, or else in the saved state bundle, and must be set in
 * onCreate before onViewCreated reads it.
 */
package com.dorlezo.transplantbuddy.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.R

class AppHighlightPageFragment : Fragment() {
    private lateinit var appHighlight: AppHighlight

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments take precedence; saved state is read only when there are no arguments.
        arguments?.let {
            // The !! throws if the bundle lacks the highlight.
            appHighlight = it.getParcelable(ARG_APP_HIGHLIGHT)!!
        } ?: run {
            // With neither source, appHighlight stays uninitialised and onViewCreated throws, so
            // create instances through newInstance.
            savedInstanceState?.let {
                appHighlight = it.getParcelable(STATE_APP_HIGHLIGHT)!!
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_app_highlight_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.ivIcon).setImageResource(appHighlight.imageResource)
        requireView().findViewById<TextView>(R.id.tvDescription).text = appHighlight.description
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets onCreate restore the highlight when the fragment is recreated without arguments.
        outState.putParcelable(STATE_APP_HIGHLIGHT, appHighlight)
    }

    companion object {
        const val ARG_APP_HIGHLIGHT = "appHighlight"
        /**
         * Same key string as the argument key, but written to a separate bundle.
         */
        const val STATE_APP_HIGHLIGHT = "appHighlight"

        fun newInstance(appHighlight: AppHighlight) =
                AppHighlightPageFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_APP_HIGHLIGHT, appHighlight)
                    }
                }
    }
}
