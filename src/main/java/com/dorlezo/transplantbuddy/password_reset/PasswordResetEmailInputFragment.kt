/*
 * Collects an email address and asks the server to reset that account's password. The send button
 * is enabled only while the field is non-empty. A click POSTs an Email body to the reset endpoint
 * through sendRequest and hides the form behind a progress bar. On success the parent dialog swaps
 * in the confirmation step. On field errors, FieldErrorHandler gets the fieldMap entries and this
 * fragment as its listener, and onFieldErrorsHandled brings the form back. The typed text is saved
 * and restored across recreation under STATE_EMAIL.
 */
package com.dorlezo.transplantbuddy.password_reset

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.collection.ArrayMap

import com.android.volley.Request
import com.android.volley.Response
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Email
import com.dorlezo.transplantbuddy.api.models.SuccessResponse
import com.dorlezo.transplantbuddy.api.requests.SubmitRequestCustom
import com.dorlezo.transplantbuddy.ui.PMPEditText
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler
import com.dorlezo.transplantbuddy.api.ApiConstants

import kotlinx.android.synthetic.main.fragment_password_reset_email_input.*

class PasswordResetEmailInputFragment : BaseFragment(), View.OnClickListener,
    FieldErrorHandler.OnFieldErrorHandledListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_password_reset_email_input, container, false)
    }

    // Rebuilt from the live etEmail view on each read, so it may only be read while the view
    // exists, as it is when resetPassword runs.
    private val fieldMap: Map<String, PMPEditText>
        get() {
            val fieldMap = ArrayMap<String, PMPEditText>(1)
            fieldMap["email"] = etEmail!!.getEditText()
            return fieldMap
        }

    // Null when the host isn't a PasswordResetDialogFragment, in which case cancel and a
    // successful send do nothing.
    private val parent: PasswordResetDialogFragment?
        get() {
            val parent = parentFragment
            return if (parent is PasswordResetDialogFragment) parent else null
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Puts back the text that onSaveInstanceState stored before recreation.
        etEmail!!.setText(savedInstanceState?.getCharSequence(STATE_EMAIL))

        etEmail!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only emptiness is checked, so text made only of spaces still enables sending.
                btnSend!!.isEnabled = s.toString().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // Starts disabled; the watcher enables it once the text changes to something non-empty.
        btnSend!!.isEnabled = false
        btnSend!!.setOnClickListener(this)
        btnCancel!!.setOnClickListener(this)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(STATE_EMAIL, etEmail!!.text)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSend -> resetPassword(etEmail!!.text)
            // Closes the whole dialog, not just this step.
            R.id.btnCancel -> parent?.dismiss()
            else -> {
            }
        }
    }

    private fun resetPassword(emailAddress: CharSequence) {
        val email = Email(emailAddress)
        val listener = Response.Listener<SuccessResponse> {
            // The address is turned into a String when the response arrives and is handed to the
            // confirmation step.
            parent?.presentEmailSentFragment(emailAddress.toString())
        }
        val request = SubmitRequestCustom(Request.Method.POST,
            ApiConstants.AUTH_PASSWORD_RESET, null,
            SuccessResponse::class.java, email, listener,
            FieldErrorHandler(fieldMap, this, this))
        sendRequest(request)

        // The form stays hidden after success because this step is replaced; on errors,
        // onFieldErrorsHandled shows it again.
        showProgressbar(true)
    }

    override fun onFieldErrorsHandled() {
        showProgressbar(false)
    }

    // Shows either the progress bar alone or the title, field and both buttons, never both at
    // once.
    private fun showProgressbar(visible: Boolean) {
        if (visible) {
            progressBar!!.visibility = View.VISIBLE
            tvTitle!!.visibility = View.GONE
            etEmail!!.visibility = View.GONE
            btnCancel!!.visibility = View.GONE
            btnSend!!.visibility = View.GONE
        } else {
            progressBar!!.visibility = View.GONE
            tvTitle!!.visibility = View.VISIBLE
            etEmail!!.visibility = View.VISIBLE
            btnCancel!!.visibility = View.VISIBLE
            btnSend!!.visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * Bundle key under which the typed text is kept in the saved state.
         */
        const val STATE_EMAIL = "email"

        fun newInstance(): PasswordResetEmailInputFragment {
            return PasswordResetEmailInputFragment()
        }
    }
}
