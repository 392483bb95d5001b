/*
 * Hosts a two-step password reset flow inside a title-less dialog that the user cannot cancel,
 * showing one child fragment at a time in the container view. The email input step is added on
 * first creation, and a child fragment later calls presentEmailSentFragment to replace it with the
 * confirmation step. Both children reach this host through parentFragment and close the flow with
 * dismiss(). The instance is retained across configuration changes, and onDestroyView relies on
 * that flag to keep the dialog open.
 */
package com.dorlezo.transplantbuddy.password_reset

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.fragment.app.Fragment

import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableDialogFragment

class PasswordResetDialogFragment: TrackableDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The inflated layout must contain the view with id container, because showChildFragment
        // places every step there.
        return inflater.inflate(R.layout.fragment_register_email, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // onDestroyView checks this flag, so setting it here is what keeps the dialog alive across
        // recreation.
        retainInstance = true
        // Back presses and outside touches are ignored, so only a child calling dismiss() closes
        // the flow.
        isCancelable = false
        return dialog
    }

    override fun onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        val dialog = dialog
        if (dialog != null && retainInstance) {
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child fragment manager restores whichever step was showing, so
        // adding the input step again would replace a restored confirmation step.
        if (savedInstanceState == null) {
            presentEmailInputFragment()
        }
    }

    private fun presentEmailInputFragment() {
        val fragment = PasswordResetEmailInputFragment.newInstance()
        showChildFragment(fragment)
    }

    fun presentEmailSentFragment(email: String) {
        val fragment = PasswordResetSentFragment.newInstance(email)
        showChildFragment(fragment)
    }

    /**
     * Does nothing when the fragment isn't added, so a late call such as a network response
     * arriving after dismissal changes nothing.
     */
    private fun showChildFragment(fragment: Fragment) {
        if (isAdded) {
            childFragmentManager.beginTransaction().run {
                // Replace keeps a single step in the container, and without a back stack entry,
                // back cannot return to the input step.
                replace(R.id.container, fragment, fragment.toString())
                commit()
            }
        }
    }

    override fun toString(): String {
        return "ForgotPassword"
    }

    companion object {
        fun newInstance(): PasswordResetDialogFragment {
            return PasswordResetDialogFragment()
        }
    }
}
