/*
 * Collects a study code during onboarding and POSTs it to the study-code API with the profile
 * token. Next is enabled only while the field holds text. The activity titles are hidden while the
 * field has focus and shown again when it loses focus. A field error keyed "study_code" is handled
 * by FieldErrorHandler using fieldMap, after which onFieldErrorsHandled hides the progress bar and
 * the titles. Other errors show the titles again. On success the progress bar is hidden and the
 * flow moves to the next step.
 */
package com.dorlezo.transplantbuddy.on_boarding.sign_up_code

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.collection.ArrayMap
import com.android.volley.Request
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.StudyCode
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.ui.PMPClearEditText
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler
import com.dorlezo.transplantbuddy.api.ApiConstants

class StudyCodeFragment : OnBoardingFragment(), FieldErrorHandler.OnFieldErrorHandledListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) : View? {
        return inflater.inflate(R.layout.fragment_study_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Re-checks Next on every edit: typing "A" enables it, and deleting that last character
        // disables it again.
        requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).addTextChangedListener(object : TextWatcher {
            /**
             * Enable or disable the next button depending on whether the
             * EditText contains text.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                handleNextButton()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })

        // Keeps the titles in step with focus, in both directions.
        requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).setOnFocusChangeListener { _, hasFocus ->
            showTitles(!hasFocus)
        }

        showProgressBar(false)

        // Tapping outside the field on the root view hides the keyboard and drops focus, which
        // brings the titles back through the focus listener.
        view.setOnClickListener {
            hideKeyboard(it)
            requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).clearFocus()
        }
    }

    private fun handleNextButton() {
        val onBoardingActivity = activity as OnBoardingActivity
        // Any text, even only spaces, counts as non-empty and enables Next.
        onBoardingActivity.enableNextButton(requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).text.isNotEmpty())
    }

    override fun onNextClick() {
        // Dropping focus first makes the focus listener show the titles again before the request
        // starts.
        requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).clearFocus()

        showProgressBar(true)

        // Get study code from EditText.
        val studyCode = requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).text.toString()
        val studyCodeObj = StudyCode(studyCode)

        val token = transplantApplication.accountManager.profileToken

        // Post the study code to the API.
        sendRequest(SubmitRequest(
            Request.Method.POST,
            ApiConstants.STUDY_CODE_API,
            token,
            studyCodeObj,
            { _: StudyCode ->
                showProgressBar(false)
                // The progress bar is hidden before advancing so it does not stay visible on the
                // next step.
                nextStep()
            },
            FieldErrorHandler(fieldMap, this, this)
        ))
    }

    /**
     * Rebuilt on each read. It maps the API field name "study_code" to the inner text box of the
     * clear-text field, so FieldErrorHandler has a view for that key.
     */
    private val fieldMap : Map<String, TextView>
    get() {
        val result = ArrayMap<String, TextView>()

        result["study_code"] = requireView().findViewById<PMPClearEditText>(R.id.etStudyCode).getEditText()

        return result
    }

    /**
     * When any field errors are handled by the [FieldErrorHandler], hide the progress bar and the
     * titles.
     */
    override fun onFieldErrorsHandled() {
        showProgressBar(false)
        showTitles(false)
    }

    override fun onError(errorMessage: String?) {
        // The base handling runs first. Unlike field errors, a general error shows the titles.
        super.onError(errorMessage)

        showTitles(true)
    }

    private fun showTitles(isShowing: Boolean) {
        // The cast throws if this fragment is hosted outside OnBoardingActivity.
        val onBoardingActivity = activity as OnBoardingActivity
        onBoardingActivity.showTitles(isShowing)
    }
}
