/*
 * Screen where the user types a study code that the server must accept before sign-up can start.
 * Each edit updates enteredStudyCode and enables Continue only while that code is non-empty.
 * Continue first checks connectivity, then sends the code through StudyCodeRepository. A
 * successful response opens SignUpActivity with the code as an extra and closes this screen, while
 * any error shows a not-found label. The typed text is kept across recreation in the saved
 * instance state, and Back goes to WelcomeActivity.
 */
package com.dorlezo.transplantbuddy.signup.study_code

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.TrackableActivity
import com.dorlezo.transplantbuddy.api.models.StudyCodeValidatorResponse
import com.dorlezo.transplantbuddy.signup.SignUpActivity
import com.dorlezo.transplantbuddy.tracker.UserAction
import com.dorlezo.transplantbuddy.utils.SingleDialog
import com.dorlezo.transplantbuddy.utils.isNetworkAvailable
import com.dorlezo.transplantbuddy.volley.VolleySingleton
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity

class StudyCodeValidatorActivity : TrackableActivity()
{
    override fun toString(): String
    {
        return "StudyCode"
    }

    /**
     * Copy of the field's text kept current by the text watcher; this value, not a fresh read of
     * the EditText, is sent to the server and passed on.
     */
    private var enteredStudyCode = ""
    private lateinit var etStudyCode: EditText
    private lateinit var btnContinue: Button
    private lateinit var studyCodeRepository: StudyCodeRepository

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_code_validator)

        // Only the stored value is read here; initViews later writes it back into the field.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PROVIDER_CODE))
            enteredStudyCode = savedInstanceState.getString(KEY_PROVIDER_CODE, "")

        val volleySingleton = VolleySingleton.getInstance(applicationContext)
        studyCodeRepository = StudyCodeRepository(volleySingleton)

        // Must run after the repository is created and the saved code is restored, because
        // initViews pushes enteredStudyCode into the field.
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_PROVIDER_CODE, etStudyCode.text.toString())
    }

    private fun initViews()
    {
        etStudyCode = findViewById(R.id.etStudyCode)
        btnContinue = findViewById(R.id.btnContinue)

        etStudyCode.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
                enteredStudyCode = s.toString()
                btnContinue.isEnabled = enteredStudyCode.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
            }
        })

        btnContinue.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?)
            {
                checkStudyCode()
                transplantApplication.userTracker.recordAction(UserAction.CONTINUE)
            }
        })

        // Setting the text after the watcher is attached runs afterTextChanged, so the button is
        // enabled only if the restored code is non-empty.
        etStudyCode.setText(enteredStudyCode)
    }

    private fun checkStudyCode()
    {
        if (this.isNetworkAvailable())
        {
            studyCodeRepository.makeStudyCodeValidationRequest(enteredStudyCode, object : Response.Listener<Array<StudyCodeValidatorResponse>>
            {
                // Any successful response counts as a valid code; the returned array is not
                // inspected.
                override fun onResponse(response: Array<StudyCodeValidatorResponse>?)
                {
                    goToSignUpActivity()
                }
            }, object : Response.ErrorListener
            {
                // Every Volley error, whether a not-found reply or a timeout, shows the same
                // not-found label.
                override fun onErrorResponse(error: VolleyError?)
                {
                    showStudyCodeNotFoundMessage()
                }
            })
        }
        else
        {
            SingleDialog.showErrorDialog(this, R.string.network_error)
        }
    }

    private fun goToSignUpActivity()
    {
        val intent = Intent(this, SignUpActivity::class.java)
        intent.putExtra("study_code", enteredStudyCode)
        startActivity(intent)
        // Finishing removes this screen, so pressing back from sign-up does not return here.
        finish()
    }

    private fun showStudyCodeNotFoundMessage()
    {
        findViewById<TextView>(R.id.labelStudyCodeNotFound).visibility = View.VISIBLE
    }

    override fun onBackPressed()
    {
        transplantApplication.userTracker.recordAction(UserAction.BACK)
        // Back starts WelcomeActivity explicitly and finishes this screen instead of relying on
        // the back stack.
        startActivity(Intent(this, WelcomeActivity::class.java))
        finish()
    }

    companion object
    {
        private const val KEY_PROVIDER_CODE = "key-provider-code"
    }
}
