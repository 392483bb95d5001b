/*
 * Asks a yes/no question during onboarding and keeps Next disabled until a radio button is chosen.
 * On Next, the answer is written into the activity's patient as the rkdRegistry flag, and the
 * patient is sent with PATCH to its own patient API path. On success, the returned patient and the
 * token are saved through the activity before the flow moves on. A failure hides the progress bar
 * again so the user can retry.
 */
package com.dorlezo.transplantbuddy.on_boarding.rkd_question

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import com.android.volley.Request
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment

class RKDQuestionFragment : OnBoardingFragment() {

    companion object {
        fun newInstance() = RKDQuestionFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_rkd_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts idle, with Next off so no answer can be submitted before a choice is made.
        showProgressBar(false)
        enableNextButton(false)

        // The first selection, and any later change, turns Next on.
        requireView().findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, _ ->
            enableNextButton(true)
        }
    }

    override fun onNextClick() {
        showProgressBar(true)

        val onBoardingActivity = activity as OnBoardingActivity

        val patient = onBoardingActivity.patient

        // If the activity holds no patient, no request is sent.
        if (patient != null) {
            val selectedButton = requireView().findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId

            // Only the yes button stores true; any other checked id stores false.
            patient.rkdRegistry = selectedButton == R.id.rbYes

            val authToken = transplantApplication.accountManager.profileToken

            sendRequest(SubmitRequest(
                Request.Method.PATCH,
                ApiConstants.getPatientApi(patient.id!!),
                authToken,
                patient,
                { submittedPatient: Patient ->
                    onBoardingActivity.savePatient(submittedPatient, authToken)

                    // The server's returned patient is saved before moving on, rather than the
                    // locally edited one.
                    nextStep()
                },
                this
            ))
        }
    }

    override fun onError(errorMessage: String?) {
        super.onError(errorMessage)

        showProgressBar(false)
    }

    /**
     * Names this step with a fixed string instead of the default class-and-hash text.
     */
    override fun toString(): String {
        return "rkdRegistryQuestion"
    }
}
