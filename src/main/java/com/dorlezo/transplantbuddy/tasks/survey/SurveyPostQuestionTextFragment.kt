/*
 * Shows a text after a survey question on the shared completion layout, with an OK button that
 * pops the top entry of the host activity's fragment back stack. The text is taken from the
 * arguments set by newInstance, or else from the state saved in onSaveInstanceState.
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

class SurveyPostQuestionTextFragment : TrackableFragment(), View.OnClickListener {

    private var text: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_completion, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments?.getString(ARG_TEXT) != null) {
            text = requireArguments().getString(ARG_TEXT)
        } else if (savedInstanceState != null) {
            text = savedInstanceState.getString(STATE_TEXT)
        }

        // The lambda parameter shadows the field. If the text is null, the layout's own text
        // stays.
        text?.also { text ->
            requireView().findViewById<TextView>(R.id.tvMessage).text = text
        }
        requireView().findViewById<Button>(R.id.btnFinish).setText(R.string.ok)
        requireView().findViewById<View>(R.id.btnFinish).setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TEXT, text)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // popBackStack is asynchronous, so the pop takes effect when the fragment manager runs
            // its pending transactions. The cast throws if the host is not a SurveysActivity.
            R.id.btnFinish -> (requireActivity() as SurveysActivity).supportFragmentManager.popBackStack()
        }
    }

    companion object {
        const val ARG_TEXT = "text"
        /**
         * This can reuse the ARG_TEXT string because arguments and saved state are separate
         * bundles.
         */
        const val STATE_TEXT = "text"

        @JvmStatic
        fun newInstance(text: String) = SurveyPostQuestionTextFragment().apply {
            val args = Bundle(1)
            args.putString(ARG_TEXT, text)
            arguments = args
        }
    }
}
