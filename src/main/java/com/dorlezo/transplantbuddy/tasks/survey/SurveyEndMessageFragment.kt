/*
 * Shows a closing message on the shared completion layout with an OK button that calls the hosting
 * SurveysActivity's completeCurrentSurvey. The message comes from the arguments set by
 * newInstance, or else from the saved state. It is kept in one field so that onSaveInstanceState
 * can write it back out.
 */
package com.dorlezo.transplantbuddy.tasks.survey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableFragment

class SurveyEndMessageFragment : TrackableFragment(), View.OnClickListener {

    private var message: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_completion, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments take priority over saved state, so the saved-state branch only runs when no
        // message argument is present.
        if (arguments?.getString(ARG_MESSAGE) != null) {
            message = requireArguments().getString(ARG_MESSAGE)
        } else if (savedInstanceState != null) {
            message = savedInstanceState.getString(STATE_MESSAGE)
        }

        // When neither source holds a message, the text the layout already has is left in place.
        message?.also { text ->
            requireView().findViewById<TextView>(R.id.tvMessage).text = text
        }
        requireView().findViewById<Button>(R.id.btnFinish).setText(R.string.ok)
        requireView().findViewById<View>(R.id.btnFinish).setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_MESSAGE, message)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The cast throws ClassCastException if the fragment is hosted by any other activity
            // type.
            R.id.btnFinish -> (requireActivity() as SurveysActivity).completeCurrentSurvey()
        }
    }

    companion object {
        const val ARG_MESSAGE = "message"
        /**
         * This can share the ARG_MESSAGE string because arguments and saved state live in separate
         * bundles.
         */
        const val STATE_MESSAGE = "message"

        @JvmStatic
        fun newInstance(message: String) = SurveyEndMessageFragment().apply {
            val args = Bundle(1)
            args.putString(ARG_MESSAGE, message)
            arguments = args
        }
    }
}
