/*
 * Lets the user type a study code and posts it to the server, with the Done button enabled only
 * while the field holds text. On success it shows a toast and sends the host SettingsActivity back
 * to its default fragment. On failure, FieldErrorHandler reports back through onFieldErrorsHandled
 * or onError. Both failure paths record an incorrect-study-id event and hide progress. The
 * progress indicator lives in the host activity, so every path that shows it must also hide it.
 */
package com.dorlezo.transplantbuddy.app_code

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.collection.ArrayMap
import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableFragment
import com.dorlezo.transplantbuddy.api.models.StudyCode
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.settings.SettingsActivity
import com.dorlezo.transplantbuddy.tracker.TrackableEvent
import com.dorlezo.transplantbuddy.ui.PMPClearEditText
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler
import com.dorlezo.transplantbuddy.api.ApiConstants
import kotlinx.android.synthetic.main.fragment_app_code.view.*

class AppCodeFragment : TrackableFragment(), View.OnClickListener, FieldErrorHandler.OnFieldErrorHandledListener {

    companion object {
        fun newInstance(): AppCodeFragment {
            return AppCodeFragment()
        }
    }

    // Cast again on each access, so the fragment must be attached to a SettingsActivity; if it is
    // detached or has another host, the cast throws.
    private val settingsActivity: SettingsActivity
        get() = activity as SettingsActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the starting state before any typing, so an empty field begins with Done disabled.
        handleDoneButton()
        requireView().btnDone.setOnClickListener(this)
        // Only onTextChanged acts, because enablement depends solely on the field's current
        // length.
        requireView().etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                handleDoneButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Clears any progress indicator the host activity may still be showing.
        showProgressBar(false)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnDone -> sendStudyCode()
        }
    }

    private fun handleDoneButton() {
        // For example, an empty field disables Done and " " enables it, since whitespace counts as
        // content and is not trimmed.
        requireView().btnDone.isEnabled = requireView().etCode.text.length > 0
    }

    private fun sendStudyCode() {
        // The indicator stays visible until the success listener, onFieldErrorsHandled or onError
        // hides it.
        showProgressBar(true)
        val studyCode = requireView().etCode.text.toString()
        val code = StudyCode(studyCode)
        val accountManager = transplantApplication!!.accountManager
        val authToken = accountManager.profileToken
        // Runs only when the request succeeds; the returned StudyCode body is not read.
        val listener = Response.Listener<StudyCode> {
            Toast.makeText(
                activity,
                R.string.code_added,
                Toast.LENGTH_SHORT
            ).show()
            settingsActivity.showDefaultFragment()
            settingsActivity.toggleProgress(false)
        }
        val fieldMap = getFieldMap()
        // This fragment is passed as both callback arguments, so field errors and general errors
        // come back to its overrides below.
        val errorListener = FieldErrorHandler(fieldMap, this, this)
        sendRequest(SubmitRequest(
            Request.Method.POST,
            ApiConstants.STUDY_CODE_API,
            authToken,
            code,
            listener,
            errorListener
        ))
    }

    // Binds the key "study_code" to the inner EditText of the clear-text field, so
    // FieldErrorHandler can place an error under that key on the visible input.
    private fun getFieldMap(): MutableMap<String, TextView> {
        val fieldMap = ArrayMap<String, TextView>()
        fieldMap["study_code"] = requireView().etCode.getEditText()
        return fieldMap
    }

    override fun onFieldErrorsHandled() {
        trackIncorrectStudyId()
        showProgressBar(false)
    }

    // Records the event before delegating to the base handler, then hides the host's progress
    // indicator.
    override fun onError(errorMessage: String?) {
        trackIncorrectStudyId()
        super.onError(errorMessage)
        showProgressBar(false)
    }

    private fun showProgressBar(visible: Boolean) {
        settingsActivity.toggleProgress(visible)
    }

    private fun trackIncorrectStudyId() {
        transplantApplication!!.userTracker.recordEvent(TrackableEvent.INCORRECT_STUDY_ID)
    }

}
