/*
 * Base class for onboarding screens; it forwards progress bar, next button and navigation requests
 * to the host when the host is an OnBoardingActivity. Each fragment registers as the host's
 * next-click listener in onResume and clears that in onPause, so only the resumed fragment
 * receives next presses.
 */
package com.dorlezo.transplantbuddy.on_boarding

import android.content.Context
import android.os.Bundle
import com.dorlezo.transplantbuddy.TrackableFragment
import com.dorlezo.transplantbuddy.utils.goToAndroidHomeScreen

open class OnBoardingFragment : TrackableFragment(), OnNextClickListener {

    /**
     * Set in onAttach only when the context implements the interface; otherwise it stays null.
     */
    var activityRef: OnBoardingFragmentCommunicator? = null

    interface OnBoardingFragmentCommunicator {
        fun retrieveFormData(): Bundle

        fun saveFormData(data: Bundle)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnBoardingFragmentCommunicator) {
            activityRef = context
        }
    }

    override fun onResume() {
        super.onResume()
        hostOnBoardingActivity?.onNextClickListener = this
    }

    override fun onPause() {
        super.onPause()
        hostOnBoardingActivity?.onNextClickListener = null
    }

    /**
     * requireActivity throws when the fragment is detached; the safe cast yields null for any
     * other host, which turns the helpers below into no-ops.
     */
    private val hostOnBoardingActivity: OnBoardingActivity?
        get() = (requireActivity() as? OnBoardingActivity)

    override fun onNextClick() { }

    fun showProgressBar(show: Boolean) {
        hostOnBoardingActivity?.showProgressBar(show)
    }

    protected fun enableNextButton(enable: Boolean) {
        hostOnBoardingActivity?.enableNextButton(enable)
    }

    fun nextStep() {
        // When the left side is null, as with a host that is not an OnBoardingActivity, the
        // fragment pops the back stack instead.
        hostOnBoardingActivity?.goToNextStep() ?: activity?.supportFragmentManager?.popBackStack()
    }

    fun previousStep() {
        hostOnBoardingActivity?.goToPreviousStep() ?: goToAndroidHomeScreen(this)
    }

    /**
     * Hides the progress bar after any error so it does not stay on screen once a request has
     * failed.
     */
    override fun onError(errorMessage: String?) {
        super.onError(errorMessage)
        showProgressBar(false)
    }
}
