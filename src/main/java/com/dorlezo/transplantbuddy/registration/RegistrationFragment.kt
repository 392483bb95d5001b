/*
 * Sends a registration request for the onboarding flow as soon as the fragment is created, using
 * RegistrationData taken from saved state or from the arguments set by newInstance. On success the
 * returned patient and token are saved through the hosting OnBoardingActivity, registered with the
 * user tracker and Urban Airship, and the flow moves on. On failure the HTTP status picks the
 * outcome: an already-registered dialog, a return to sign-up with the study-code error, the
 * activity's app-not-supported handler, or a generic error. The fragment has to be hosted by
 * OnBoardingActivity, because both listeners cast the activity to that type.
 */
package com.dorlezo.transplantbuddy.registration

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import com.android.volley.VolleyError
import com.getsentry.raven.Raven
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.login.LoginActivity
import com.dorlezo.transplantbuddy.login.LoginResponse
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingActivity
import com.dorlezo.transplantbuddy.on_boarding.OnBoardingFragment
import com.dorlezo.transplantbuddy.on_boarding.data.RegistrationData
import com.dorlezo.transplantbuddy.on_boarding.requests.RegistrationRequestFactory
import com.dorlezo.transplantbuddy.signup.SignUpActivity
import com.dorlezo.transplantbuddy.tracker.TrackableEvent
import com.dorlezo.transplantbuddy.utils.Utils
import com.urbanairship.UAirship
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.sql.SQLException
import org.json.JSONArray
import org.json.JSONObject

class RegistrationFragment : OnBoardingFragment() {

    /**
     * Set in onCreate before any request is sent; sendRegistrationRequest and
     * presentSignUpActivityWithSignUpCodeError both dereference it with !!, so it has to be
     * non-null by then.
     */
    private var registrationData: RegistrationData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over arguments, and the request is sent again after
        // recreation; if neither bundle exists, no request is sent at all.
        if (savedInstanceState != null) {
            registrationData = savedInstanceState.getParcelable(STATE_REGISTRATION_DATA)
            sendRegistrationRequest()
        } else if (arguments != null) {
            registrationData = requireArguments().getParcelable(STATE_REGISTRATION_DATA)
            sendRegistrationRequest()
        }
    }

    private fun sendRegistrationRequest() {
        val onBoardingActivity = requireActivity() as OnBoardingActivity
        val factory = RegistrationRequestFactory()
        // Patient and token are saved first, then tracking and push setup run, and only after
        // those does the activity update its steps and advance.
        val response = Response.Listener { response: LoginResponse ->
            try {
                onBoardingActivity.savePatient(response.patient!!, response.token)
                val userTracker = transplantApplication!!.userTracker
                userTracker.createNewUser(requireContext(), response.patient!!)
                val airship = UAirship.shared()
                val namedUser = airship.namedUser
                // The push named-user id is the SHA-256 form of the token produced by
                // Utils.convertToSha256, not the raw token.
                namedUser.id = Utils.convertToSha256(response.token)
                onBoardingActivity.updateSteps()
                nextStep()
            } catch (e: SQLException) {
                Raven.capture(e)
                e.printStackTrace()
                showProgressBar(false)
            }
        }
        val errorListener = Response.ErrorListener { error: VolleyError ->
            showProgressBar(false)
            if (error.networkResponse != null) {
                when (error.networkResponse.statusCode) {
                    400 -> {
                        val json = JSONObject(
                            String(
                                error.networkResponse.data,
                                Charset.forName("utf-8")
                            )
                        )
                        // A 400 body is parsed as a JSON object keyed by field name; an email
                        // error wins over a study-code error, and a 400 with neither key does
                        // nothing beyond hiding the progress bar.
                        if (json.has(KEY_EMAIL)) {
                            showAlreadySignedInDialog()
                        } else if (json.has(KEY_STUDY_CODE)) {
                            // Only the first message is passed on; a body with study_code ["a",
                            // "b"] yields "a".
                            val errorMsgs = json[KEY_STUDY_CODE] as JSONArray
                            presentSignUpActivityWithSignUpCodeError(errorMsgs.getString(0))
                        }
                    }
                    // The raw UTF-8 body text goes to OnBoardingActivity.onAppNotSupported.
                    412 -> try {
                        (activity as OnBoardingActivity).onAppNotSupported(
                            String(
                                error.networkResponse.data,
                                Charset.forName("utf-8")
                            )
                        )
                    } catch (e1: UnsupportedEncodingException) {
                        throw RuntimeException(e1)
                    }
                    else -> onError(Utils.getHumanReadableError(error, resources))
                }
            } else {
                // With no network response, such as a failed connection, the error is turned into
                // readable text by Utils.getHumanReadableError.
                onError(Utils.getHumanReadableError(error, resources))
            }
        }
        val request =
            factory.create(registrationData!!, response, errorListener)
        sendRequest(request)
    }

    private fun showAlreadySignedInDialog() {
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.error)
            .setMessage(R.string.already_signed_in_dialog_message)
            .setPositiveButton(R.string.log_in) { dialog: DialogInterface?, which: Int ->
                val intent = Intent(requireActivity(), LoginActivity::class.java)
                // Starting LoginActivity and finishing the current activity removes the onboarding
                // screen from the back stack.
                requireActivity().startActivity(intent)
                requireActivity().finish()
            }
            .show()
    }

    /**
     * Records the incorrect study ID event, then restarts sign-up with the server message under
     * code_error and the current data under STATE_REGISTRATION_DATA, and finishes this activity.
     */
    private fun presentSignUpActivityWithSignUpCodeError(errorMsg: String) {
        transplantApplication!!.userTracker.recordEvent(TrackableEvent.INCORRECT_STUDY_ID)
        val intent = Intent(requireActivity(), SignUpActivity::class.java)
        val extras = Bundle(2)
        extras.putString("code_error", errorMsg)
        extras.putParcelable(STATE_REGISTRATION_DATA, registrationData!!)
        intent.putExtras(extras)
        startActivity(intent)
        requireActivity().finish()
    }

    companion object {

        /**
         * One key shared by saved state, fragment arguments and the SignUpActivity extras.
         */
        const val STATE_REGISTRATION_DATA = "registration_data"
        /**
         * KEY_EMAIL and KEY_STUDY_CODE are the field names looked up in a 400 error body.
         */
        private const val KEY_EMAIL = "email"
        private const val KEY_STUDY_CODE = "study_code"

        /**
         * The data is stored in the arguments, which onCreate reads when there is no saved state.
         */
        fun newInstance(registrationData: RegistrationData): RegistrationFragment {
            val bundle = Bundle()
            bundle.putParcelable(STATE_REGISTRATION_DATA, registrationData)
            val fragment = RegistrationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
