/*
 * Shows a progress layout while it asks the consent repository which consents the logged-in
 * patient still has to give, then either moves onboarding on or starts the consent screen. The
 * fetch starts in onCreate only when the account manager has a patient. With no patient nothing is
 * requested, and the progress layout stays. The registration data travels under the
 * "registration_data" key: newInstance puts it in the arguments, onViewCreated restores it,
 * onSaveInstanceState keeps it across recreation, and the consent intent forwards it. Results and
 * errors go to the host activity, which is cast to OnBoardingActivity.
 */
package com.dorlezo.transplantbuddy.on_boarding.consents

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.consents.ConsentActivity
import com.dorlezo.transplantbuddy.consents.ConsentRepository
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import timber.log.Timber

class ConsentCheckFragment : OnBoardingFragment() {

    /**
     * Null until onViewCreated sets it. The success callback reads it only when the response
     * arrives, so the intent carries whatever value is set at that moment.
     */
    private var registrationData: RegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transplantApplication.accountManager.patient?.let { checkConsents(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state is checked before arguments, so a recreated fragment keeps the value it last
        // saved rather than the one it was built with.
        if (null != savedInstanceState) {
            registrationData = savedInstanceState.getParcelable("registration_data")
        } else if (arguments != null) {
            registrationData = requireArguments().getParcelable("registration_data")

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("registration_data", registrationData)
    }

    private fun checkConsents(patient: Patient) {
        Timber.d("Checking for outstanding consents")

        ConsentRepository(requireContext())
                .fetchOutstandingConsents(
                        patient.rkdRegistry,
                        { outstandingConsents ->
                            if (!isAdded) return@fetchOutstandingConsents
                            // The response arrives asynchronously, so the isAdded check above
                            // drops it once the fragment is detached, because requireContext and
                            // requireActivity would throw then. An empty list means nothing is
                            // outstanding, so onboarding moves on without the consent screen.
                            if (outstandingConsents.isEmpty()) {
                                progressToNextStep()
                            } else {
                                val intent = ConsentActivity
                                        .createIntent(requireContext(), outstandingConsents)
                                        .apply { putExtra("registration_data", registrationData) }

                                // This is started from the activity, so the result with request
                                // code REQUEST_CODE_CONSENT reaches the activity's onActivityResult,
                                // not this fragment's.
                                requireActivity().startActivityForResult(intent, OnBoardingActivity.REQUEST_CODE_CONSENT)
                            }
                        },
                        object: Response.ErrorListener {
                            override fun onErrorResponse(e: VolleyError?) {
                                // Errors get the same attached check before they are passed to the
                                // activity's handler.
                                if (isAdded) (requireActivity() as OnBoardingActivity).onErrorResponse(e)
                            }
                        },
                        Request.Priority.NORMAL
                )
    }

    private fun progressToNextStep() {
        (requireActivity() as OnBoardingActivity).updateSteps()
        // The activity's updateSteps runs before nextStep, so the step state is refreshed before
        // the move.
        nextStep()
    }
    
    companion object {
        /**
         * Puts the data in the arguments under the same key that onViewCreated reads.
         */
        fun newInstance(registrationData: RegistrationData): ConsentCheckFragment {
            val args = Bundle().apply {
                putParcelable("registration_data", registrationData)
            }

            return ConsentCheckFragment()
                    .apply {
                        arguments = args
                        Timber.d("new instance, reg data email: ${registrationData.email}")
                    }
        }
    }
}
