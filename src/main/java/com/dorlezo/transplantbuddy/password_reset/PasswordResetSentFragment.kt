/*
 * Confirms that a password reset was sent, showing the address it went to. The address comes from
 * the arguments set by newInstance, or else from the saved state. The back button passes the
 * address to the hosting LoginActivity through updateEmail and then dismisses the parent dialog.
 */
package com.dorlezo.transplantbuddy.password_reset

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.login.LoginActivity

import kotlinx.android.synthetic.main.fragment_password_reset_sent.*

class PasswordResetSentFragment : BaseFragment(), View.OnClickListener {
    // Stays empty until onViewCreated fills it from the arguments or the saved state.
    private var email = ""

    private val parent: PasswordResetDialogFragment?
        get() {
            val parent = parentFragment
            return if (parent is PasswordResetDialogFragment) parent else null
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_password_reset_sent, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments take priority, and newInstance always sets them, so the saved-state branch is
        // used only for instances created without arguments.
        if (arguments != null && arguments!!.getString(ARG_EMAIL) != null) {
            email = arguments!!.getString(ARG_EMAIL)!!
        } else if (savedInstanceState != null) {
            email = savedInstanceState.getString(STATE_EMAIL)!!
        }

        tvEmail!!.text = email
        btnBackToLogIn!!.setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_EMAIL, email)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBackToLogIn -> {
                // The host activity must be a LoginActivity, which receives the address before the
                // dialog closes.
                val activity = (activity as? LoginActivity)!!
                activity.updateEmail(email)
                parent?.dismiss()
            }
        }
    }

    companion object {

        /**
         * Shares the string "email" with STATE_EMAIL, but the two live in different bundles, so
         * they do not collide.
         */
        const val ARG_EMAIL = "email"

        const val STATE_EMAIL = "email"

        fun newInstance(email: String): PasswordResetSentFragment {
            // The capacity of 1 matches the single email entry.
            val args = Bundle(1)
            args.putString(ARG_EMAIL, email)
            val fragment = PasswordResetSentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
